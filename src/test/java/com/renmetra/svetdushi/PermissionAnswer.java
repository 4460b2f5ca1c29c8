/*
 * Completes an activity's pending permission request under Robolectric. It takes the next intent
 * the activity started for a result and reads the permission names from it. It then feeds back a
 * result that gives every one of those names the same grant or deny code.
 */
package com.renmetra.svetdushi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.Arrays;

import org.robolectric.shadows.ShadowActivity;

/** Answers an activity's pending permission request the way Android delivers it: as the result of its request intent. */
public final class PermissionAnswer {

    private PermissionAnswer() {}

    public static void answer(Activity activity, int result) {
        ShadowActivity shadow = shadowOf(activity);
        // Taking the next intent started for a result consumes it, so each call answers one
        // request.
        Intent request = shadow.getNextStartedActivityForResult().intent;
        String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        // There is one result per requested name, and all of them get the same code; two names
        // with PERMISSION_DENIED give {-1, -1}.
        int[] results = new int[names.length];
        Arrays.fill(results, result);
        // RESULT_OK with the names and results extras is the shape of the platform's permission
        // reply, so the activity's launcher parses it as a real answer.
        shadow.receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }
}
