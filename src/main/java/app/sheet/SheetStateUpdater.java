/*
 * Defers a sheet state change to the next animation frame of the sheet's view, using one runnable
 * per updater. The kind set by the constructor picks whether behavior is cast to SideSheetBehavior
 * (0) or BottomSheetBehavior (1).
 */
package app.sheet;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.sidesheet.SideSheetBehavior;

public final class SheetStateUpdater{
    public final int kind;
    public final CoordinatorLayout.Behavior<?> behavior;
    /**
     * Set once the runnable is posted. While it is true, setState only stores lastState and posts
     * nothing more, and nothing here clears it.
     */
    public boolean posted;
    public int lastState;
    public final Runnable updateRunnable;

    public SheetStateUpdater(BottomSheetBehavior<?> behavior){
        this.kind = 1;
        this.behavior = behavior;
        this.updateRunnable = new SheetStateRunnable(this);
    }

    public SheetStateUpdater(SideSheetBehavior<?> behavior){
        kind = 0;
        this.behavior = behavior;
        this.updateRunnable = new SheetStateRunnable(this);
    }

    public final void setState(int state){
        switch(this.kind){
            case 0:{
                SideSheetBehavior<?> sideSheet = (SideSheetBehavior<?>) behavior;
                // With no view attached, or one already collected, the call is dropped and
                // lastState keeps its old value.
                if(sideSheet.viewRef!=null &&sideSheet.viewRef.get()!=null){
                    this.lastState = state;
                    if(!this.posted){
                        ViewCompat.postOnAnimation(sideSheet.viewRef.get(), updateRunnable);
                        this.posted = true;
                    }
                }
            }
            break;
            // Reached for kind 1, the bottom sheet constructor.
            default:{
                BottomSheetBehavior<?> behavior = (BottomSheetBehavior<?>) this.behavior;
                if(behavior.viewRef!=null&&behavior.viewRef.get()!=null){
                    this.lastState=state;
                    if(!this.posted){
                        ViewCompat.postOnAnimation(behavior.viewRef.get(), updateRunnable);
                        this.posted = true;
                    }
                }
            }
        }
    }
}
