/*
 * Checks that a cached entry stays findable during its one-second lifetime, and that a lookup
 * passing 1 returns null and leaves the entry gone.
 */
package net.cp.ups;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

public class CacheTest
{
    @Test
    public void entriesLastUntilTheirTTLEndsOrTheyAreInvalidated() throws Exception
    {
        Cache<String> cache = new Cache<String>(UPS.NO_LOG, "test", 1);
        String value = "value";
        cache.add("expiring", value);
        cache.add("invalidated", value);
        System.gc();
        assertSame(value, cache.find("expiring", 0));

        assertNull(cache.find("invalidated", 1));
        assertNull(cache.find("invalidated", 0));

        // 1100 ms passes the one-second lifetime given to the constructor, with 100 ms to spare.
        Thread.sleep(1100);
        assertNull(cache.find("expiring", 0));
    }
}
