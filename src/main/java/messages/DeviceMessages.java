package messages;

import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;

/**
 * Tells the user about the state of their breath sensor, such as a deactivated device.
 */
public class DeviceMessages {
    public static final DeviceMessages instance = new DeviceMessages();

    private DeviceMessages() {
    }

    public void show(String message, Context context) {
        Log.d("FM", message);
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
