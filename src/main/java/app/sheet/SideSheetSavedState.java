/*
 * Saves a side sheet's state int across view state restores, reading and writing it after the
 * parent's fields.
 */
package app.sheet;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.AbsSavedState;

import com.google.android.material.sidesheet.SideSheetBehavior;

public final class SideSheetSavedState extends androidx.customview.view.AbsSavedState{

    public static final Parcelable.Creator<SideSheetSavedState> CREATOR = new SavedStateCreator(0);
    public final int state;

    public SideSheetSavedState(Parcel source, ClassLoader loader){
        super(source, loader);
        // Must read in the same order writeToParcel writes: parent data first, then the int.
        state = source.readInt();
    }

    public final void writeToParcel(Parcel dest, int flags){
        super.writeToParcel(dest, flags);
        dest.writeInt(state);
    }

    /**
     * Snapshots behavior.state at save time.
     */
    public SideSheetSavedState(com.google.android.material.sidesheet.SideSheetBehavior<?> behavior){
        super(AbsSavedState.EMPTY_STATE);
        this.state=behavior.state;
    }
}
