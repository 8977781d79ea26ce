package unnamed;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.lorderix.se.kb.smart.service.CompletionService;

/**
 * The keyboard's connection to CompletionService: each typed key is handed to the bound service.
 */
public class CompletionConnection implements ServiceConnection {
    public String action;
    public CompletionService service;

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        service = binder instanceof ServiceBinder ? ((ServiceBinder) binder).service : null;
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        service = null;
    }

    /** Keys typed before the service is bound are not kept. */
    public void complete(Key key) {
        CompletionService bound = service;
        if (bound != null) {
            bound.cache.store.put(key.label, key);
        }
    }
}
