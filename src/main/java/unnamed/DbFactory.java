package unnamed;

/**
 * Abstract, so never instantiated; call create() instead.
 */
public abstract class DbFactory {

    /**
     * Creates a database object
     * @return A new database object
     */
    public static DatabaseHandle create() {
        // Each call returns a distinct, non-null handle.
        return new DatabaseHandle(null);
    }
}
