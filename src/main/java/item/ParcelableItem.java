package item;

import android.os.Parcel;

import androidx.customview.view.AbsSavedState;

/**
 * A saved state that holds only its super state; app.sheet.SavedStateCreator restores it.
 */
public class ParcelableItem extends AbsSavedState {

    public ParcelableItem(Parcel source, ClassLoader loader) {
        super(source, loader);
    }
}
