package com.dalralin.microphoneblockerantispyware.utils;

import android.content.pm.PackageManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;

/**
 * Subclasses get results only through the two abstract callbacks. onRequestPermissionsResult is
 * final, so the pending-list bookkeeping cannot be bypassed.
 */
public abstract class PermissionBaseAppCompatActivity extends AppCompatActivity {
    /**
     * The permissions of the last request that had not been granted yet.
     */
    private ArrayList<String> pendingPermissions = new ArrayList<>();

    /**
     * Flag indicating if there is a pending permission request, set when the
     * missing permissions are requested and cleared once all of them have been
     * granted.
     */
    private boolean permissionRequestPending;

    /**
     * Requests the given permissions that have not been granted yet.
     *
     * @param permissions A list of permissions that are requested.
     * @param requestCode A request code that is later passed to
     *                    {@link #onPermissionsGranted(int, ArrayList)} or
     *                    {@link #onPermissionsDenied(int, ArrayList)}.
     * @return True if all permissions are already granted (or runtime
     * permissions do not apply), false if missing permissions have been
     * requested.
     */

    protected boolean requestPermissionsIfNeeded(String[] permissions, int requestCode) {
        // Below API 23, permissions are granted at install time. Nothing is requested, and neither
        // callback will fire.
        if (!DeviceUtils.isAtLeastMarshmallow()) {
            return true;
        }
        // The list is cleared on every call, so only the latest request's missing permissions are
        // tracked. An earlier request still in flight is compared against the newer list.
        pendingPermissions.clear();
        for (int i = 0; i < permissions.length; i++) {
            if (ContextCompat.checkSelfPermission(this, permissions[i])
                    != PackageManager.PERMISSION_GRANTED) {
                pendingPermissions.add(permissions[i]);
            }
        }
        // Callbacks follow only when a request was actually sent. A true return means no callback
        // will come.
        if (pendingPermissions.size() > 0) {
            permissionRequestPending = true;
            String[] toArray = new String[pendingPermissions.size()];
            ActivityCompat.requestPermissions(this, pendingPermissions.toArray(toArray), requestCode);
            return false;
        }
        return true;
    }

    /**
     * @param requestCode   The code originally supplied to
     *                      {@link #requestPermissionsIfNeeded(String[], int)}.
     * @param permissionIds A list of permissions that have been granted to the
     *                      application by the user.
     */
    public abstract void onPermissionsGranted(int requestCode,
                                              ArrayList<String> permissionIds);

    /**
     * @param requestCode   The code originally supplied to
     *                      {@link #requestPermissionsIfNeeded(String[], int)}.
     * @param permissionIds A list of permissions that have been denied by the
     *                      user.
     */
    public abstract void onPermissionsDenied(int requestCode,
                                             ArrayList<String> permissionIds);


    /**
     * Callback for the result from requesting permissions.
     * <p>
     * An empty results array means the request was interrupted and is
     * treated as a denial.
     * </p>
     *
     * @param requestCode  The request code passed in
     *                     {@link #requestPermissionsIfNeeded(String[], int)}.
     * @param permissions  The requested permissions.
     * @param grantResults The grant results for the corresponding permissions
     *                     which is either {@link PackageManager#PERMISSION_GRANTED}
     *                     or {@link PackageManager#PERMISSION_DENIED}.
     * @see #requestPermissionsIfNeeded(String[], int)
     */
    @Override
    public final void onRequestPermissionsResult(int requestCode,
                                                 String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions,
                grantResults);
        ArrayList<String> missing = new ArrayList<>();
        // An empty results array means the request was interrupted. It reports a denial with an
        // empty list.
        if (grantResults.length > 0) {
            int count = 0;
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    count++;
                } else {
                    missing.add(permissions[i]);
                }
            }
            // The request counts as fully granted only when the number granted equals the pending
            // count. For example, with 2 pending and 1 granted, the denied callback receives the 1
            // missing permission, and permissionRequestPending stays true.
            if (count != pendingPermissions.size()) {
                onPermissionsDenied(requestCode, missing);
                return;
            } else {
                permissionRequestPending = false;
                // The callback receives a copy, so changes made by the subclass do not touch the
                // pending list.
                onPermissionsGranted(requestCode, new ArrayList<>(pendingPermissions));
            }
        } else {
            onPermissionsDenied(requestCode, missing);
        }
    }



}
