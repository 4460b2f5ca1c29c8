package ranges;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Its state is public: callers may step it through the fields as next() does.
 */
public final class ProgressionIterator implements Iterator<Integer> {

    public final int step;

    public final int finalValue;

    public boolean hasMore;

    public int nextValue;

    public ProgressionIterator(int first, int last, int step) {
        this.step = step;
        this.hasMore = step > 0 ? first <= last : first >= last;
        // The last value that the steps from first land on.
        this.finalValue = hasMore ? last - Math.floorMod(last - first, step) : last;
        this.nextValue = hasMore ? first : last;
    }

    @Override
    public boolean hasNext() {
        return hasMore;
    }

    @Override
    public Integer next() {
        int value = nextValue;
        if (value == finalValue) {
            if (!hasMore) {
                throw new NoSuchElementException();
            }
            hasMore = false;
        } else {
            nextValue += step;
        }
        return value;
    }
}
