/*
 * Wraps runtime permission checks and requests behind one shared instance. requestPermissions
 * calls back at once when every permission is held. Otherwise it stores the callback under the
 * request code and starts the system request. The activity must pass the result to handleResult,
 * which looks up the callback, removes it and calls onGranted or onDenied. A second request with
 * the same code before the result arrives replaces the first callback.
 */
package com.ralvovo.model;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.SparseArray;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/** Android runtime permissions: check, request, and hand the result to the caller's callback. */
public class PermissionManager {
    public interface PermissionCallback { void onGranted(); void onDenied(); }

    private static PermissionManager instance;
    private final SparseArray<PermissionCallback> callbacks = new SparseArray<>();

    public static synchronized PermissionManager getInstance() {
        if (instance == null) instance = new PermissionManager();
        return instance;
    }

    /**
     * An empty array returns true, since nothing is missing, while a null activity returns false.
     */
    public boolean hasPermissions(Activity activity, String[] perms) {
        if (activity == null) return false;
        for (String p : perms) {
            if (ContextCompat.checkSelfPermission(activity, p) != PackageManager.PERMISSION_GRANTED) return false;
        }
        return true;
    }

    /** Calls onGranted at once when all are held; otherwise asks and answers in handleResult. */
    public void requestPermissions(Activity activity, int requestCode, String[] perms, String rationale, PermissionCallback cb) {
        if (hasPermissions(activity, perms)) {
            if (cb != null) cb.onGranted();
            return;
        }
        // Stored before asking so that handleResult can find it. A null cb is stored too, and
        // handleResult then returns without calling anything.
        callbacks.put(requestCode, cb);
        if (rationale != null && !rationale.isEmpty()) {
            for (String p : perms) {
                // The rationale toast shows at most once per request, as soon as any permission is
                // due a rationale.
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, p)) {
                    Toast.makeText(activity, rationale, Toast.LENGTH_LONG).show();
                    break;
                }
            }
        }
        ActivityCompat.requestPermissions(activity, perms, requestCode);
    }

    /** From onRequestPermissionsResult; showDenied tells the user the rationale when refused. */
    public void handleResult(Activity activity, int requestCode, String[] perms, int[] grants, String rationale, boolean showDenied) {
        PermissionCallback cb = callbacks.get(requestCode);
        // Unknown or already handled codes are ignored, so each stored callback fires at most
        // once.
        if (cb == null) return;
        callbacks.remove(requestCode);
        // A null or empty grants array counts as denied, and so does any single refused
        // permission.
        boolean granted = grants != null && grants.length > 0;
        if (granted) for (int g : grants) if (g != PackageManager.PERMISSION_GRANTED) granted = false;
        if (granted) {
            cb.onGranted();
        } else {
            if (showDenied && rationale != null && activity != null) Toast.makeText(activity, rationale, Toast.LENGTH_LONG).show();
            cb.onDenied();
        }
    }
}
