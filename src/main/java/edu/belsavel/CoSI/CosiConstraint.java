package edu.belsavel.CoSI;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a no-argument method that {@link Cosi#completeInitialization} registers as a constraint:
 * it runs once then, and again whenever a CoSI value that it read changes. Lower priorities run first.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface CosiConstraint {
    /**
     * Any int is allowed, negatives included. Equal priorities register in method-name order.
     */
    int priority() default 10;
}
