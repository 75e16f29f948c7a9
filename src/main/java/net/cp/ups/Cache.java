package net.cp.ups;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * a generic, thread-safe cache with expiring entries
 */
public class Cache<T>
{

    //
    // VARIABLES
    //
    private LogIntf m_log = null; 
    public static final int DEFAULT_TTL = 60;
    public class Element 
    {
        long m_expiry;
        /**
         * Held weakly, so a cached object can be collected once nothing else refers to it; the
         * entry then stays, but find returns null.
         */
        WeakReference<T> m_object;

        Element(T object) 
        {
            // Expiry is fixed at creation, in milliseconds: with the default ttl of 60, expiry is
            // now plus 60000.
            m_expiry      = timestamp() + m_ttl * 1000;
            m_object      = new WeakReference<T>(object);
        }
    }
    int m_ttl = DEFAULT_TTL; // in seconds
    private String m_tag = "[default]";
    
    private Map <String, Element> m_map = 
            Collections.synchronizedMap(new HashMap<String, Element>());

    //
    // METHODS
    //

    /**
     * Ctor.
     * @param log logger -- mandatory
     */
    Cache(LogIntf log)
    {
        m_log = log;
    }
    
    /**
     * Ctor.
     * @param ttl time-to-live, in seconds
     * @param log logger -- mandatory
     */
    Cache(LogIntf log, String tag, int ttl) 
    {
        m_log = log;

        if (tag != null) {
            m_tag = "Cache:"+tag;
        }

        // A zero or negative ttl keeps the default of 60 seconds.
        if (ttl > 0) {
            m_ttl = ttl;
        }
    }

    /**
     * Add an object into cache.
     * @param id String representing id of object being cached
     * @param object object to cache
     */
    public void add(String id, T object) 
    {
        Element el = new Element(object);

        // Adding an existing id replaces its element and restarts its expiry.
        m_map.put(id, el);

        if (m_log.logDebug()) {
            m_log.debug("{" + m_tag + "} Adding [" + id + "]");
        }
    }

    /**
     * Find an object in the cache.
     * @param id String representing id of object being cached
     * @param flags Flags controlling behavior; UPSIntf.UPS_FLAG_NO_CACHE invalidates the entry.
     */
    public T find(String id, long flags)
    {
        T obj;
        Element el;

        el = m_map.get(id);
        if (el == null) {
            if (m_log.logDebug()) {
                m_log.debug("{" + m_tag + "} did not find [" + id + "]");
            }
            return null;
        }
        
        // invalidate flag: drop the entry instead of returning it
        if ((flags & UPSIntf.UPS_FLAG_NO_CACHE) != 0) {
            remove(id);
            return null;
        }

        long now = timestamp();

        // Expired entries stay in the map until add replaces them or they are removed.
        if (now >= el.m_expiry) {
            if (m_log.logDebug()) {
                m_log.debug("{" + m_tag + "} expired entry found [" + id + "]");
            }
            return null;
        }

        if (el.m_object != null && ((obj = el.m_object.get()) != null)) {
            if (m_log.logDebug()) {
                m_log.debug("{" + m_tag + "} found [" + id + "]");
            }

            return obj;
        }

        if (m_log.logDebug()) {
            m_log.debug("{" + m_tag + "} did not find [" + id + "] (object=" + el.m_object + ")");
        }

        return null;
    }

    /**
     * Remove an object from the cache.
     * @param id String representing id of object being cached
     */
    public void remove(String id)
    {
        m_map.remove(id);

        if (m_log.logDebug()) {
            m_log.debug("{" + m_tag + "} Removing [" + id + "]");
        }
    }

    /**
     * Remove every object whose id starts with the given prefix.
     * @param prefix String that the ids of the objects being removed start with
     */
    public void removeAll(String prefix)
    {
        // An empty prefix matches every id and removes them all.
        m_map.keySet().removeIf(id -> id.startsWith(prefix));

        if (m_log.logDebug()) {
            m_log.debug("{" + m_tag + "} Removing [" + prefix + "*]");
        }
    }
    
    //
    // PRIVATE
    //
    private long timestamp() 
    {
        return System.currentTimeMillis();
    }
}
