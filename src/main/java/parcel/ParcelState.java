package parcel;

import android.os.Parcel;

import androidx.customview.view.AbsSavedState;

/**
 * A saved state that holds only its super state; app.sheet.SavedStateCreator restores it.
 */
public class ParcelState extends AbsSavedState {

    public ParcelState(Parcel source, ClassLoader loader) {
        super(source, loader);
    }
}
