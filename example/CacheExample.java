/*
 * Round-trips a String and an Integer through each of four configured cache names. For each name
 * it prints the implementing class and the values read back, then closes the cache through
 * CacheFactory before moving to the next name.
 */
import com.ai.ipu.cache.CacheFactory;
import com.ai.ipu.cache.ICache;

/**
 * Gets each cache of the shipped ipu-cache.xml by name, stores values in it and prints what comes
 * back. Needs the servers of start-servers.sh.
 */
public class CacheExample {

    public static void main(String[] args) throws Exception {
        for (String name : new String[] {"ipu_redis", "ipu_cluster", "ipu_mem", "ipu_jvm"}) {
            ICache cache = CacheFactory.getCache(name);
            cache.put("greeting", "hello from " + name);
            cache.put("answer", 42);
            System.out.println(name + " (" + cache.getClass().getSimpleName() + "): greeting="
                    + cache.get("greeting") + ", answer=" + cache.get("answer"));
            CacheFactory.close(name, cache);
        }
    }
}
