package path;

public final class PathUtils {

    // A copy that shares no segment or parameter array with the source; null stays null.
    public static PathSegment[] deepCopy(PathSegment[] source) {
        if (source == null) {
            return null;
        }
        PathSegment[] copy = new PathSegment[source.length];
        for (int i = 0; i < source.length; i++) {
            copy[i] = new PathSegment(source[i].type, source[i].params.clone());
        }
        return copy;
    }
}
