package unnamed;

/**
 * Holds the key layout of one keyboard category.
 */
public class ManagerHolder {
    public final KeyRowLayout manager;

    public ManagerHolder(KeyRowLayout manager) {
        this.manager = manager;
    }
}
