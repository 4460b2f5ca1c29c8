package graphics;

import android.os.Parcel;

import androidx.customview.view.AbsSavedState;

/**
 * A saved state that holds only its super state; app.sheet.SavedStateCreator restores it.
 */
public class ParcelableDrawableState extends AbsSavedState {

    public ParcelableDrawableState(Parcel source, ClassLoader loader) {
        super(source, loader);
    }
}
