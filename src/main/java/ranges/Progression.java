package ranges;

/**
 * The integers from first towards last by step, last included when a step lands on it.
 */
public class Progression implements Iterable<Integer> {

    public final int first;

    public final int last;

    public final int step;

    public Progression(int first, int last, int step) {
        this.first = first;
        this.last = last;
        this.step = step;
    }

    @Override
    public ProgressionIterator iterator() {
        return new ProgressionIterator(first, last, step);
    }
}
