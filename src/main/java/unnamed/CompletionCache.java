package unnamed;

/**
 * The completion service's cache of the recently typed keys, by label.
 */
public class CompletionCache {
    public LruStore<String, Key> store;
}
