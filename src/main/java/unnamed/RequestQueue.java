package unnamed;

/**
 * The completion service's queue of requests; nothing is queued yet.
 */
public class RequestQueue {
}
