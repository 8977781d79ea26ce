/*
 * An Android service whose constructor builds its shared state: a request map, a request queue, a
 * cache backed by an LruStore, and a cached thread pool. Clients get the binder from onBind, and
 * onStartCommand keeps the service sticky.
 */
package com.lorderix.se.kb.smart.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import unnamed.CompletionCache;
import unnamed.LruStore;
import unnamed.RequestQueue;
import unnamed.ServiceBinder;

public class CompletionService extends Service {

    public static final int DEFAULT_FLAGS = 0;

    public final HashMap pendingRequests;
    public final CompletionCache cache;
    public final RequestQueue requestQueue;
    public final ExecutorService executor;

    public final ServiceBinder binder;

    public CompletionService() {
        pendingRequests = new HashMap();
        requestQueue = new RequestQueue();
        cache = new CompletionCache();
        cache.store = new LruStore<>(6);
        executor = Executors.newCachedThreadPool();
        // Built last, after all other fields are set, because the binder receives this service.
        binder = new ServiceBinder(this);
    }

    @Override
    public final IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks Android to recreate the service after its process is killed, possibly
        // with a null intent.
        return START_STICKY;
    }
}
