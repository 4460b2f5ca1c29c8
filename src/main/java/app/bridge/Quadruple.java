package app.bridge;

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

    @Override
    public boolean equals(Object other) {
        // name, flag and count are dereferenced directly and must not be null; value is compared
        // with a null-tolerant helper.
        if (this == other) return true;
        if (!(other instanceof Quadruple)) return false;

        Quadruple o = (Quadruple) other;
        return name.equals(o.name)
            && m2.c_2.a(value, o.value)
            && flag.equals(o.flag)
            && count.equals(o.count);
    }

    @Override
    public int hashCode() {
        // Order matters: with 31 as the multiplier, swapping fields changes the hash.
        int h = name.hashCode();
        h = h * 31 + (value != null ? value.hashCode() : 0);
        h = h * 31 + flag.hashCode();
        h = h * 31 + count.hashCode();
        return h;
    }

    @Override
    public String toString() {
        // Labels follow tuple positions rather than the field names.
        return "Quadruple("
            + "first=" + name
            + ", second=" + value
            + ", third=" + flag
            + ", fourth=" + count
            + ")";
    }
}
