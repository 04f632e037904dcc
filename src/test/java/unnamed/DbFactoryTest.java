/*
 * Checks that DbFactory.create returns a non-null DatabaseHandle and a separate object on each
 * call.
 */
package unnamed;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;

public class DbFactoryTest {
    @Test
    public void createReturnsDistinctHandles() {
        DatabaseHandle first = DbFactory.create();
        assertNotNull(first);
        assertNotSame(first, DbFactory.create());
    }
}
