/*
 * Wraps one connection object, set once by the constructor and never reassigned.
 */
package unnamed;

/**
 * A database object, as made by DbFactory.create().
 */
public class DatabaseHandle {
    private final Object connection;

    public DatabaseHandle(Object connection) {
        this.connection = connection;
    }
}
