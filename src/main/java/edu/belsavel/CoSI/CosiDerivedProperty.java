/*
 * Caches a value produced by a Calculator and recomputes it inside a Constraint, so each tracked
 * value the calculation reads triggers a new calculation. Reads through get() are tracked as well,
 * so a change in the cached value reruns the constraints that read it.
 */
package edu.belsavel.CoSI;

/**
 * A cached value that its calculator recomputes whenever a CoSI value that the calculation read changes.
 */
public class CosiDerivedProperty<T> {

    private final String fDescription;
    private final Calculator<T> fCalculator;
    private T fValue;

    private CosiDerivedProperty(String description, T initial, Calculator<T> calculator) {
        fDescription = description;
        fValue = initial;
        fCalculator = calculator;
    }

    public static <T> CosiDerivedProperty<T> createProperty(String description, T initial, Calculator<T> calculator) {
        final CosiDerivedProperty<T> property = new CosiDerivedProperty<T>(description, initial, calculator);
        // Registering runs the calculation at once unless propagation is under way, so the initial
        // value may be replaced before createProperty returns.
        Propagator.addConstraint(new Constraint(property, description) {
            public void run() {
                property.update(property.fCalculator.calculate());
            }
        });
        return property;
    }

    private void update(T value) {
        // Null-aware comparison: an equal recomputed value is not announced, so readers are not
        // woken for nothing.
        if (value == null ? fValue != null : !value.equals(fValue)) {
            fValue = value;
            Propagator.noteChange(this);
        }
    }

    public T get() {
        Propagator.noteRead(this);
        return fValue;
    }

    public String toString() {
        return fDescription + "=" + fValue;
    }
}
