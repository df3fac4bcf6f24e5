// Stand-in for Nammu (the library is not served): a small permission helper written from the app's
// use. Asks through ActivityCompat and keeps each callback under its request code until the
// activity hands the answer on to onRequestPermissionsResult. Used on the main thread only.
package pl.tajchert.nammu;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.SparseArray;

public final class Nammu {

    private static final SparseArray<PermissionCallback> waiting = new SparseArray<>();
    private static int lastRequestCode;

    private Nammu() {
    }

    // Nothing to set up: callbacks are kept per request, not per context.
    public static void init(Context context) {
    }

    public static boolean hasPermission(Activity activity, String permission) {
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static void askForPermission(Activity activity, String permission, PermissionCallback callback) {
        // FragmentActivity accepts only the lower 16 bits for a request code.
        lastRequestCode = (lastRequestCode + 1) & 0xffff;
        waiting.put(lastRequestCode, callback);
        ActivityCompat.requestPermissions(activity, new String[]{permission}, lastRequestCode);
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionCallback callback = waiting.get(requestCode);
        waiting.remove(requestCode);
        if (callback == null) {
            return;
        }
        boolean granted = grantResults.length > 0;
        for (int grantResult : grantResults) {
            granted &= grantResult == PackageManager.PERMISSION_GRANTED;
        }
        if (granted) {
            callback.permissionGranted();
        } else {
            callback.permissionRefused();
        }
    }
}
