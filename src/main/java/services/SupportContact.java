/*
 * Builds a mailto intent to support and hands it to whichever app handles ACTION_SENDTO. The
 * subject is encoded, and the body is blank lines followed by the user, account, device, provider
 * and clinician identifiers. One shared instance is exposed, and the private constructor blocks
 * any other.
 */
package services;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.prirovo.healthcare.AppUtils;

/**
 * Opens an email to support, with the user's ids in the body, as the settings screen does.
 */
public class SupportContact {
    public static final SupportContact INSTANCE = new SupportContact();

    private SupportContact() {
    }

    /**
     * An empty subject uses the general help subject.
     */
    public void contactSupport(String subject, Activity activity) {
        // A null subject is treated the same as an empty one.
        String mailSubject = subject == null || subject.isEmpty() ? "Need help with the app or device" : subject;
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        // The subject and body are each URI-encoded so that newlines, spaces and ampersands in
        // them cannot break the mailto query.
        intent.setData(Uri.parse("mailto:support@examplecompany.example?subject=" + Uri.encode(mailSubject) + "&body=" +
                Uri.encode(String.format("\n\n\nUser ID: %s\nExampleCompany account: %s\nDevice ID: %s\nProvider: %s\nClinician: %s",
                        AppUtils.getUserId(activity), AppUtils.getUserEmail(activity), AppUtils.getDefaultDeviceId(),
                        AppUtils.getProviderName(), AppUtils.getClinicianName()))));
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, "Cannot open Email app. Please contact support@examplecompany.example if you need help.",
                    Toast.LENGTH_LONG).show();
        }
    }
}
