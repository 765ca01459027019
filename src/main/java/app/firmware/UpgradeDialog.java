/*
 * Shows a store upgrade prompt built from the static upgradeInfo response, with a button that
 * opens the app's store page. showUpgradeDialog builds and shows the dialog only while dialogShown
 * is true, and dismissDialogs clears that flag and closes every tracked dialog.
 */
package app.firmware;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import com.prirovo.healthcare.DataTypes.JsonResponses;

import java.util.ArrayList;
import java.util.List;

public class UpgradeDialog {
    private static boolean dialogShown = false;
    private static List<AlertDialog> dialogs = new ArrayList<>();
    private static JsonResponses.UpgradeJSON upgradeInfo;

    private static void dismissDialogs(){
        dialogShown = false;
        for(AlertDialog dialog : dialogs){
            dialog.dismiss();
        }
        dialogs.clear();
    }
    private static AlertDialog.Builder buildUpgradeDialog(Activity activity){
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(upgradeInfo.dialog_title)
                .setMessage(upgradeInfo.dialog_message)
                .setPositiveButton(upgradeInfo.upgrade_button_text, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        final String appPackageName = activity.getPackageName();
                        try {
                            // Tries the store app's market URI first and falls back to the web
                            // page when no activity handles it.
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                        } catch (ActivityNotFoundException anfe) {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                        }
                    }
                });
        // A mandatory upgrade gets no dismiss button and cannot be cancelled with back or an
        // outside tap, leaving only the upgrade button.
        if(upgradeInfo.is_mandatory){
            builder.setCancelable(false);
        } else {
            builder.setNegativeButton(upgradeInfo.dismiss_button_text, (dialog, which) -> onDismissClicked(dialog, which));
        }

        return builder;
    }
    private static void onDismissClicked(DialogInterface dialog, int which){
        dismissDialogs();
    }
    /**
     * Unlike FirmwareUpdater, nothing is pruned here, so the list holds every dialog shown since
     * the last dismissal.
     */
    private static void trackDialog(AlertDialog alertDialog){
        dialogs.add(alertDialog);
    }
    public static void showUpgradeDialog(Activity activity){
        if(dialogShown) {
            trackDialog(buildUpgradeDialog(activity).show());
        }
    }
}
