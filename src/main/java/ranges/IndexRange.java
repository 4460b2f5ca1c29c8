package ranges;

/**
 * The indices from first to last with a step.
 */
public final class IndexRange extends Progression {

    public static final IndexRange EMPTY = new IndexRange(1, 0, 1);

    public IndexRange(int first, int last, int step) {
        super(first, last, step);
    }
}
