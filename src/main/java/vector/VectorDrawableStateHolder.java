package vector;

import android.content.res.ColorStateList;

/**
 * The tint of a vector drawable and the state it is drawn in.
 */
public final class VectorDrawableStateHolder {

    public ColorStateList tintList;

    public int[] drawableState;
}
