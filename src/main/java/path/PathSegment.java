package path;

/**
 * One command of a path: its type letter and its parameters.
 */
public final class PathSegment {

    public char type;

    public float[] params;

    public PathSegment(char type, float[] params) {
        this.type = type;
        this.params = params;
    }
}
