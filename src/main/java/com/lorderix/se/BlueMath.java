package com.lorderix.se;

import android.app.Application;
import android.content.Context;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Modifier;

import unnamed.AnalyticsLogger;

/**
 * The application: the context and the Gson that the keyboard's data files are read with. Final
 * fields (a history's owner) are not part of the files.
 */
public class BlueMath extends Application {
    public static Context appContext;
    public static final Gson gson = new GsonBuilder()
            .excludeFieldsWithModifiers(Modifier.STATIC, Modifier.TRANSIENT, Modifier.FINAL)
            .create();

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;
        AnalyticsLogger.analytics = FirebaseAnalytics.getInstance(this);
    }
}
