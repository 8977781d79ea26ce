package com.lorderix.se.kb.layout.util;

import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * The subclass captures List<KeyboardLayouts$EmojiSpec> so the element type survives erasure for
 * Gson.
 */
class KeyboardLayouts$1 extends TypeToken<List<KeyboardLayouts$EmojiSpec>> {
    public KeyboardLayouts$1() { super(); }
}
