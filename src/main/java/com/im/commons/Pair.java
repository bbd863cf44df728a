/*
 * Holds two values of any types, possibly null, in final public fields; equality and hash code use
 * both values.
 */
package com.im.commons;

import java.util.Objects;

/**
 * Immutable pair of two values.
 */
public final class Pair<A, B> {

    public final A first;
    public final B second;

    private Pair(A first, B second) {
        this.first = first;
        this.second = second;
    }

    public static <A, B> Pair<A, B> of(A first, B second) {
        return new Pair<>(first, second);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Pair)) {
            return false;
        }
        Pair<?, ?> other = (Pair<?, ?>) obj;
        // The type arguments are not checked, only the two values; each is compared with null
        // equal to null, so Pair.of(null, 1) equals Pair.of(null, 1).
        return Objects.equals(first, other.first) && Objects.equals(second, other.second);
    }

    @Override
    public int hashCode() {
        return Objects.hash(first, second);
    }

    @Override
    public String toString() {
        return "(" + first + ", " + second + ")";
    }
}
