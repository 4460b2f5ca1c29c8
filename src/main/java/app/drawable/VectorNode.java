package app.drawable;

/**
 * Base of the nodes of a vector drawable's tree.
 */
public abstract class VectorNode {
}
