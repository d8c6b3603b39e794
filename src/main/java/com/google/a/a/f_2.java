package com.google.a.a;

import java.util.Arrays;

public final class f_2 {
    public static <T> T a(T first, T second) {
        return first != null ? first : j.a(second);
    }

    public static a_2 a(Object self) {
        return new a_2(self.getClass().getSimpleName());
    }

    public static final class a_2 {
        private final String a;
        private final a_3 b;
        private boolean d;
        /**
         * Use {@link f_2#a(Object)} to create an instance.
         */
        private a_2(String className) {
            this.b = new a_3();
            this.c = b;
            this.d = false;
            this.a = j.a(className);
        }

        private a_3 c;
        /**
         * Makes {@link #toString()} skip properties with a null value.
         */
        public a_2 a() {
            d = true;
            return this;
        }

        /**
         * Adds a name/value pair to the formatted output in {@code name=value}
         * format.
         */
        public a_2 a(String name, double value) {
            return b(name, String.valueOf(value));
        }

        /**
         * Adds a name/value pair to the formatted output in {@code name=value}
         * format.
         */
        public a_2 a(String name, int value) {
            return b(name, String.valueOf(value));
        }

        /**
         * Adds a name/value pair to the formatted output in {@code name=value}
         * format.
         */
        public a_2 a(String name, long value) {
            return b(name, String.valueOf(value));
        }

        /**
         * Adds a name/value pair to the formatted output in {@code name=value}
         * format.
         */
        public a_2 a(String name, Object value) {
            return b(name, value);
        }

        /**
         * Adds a name/value pair to the formatted output in {@code name=value}
         * format.
         */
        public a_2 a(String name, boolean value) {
            return b(name, String.valueOf(value));
        }

        /**
         * Returns the class name followed by the added name/value pairs in braces.
         */
        @Override
        public String toString() {
            // create a copy to keep it consistent in case value changes
            boolean omitNullValuesSnapshot = d;
            String nextSeparator = "";
            StringBuilder builder = new StringBuilder(32).append(a).append('{');
            for (a_3 valueHolder = b.c;
                 valueHolder != null;
                 valueHolder = valueHolder.c) {
                Object value = valueHolder.b;
                if (!omitNullValuesSnapshot || value != null) {
                    builder.append(nextSeparator);
                    nextSeparator = ", ";

                    if (valueHolder.a != null) {
                        builder.append(valueHolder.a).append('=');
                    }
                    if (value != null && value.getClass().isArray()) {
                        Object[] objectArray = { value };
                        String arrayString = Arrays.deepToString(objectArray);
                        builder.append(arrayString, 1, arrayString.length() - 1);
                    } else {
                        builder.append(value);
                    }
                }
            }
            return builder.append('}').toString();
        }

        private a_3 b() {
            a_3 valueHolder = new a_3();
            c.c = valueHolder;
            c = valueHolder;
            return valueHolder;
        }

        private a_2 b(String name, Object value) {
            a_3 valueHolder = b();
            valueHolder.b = value;
            valueHolder.a = j.a(name);
            return this;
        }

        private static final class a_3 {
            String a;
            Object b;
            a_3 c;
        }
    }
}
