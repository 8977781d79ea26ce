package unnamed;

import android.os.Binder;

import com.lorderix.se.kb.smart.service.CompletionService;

/**
 * Hands the CompletionService itself to clients in the same process.
 */
public class ServiceBinder extends Binder {
    public final CompletionService service;

    public ServiceBinder(CompletionService service) {
        this.service = service;
    }
}
