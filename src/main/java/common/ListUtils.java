package common;

import java.util.ArrayList;
import java.util.List;

public final class ListUtils {

    // A new list of the first n elements, or of all of them when there are fewer.
    public static <T> List<T> takeFirst(List<T> list, int n) {
        return new ArrayList<>(list.subList(0, Math.min(n, list.size())));
    }
}
