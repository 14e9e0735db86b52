package edu.belsavel.tina.adapter;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Registry of adapters: for an adaptee class and an adapter type, the class that implements it.
 * One shared instance of the implementation is made on first use.
 */
public class TinaAdapterFactory {

    private static final Map<List<Class<?>>, Class<?>> sImplementations = new HashMap<List<Class<?>>, Class<?>>();
    private static final Map<List<Class<?>>, Object> sAdapters = new HashMap<List<Class<?>>, Object>();

    public static synchronized void registerTinaAdapter(Class<?> pImplementation, Class<?> pAdaptee, Class<?> pAdapterType) {
        // Lists compare by their elements, so the pair (adaptee, adapter type) works as the key.
        List<Class<?>> key = Arrays.<Class<?>>asList(pAdaptee, pAdapterType);
        sImplementations.put(key, pImplementation);
        // Dropping the cached instance makes the next getAdapter create one from the new
        // implementation.
        sAdapters.remove(key);
    }

    /** The adapter of that type for this class or its nearest registered superclass, or null. */
    public static synchronized <T> T getAdapter(Class<?> pAdaptee, Class<T> pAdapterType) {
        // Only superclasses are searched, not interfaces. The nearest registered class wins, and
        // nothing up to Object gives null.
        for (Class<?> c = pAdaptee; c != null; c = c.getSuperclass()) {
            List<Class<?>> key = Arrays.<Class<?>>asList(c, pAdapterType);
            Class<?> implementation = sImplementations.get(key);
            if (implementation != null) {
                if (!sAdapters.containsKey(key)) {
                    try {
                        // The implementation needs an accessible no-argument constructor. One
                        // instance is made per key and then shared.
                        sAdapters.put(key, implementation.newInstance());
                    } catch (ReflectiveOperationException e) {
                        throw new IllegalStateException("Cannot make adapter " + implementation.getName(), e);
                    }
                }
                // This throws ClassCastException when the registered class is not of the adapter
                // type.
                return pAdapterType.cast(sAdapters.get(key));
            }
        }
        return null;
    }
}
