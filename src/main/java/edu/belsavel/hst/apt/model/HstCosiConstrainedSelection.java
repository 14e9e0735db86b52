/*
 * Supplies a builder that yields the HST subtype of the constrained selection field. builder()
 * starts one, and the setters forward to the parent builder and return this Builder so calls
 * chain. make() constructs the HST instance, and build() casts the parent builder's result to the
 * HST type.
 */
package edu.belsavel.hst.apt.model;

import java.util.Collection;

import edu.belsavel.tina.model.TinaDocumentElement;
import edu.belsavel.tina.model.fields.CosiConstrainedSelection;

/**
 * The HST kind of constrained selection; the HST forms give it their own editors.
 */
public class HstCosiConstrainedSelection<T> extends CosiConstrainedSelection<T> {

    protected HstCosiConstrainedSelection(TinaDocumentElement container, String name, boolean required) {
        super(container, name, required);
    }

    public static <T> Builder<T> builder(TinaDocumentElement container, String name, boolean required) {
        return new Builder<T>(container, name, required);
    }

    /** Builds an {@link HstCosiConstrainedSelection}. */
    public static class Builder<T> extends CosiConstrainedSelection.Builder<T> {

        protected Builder(TinaDocumentElement container, String name, boolean required) {
            super(container, name, required);
        }

        /**
         * These setter overrides only narrow the return type, so a chain like
         * builder(...).setLegalValues(v).build() stays on this Builder.
         */
        public Builder<T> setLegalValues(Collection<? extends T> legal) {
            super.setLegalValues(legal);
            return this;
        }

        public Builder<T> setInitialValue(T initial) {
            super.setInitialValue(initial);
            return this;
        }

        protected CosiConstrainedSelection make() {
            // Constructs the instance from the container, name and required flag held by the
            // parent builder; no other setting is passed to this constructor.
            return new HstCosiConstrainedSelection(fContainer, fName, fRequired);
        }

        public <X> HstCosiConstrainedSelection<X> build() {
            return (HstCosiConstrainedSelection<X>) super.<X>build();
        }
    }
}
