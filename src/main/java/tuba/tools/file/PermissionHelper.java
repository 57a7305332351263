/*
 * Checks and requests runtime permissions. Each request takes the next number from a static
 * counter as its request code. That code is recorded under a hash of the concatenated permission
 * names.
 */
package tuba.tools.file;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.util.SparseIntArray;

public final class PermissionHelper {

    private static int requestCode;
    private static SparseIntArray pendingRequests = new SparseIntArray();

    public static boolean hasPermissions(Context context, String... permissions) {
        for (String permission : permissions) {
            if (ActivityCompat.checkSelfPermission(context, permission)
                    != PackageManager.PERMISSION_GRANTED) {
                // One missing permission is enough to fail, and an empty list passes.
                return false;
            }
        }
        return true;
    }

    public static void requestPermissions(Activity activity, String... permissions) {
        int requestCode = PermissionHelper.requestCode;
        // Asking again for the same permission list overwrites its entry with the newer code.
        pendingRequests.put(hashPermissions(permissions), requestCode);
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
        // Incremented after the request, so codes start at 0 and rise by one per call within the
        // process.
        PermissionHelper.requestCode++;
    }

    private static int hashPermissions(String[] permissions) {
        StringBuilder builder = new StringBuilder();
        for (String s : permissions) {
            builder.append(s);
        }
        // The names are joined without a separator, so order matters and different lists that
        // concatenate to the same text share a hash.
        return builder.hashCode();
    }

}
