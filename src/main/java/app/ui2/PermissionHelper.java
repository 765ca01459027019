/*
 * Checks permissions against the given Context and asks the system only for those not yet granted,
 * keeping the caller's order.
 */
package app.ui2;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;

import androidx.core.content.ContextCompat;

public class PermissionHelper {

    private Context context;


    public PermissionHelper(Context context) {
        this.context = context;
    }


    /**
     * The Context must be an AppCompatActivity or the cast throws ClassCastException. Results
     * arrive in that activity's onRequestPermissionsResult with requestCode.
     */
    public void requestPermissions(String[] permissions, int requestCode) {

        String[] permsToGet = filterDenied(permissions);
        AppCompatActivity ctx = (AppCompatActivity) context;
        ActivityCompat.requestPermissions(ctx, permsToGet, requestCode);
    }

    // returns only the permissions NOT granted
    private String[] filterDenied(String[] permissions) {

        List<String> filtered = new ArrayList<>();
        // For example, given camera and location with camera already granted, only location is
        // requested.
        for (String p : permissions) {
            if (!isGranted(p))
                filtered.add(p);
        }
        return filtered.toArray(new String[ filtered.size() ]);
    }

    // checks whether a single permission is granted
    public boolean isGranted(String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
