package io.dcloud.common.core.permission;

import android.app.Activity;

/**
 * Stand-in for the uni-app SDK's PermissionControler. Only the call that the plugins make: it asks
 * the Activity for the permissions, and the answer comes back through the Activity's
 * onRequestPermissionsResult.
 */
public class PermissionControler {

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
