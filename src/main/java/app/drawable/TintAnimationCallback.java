/*
 * Keeps a drawable's tint in step with the owner's state while it animates. At start it pins one
 * resolved color, and at end it restores the whole tint list.
 */
package app.drawable;

import android.content.res.ColorStateList;
import android.graphics.drawable.Animatable2;
import android.graphics.drawable.Drawable;

import androidx.core.graphics.drawable.DrawableCompat;

import vector.VectorDrawableState;
import vector.VectorDrawableStateHolder;

public final class TintAnimationCallback extends Animatable2.AnimationCallback{
    public final VectorDrawableState owner;

    public TintAnimationCallback(VectorDrawableState owner){
        this.owner = owner;
    }

    public final void onAnimationEnd(Drawable drawable){
        // Both callbacks read owner.stateHolder at call time, so changes made to the holder
        // between calls are seen.
        ColorStateList tint = owner.stateHolder.tintList;
        if(tint != null){
            DrawableCompat.setTintList(drawable, tint);
        }
    }

    public final void onAnimationStart(Drawable drawable){
        VectorDrawableStateHolder holder = owner.stateHolder;
        ColorStateList tint = holder.tintList;
        if(tint != null){
            // Resolves the list for holder.drawableState, falling back to its default color when
            // no state matches.
            DrawableCompat.setTint(drawable, tint.getColorForState(holder.drawableState, tint.getDefaultColor()));
        }
    }
}
