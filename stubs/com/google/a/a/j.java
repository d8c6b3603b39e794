// Stand-in for the shrunk precondition helper that com.google.a.a.f_2 calls; only its one member.
package com.google.a.a;

public final class j {
    /**
     * Answers the reference, which must not be null.
     */
    public static <T> T a(T reference) {
        if (reference == null) {
            throw new NullPointerException();
        }
        return reference;
    }
}
