/*
 * Holds the one state holder that TintAnimationCallback is built from.
 */
package vector;

public final class VectorDrawableState {

    public final VectorDrawableStateHolder stateHolder;

    public VectorDrawableState(VectorDrawableStateHolder stateHolder) {
        this.stateHolder = stateHolder;
    }
}
