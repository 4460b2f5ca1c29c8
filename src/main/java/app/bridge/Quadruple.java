/*
 * Immutable holder of a String, an Object, a Boolean and an Integer. It provides value-based
 * equals, hashCode and toString, plus componentN accessors used for destructuring.
 */
package app.bridge;

import kotlin.jvm.internal.Intrinsics;

/**
 * Four-element tuple; only the second element may be null.
 */
public final class Quadruple {
    public final String name;
    public final Object value;
    public final Boolean flag;
    public final Integer count;

    public Quadruple(String name, Object value, Boolean flag, Integer count) {
        this.name = name;
        this.value = value;
        this.flag = flag;
        this.count = count;
    }

    // Kotlin's destructuring: (name, value as LongArray, flag, count).
    public String component1() { return name; }
    /**
     * A value that is not a long[] throws ClassCastException here, at destructuring time, not at
     * construction.
     */
    public long[] component2() { return (long[]) value; }
    /**
     * Auto-unboxing means a null flag or count throws NullPointerException here.
     */
    public boolean component3() { return flag; }
    public int component4() { return count; }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof Quadruple)) return false;

        Quadruple o = (Quadruple) other;
        // areEqual falls back to equals, and arrays use identity equality, so two distinct long[]
        // with equal contents compare unequal.
        return name.equals(o.name)
            && Intrinsics.areEqual(value, o.value)
            && flag.equals(o.flag)
            && count.equals(o.count);
    }

    @Override
    public int hashCode() {
        int h = name.hashCode();
        // A null value contributes 0. For example, with name hash 1 and all other hashes 0, the
        // result is ((1*31+0)*31+0)*31+0 = 29791.
        h = h * 31 + (value != null ? value.hashCode() : 0);
        h = h * 31 + flag.hashCode();
        h = h * 31 + count.hashCode();
        return h;
    }

    @Override
    public String toString() {
        // Labels read first to fourth, not the field names.
        return "Quadruple("
            + "first=" + name
            + ", second=" + value
            + ", third=" + flag
            + ", fourth=" + count
            + ")";
    }
}
