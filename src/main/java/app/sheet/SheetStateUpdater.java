package app.sheet;

import android.view.View;

import androidx.activity.d_2;
import androidx.activity.j_2;

import behavior.SheetBehaviorBase;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.sidesheet.SideSheetBehavior;

import compat.ViewCompatUtil;

/**
 * Coalesces state changes: several setState calls before the posted runnable runs leave only the
 * last state in lastState.
 */
public final class SheetStateUpdater{
    /**
     * 0 means side sheet, 1 means bottom sheet; setState casts behavior by this value, so it must
     * match the behavior's type.
     */
    public final int kind;
    public final SheetBehaviorBase behavior;
    /**
     * Set once a runnable is queued; while true, later calls only overwrite lastState.
     */
    public boolean posted;
    public int lastState;
    public final Runnable updateRunnable;

    public SheetStateUpdater(BottomSheetBehavior<?> behavior){
        this.kind = 1;
        this.behavior = behavior;
        this.updateRunnable = new j_2(8, this);
    }

    public SheetStateUpdater(SideSheetBehavior<?> behavior){
        kind = 0;
        this.behavior = behavior;
        this.updateRunnable = new d_2(5, this);
    }

    public final void setState(int state){
        switch(this.kind){
            case 0:{
                SideSheetBehavior<?> sideSheet = (SideSheetBehavior<?>) behavior;
                // With no attached view the call is dropped and lastState stays unchanged.
                if(sideSheet.viewRef!=null &&sideSheet.viewRef.get()!=null){
                    this.lastState = state;
                    if(!this.posted){
                        View view = sideSheet.viewRef.get();
                        Runnable r = this.updateRunnable;
                        ViewCompatUtil.post(view, (d_2) r);
                        this.posted = true;
                    }
                }
            }
            break;
            // Any kind other than 0 is handled as a bottom sheet.
            default:{
                BottomSheetBehavior<?> behavior = (BottomSheetBehavior<?>) this.behavior;
                if(behavior.viewRef!=null&&behavior.viewRef.get()!=null){
                    this.lastState=state;
                    if(!this.posted){
                        View view = behavior.viewRef.get();
                        Runnable runnable = this.updateRunnable;
                        ViewCompatUtil.post(view, (j_2)runnable);
                        this.posted = true;
                    }
                }
            }
        }
    }
}
