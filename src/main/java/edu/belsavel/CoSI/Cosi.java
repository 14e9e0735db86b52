/*
 * Turns each annotated no-argument method that a class declares into a Constraint bound to one
 * object and hands it to the Propagator, which runs it at once unless propagation is already under
 * way. A weak record of the classes already finished for each object makes a repeated call for the
 * same object and class do nothing.
 */
package edu.belsavel.CoSI;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Finishes the CoSI set-up of an object: its {@link CosiConstraint} methods become constraints.
 */
public class Cosi {

    /**
     * Object -> classes already set up for it; the weak keys let an entry disappear once its
     * object is no longer reachable elsewhere.
     */
    private static final Map<Object, Set<Class<?>>> sDone = Collections.synchronizedMap(new WeakHashMap<Object, Set<Class<?>>>());

    /**
     * Registers the {@link CosiConstraint} methods that cls declares (private ones too) for obj, in
     * priority order, and runs them. A second call for the same object and class does nothing.
     */
    public static void completeInitialization(final Object obj, Class<?> cls) {
        Set<Class<?>> done = sDone.get(obj);
        if (done == null) {
            done = new HashSet<Class<?>>();
            sDone.put(obj, done);
        }
        // Set.add returns false when the class is already recorded, which is how a second call
        // stops here before registering duplicate constraints.
        if (!done.add(cls)) {
            return;
        }
        List<Method> methods = new ArrayList<Method>();
        for (Method m : cls.getDeclaredMethods()) {
            // Only no-argument methods can be invoked below without arguments; an annotated method
            // that takes parameters is ignored.
            if (m.isAnnotationPresent(CosiConstraint.class) && m.getParameterTypes().length == 0) {
                methods.add(m);
            }
        }
        // Lower priority first, then method name: priorities 5 and 10 put the 5 first, and two
        // methods at 10 named "a" and "b" go "a" then "b"; each is run as it is added, so this is
        // also their first-run order.
        Collections.sort(methods, new Comparator<Method>() {
            public int compare(Method a, Method b) {
                int pa = a.getAnnotation(CosiConstraint.class).priority();
                int pb = b.getAnnotation(CosiConstraint.class).priority();
                return pa != pb ? (pa < pb ? -1 : 1) : a.getName().compareTo(b.getName());
            }
        });
        for (final Method m : methods) {
            // Needed so that invoke can reach private annotated methods.
            m.setAccessible(true);
            Constraint c = new Constraint(obj, cls.getSimpleName() + "." + m.getName()) {
                public void run() {
                    try {
                        m.invoke(obj);
                    } catch (InvocationTargetException e) {
                        // Rethrows the method's own runtime failure unchanged, so the Propagator
                        // logs the real error rather than the reflection wrapper.
                        Throwable t = e.getCause();
                        throw t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t);
                    } catch (IllegalAccessException e) {
                        throw new RuntimeException(e);
                    }
                }
            };
            // The Propagator queues by this priority when the method is later run again.
            c.setPriority(m.getAnnotation(CosiConstraint.class).priority());
            Propagator.addConstraint(c);
        }
    }
}
