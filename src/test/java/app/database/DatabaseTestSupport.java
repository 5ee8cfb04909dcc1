package app.database;

import java.lang.reflect.Field;

/**
 * Test helper: drops the DatabaseHelper singleton, which keeps the Context of the test that made it.
 */
public class DatabaseTestSupport {
    public static void reset() throws Exception {
        Field instance = DatabaseHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }
}
