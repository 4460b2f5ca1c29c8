package app.sheet;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.sidesheet.SideSheetBehavior;

/**
 * Posted by SheetStateUpdater: clears posted and hands the last requested state to the behavior.
 */
public final class SheetStateRunnable implements Runnable {

    public final SheetStateUpdater updater;

    public SheetStateRunnable(SheetStateUpdater updater) {
        this.updater = updater;
    }

    @Override // java.lang.Runnable
    public final void run() {
        updater.posted = false;
        // Same kinds as SheetStateUpdater: 0 is a side sheet, any other a bottom sheet.
        if (updater.kind == 0) {
            ((SideSheetBehavior<?>) updater.behavior).state = updater.lastState;
        } else {
            ((BottomSheetBehavior<?>) updater.behavior).state = updater.lastState;
        }
    }
}
