/*
 * Subclasses Gson's TypeToken to capture the generic type List<Object>, which erasure would
 * otherwise lose.
 */
package com.lorderix.se.kb.smart.handler;

import com.google.gson.reflect.TypeToken;

import java.util.List;

class SmartMan$1$1 extends TypeToken<List<Object>> {
}
