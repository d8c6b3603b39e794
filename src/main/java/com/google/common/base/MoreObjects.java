package com.google.common.base;

import java.util.Arrays;
import java.util.Objects;

public final class MoreObjects {
    public static <T> T firstNonNull(T first, T second) {
        // A null first returns second, which must not be null. If both are null, this throws
        // NullPointerException.
        return first != null ? first : Objects.requireNonNull(second);
    }

    public static ToStringHelper toStringHelper(Object self) {
        // Only the simple name is used, for example "BusStop{...}" with no package.
        return new ToStringHelper(self.getClass().getSimpleName());
    }

    public static final class ToStringHelper {
        private final String className;
        private final ValueHolder holderHead;
        private boolean omitNullValues;
        /**
         * Use {@link MoreObjects#toStringHelper(Object)} to create an instance.
         */
        private ToStringHelper(String className) {
            // holderHead is an empty sentinel. Values start at holderHead.next, and holderTail
            // keeps each add constant time.
            this.holderHead = new ValueHolder();
            this.holderTail = holderHead;
            this.omitNullValues = false;
            this.className = Objects.requireNonNull(className);
        }

        /**
         * Always the last holder. It equals holderHead while nothing has been added.
         */
        private ValueHolder holderTail;
        /**
         * Makes {@link #toString()} skip properties with a null value.
         */
        public ToStringHelper omitNullValues() {
            // Applies to every value, including values added before this call, because toString
            // reads the flag when it runs.
            omitNullValues = true;
            return this;
        }

        /**
         * Adds a name/value pair to the formatted output in {@code name=value}
         * format.
         */
        public ToStringHelper add(String name, double value) {
            return addHolder(name, String.valueOf(value));
        }

        /**
         * Adds a name/value pair to the formatted output in {@code name=value}
         * format.
         */
        public ToStringHelper add(String name, int value) {
            return addHolder(name, String.valueOf(value));
        }

        /**
         * Adds a name/value pair to the formatted output in {@code name=value}
         * format.
         */
        public ToStringHelper add(String name, long value) {
            return addHolder(name, String.valueOf(value));
        }

        /**
         * Adds a name/value pair to the formatted output in {@code name=value}
         * format.
         */
        public ToStringHelper add(String name, Object value) {
            // The object itself is stored, so toString shows its state when toString runs, not
            // when it was added.
            return addHolder(name, value);
        }

        /**
         * Adds a name/value pair to the formatted output in {@code name=value}
         * format.
         */
        public ToStringHelper add(String name, boolean value) {
            return addHolder(name, String.valueOf(value));
        }

        /**
         * Returns the class name followed by the added name/value pairs in braces.
         */
        @Override
        public String toString() {
            // create a copy to keep it consistent in case value changes
            boolean omitNullValuesSnapshot = omitNullValues;
            String nextSeparator = "";
            // For example, add("code", "09038").add("lat", 1.3) gives "BusStop{code=09038,
            // lat=1.3}".
            StringBuilder builder = new StringBuilder(32).append(className).append('{');
            for (ValueHolder valueHolder = holderHead.next;
                 valueHolder != null;
                 valueHolder = valueHolder.next) {
                Object value = valueHolder.value;
                if (!omitNullValuesSnapshot || value != null) {
                    // The separator is empty before the first shown value, so the output never
                    // starts with a comma.
                    builder.append(nextSeparator);
                    nextSeparator = ", ";

                    if (valueHolder.name != null) {
                        builder.append(valueHolder.name).append('=');
                    }
                    // An array is wrapped in a one-element array for deepToString, and the outer
                    // brackets are cut off. An int[] {1, 2} shows as "[1, 2]" rather than an
                    // identity hash.
                    if (value != null && value.getClass().isArray()) {
                        Object[] objectArray = { value };
                        String arrayString = Arrays.deepToString(objectArray);
                        builder.append(arrayString, 1, arrayString.length() - 1);
                    } else {
                        // append(Object) writes "null" for a null value.
                        builder.append(value);
                    }
                }
            }
            return builder.append('}').toString();
        }

        private ValueHolder addHolder() {
            ValueHolder valueHolder = new ValueHolder();
            holderTail.next = valueHolder;
            holderTail = valueHolder;
            return valueHolder;
        }

        private ToStringHelper addHolder(String name, Object value) {
            ValueHolder valueHolder = addHolder();
            valueHolder.value = value;
            valueHolder.name = Objects.requireNonNull(name);
            return this;
        }

        private static final class ValueHolder {
            String name;
            Object value;
            ValueHolder next;
        }
    }
}
