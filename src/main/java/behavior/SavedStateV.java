package behavior;

import android.os.Parcel;

import androidx.customview.view.AbsSavedState;

/**
 * A saved state that holds only its super state; app.sheet.SavedStateCreator restores it.
 */
public class SavedStateV extends AbsSavedState {

    public SavedStateV(Parcel source, ClassLoader loader) {
        super(source, loader);
    }
}
