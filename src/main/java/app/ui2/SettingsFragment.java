/*
 * Builds the settings screen and routes each row to an action. onCreateView fills in the user
 * name, email, app version and a firmware badge, then wires every row. Some rows push another
 * fragment onto the back stack through MainActivity.displayFragment. Others start an outside
 * activity with a view or sendto intent. A provider-name check made there decides whether the
 * questionnaire row appears and whether the contact and feedback rows are hidden. The handlers
 * read the activity field set in onCreateView, so they assume it has run.
 */
package app.ui2;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.chart.AnalyticsLogger;
import app.dialogs.FeedbackDialog;
import app.firmware.FirmwareUpdater;

import com.prirovo.healthcare.AppUtils;
import com.prirovo.healthcare.DataTypes.UserReview;
import com.prirovo.healthcare.DigestiveProfileFragment;
import com.prirovo.healthcare.MainActivity;
import com.prirovo.healthcare.R;

import java.util.Locale;

public class SettingsFragment extends Fragment {

    private MainActivity activity;
    /**
     * Set from the provider name alone in onCreateView. Unlike the matching check in
     * NotificationFragment, it does not also require patient mode.
     */
    private boolean isPartnerProvider;

    /**
     * Pushes the profile screen onto the back stack under the tag UserFragment. The same tag
     * string is also passed for the FAQ, digestive profile and six-week plan screens.
     */
    private void openUserProfile(View view) {
        PersonalSettingsFragment fragment = new PersonalSettingsFragment();
        activity.displayFragment(fragment, "UserFragment", true);
    }

    private void openDeviceSettings(View view) {
        MyDeviceFragment fragment = new MyDeviceFragment();
        activity.displayFragment(fragment, "DeviceFragment", true);
    }

    /**
     * Opens the questionnaire link in whatever app handles it, then stores the current time under
     * the preference key last jh questionnaire. startActivity is not wrapped in a try here. If no
     * app can handle the link, the exception propagates and the time is not stored.
     */
    private void openQuestionnaire(View view) {
        String url = "https://questionnaire.example/form";
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        getContext().startActivity(i);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
        sp.edit().putLong("last jh questionnaire", System.currentTimeMillis()).apply();
    }

    /**
     * Logs the press under two event names, then picks a policy link. Patient mode always gets the
     * patient link. Otherwise only the language code decides: a device locale it_CH (language it)
     * gets the Italian link, and en_US gets the default one.
     */
    private void onPrivacyPolicyClicked(View view) {
        AnalyticsLogger.logEvent("Pressed Privacy Policy");
        AnalyticsLogger.logEvent("pressed_privacy_policy_button");

        String privacyPolicy;
        if (AppUtils.isPatientMode()) {
            privacyPolicy = getActivity().getResources().getString(R.string.privacy_policy_url_patient);
            openUrl(privacyPolicy);

        } else {
            String lang = Locale.getDefault().getLanguage();
            if (lang.equals(Locale.ITALY.getLanguage())) {
                privacyPolicy = getActivity().getResources().getString(R.string.privacy_policy_url_it);
            } else {
                privacyPolicy = getActivity().getResources().getString(R.string.privacy_policy_url);
            }
            openUrl(privacyPolicy);
        }
    }

    private void openFaq(View view) {
        AnalyticsLogger.logEvent("pressed_faq_button");
        ChallengeFragment3 fragment = new ChallengeFragment3();
        activity.displayFragment(fragment, "UserFragment", true);
    }

    private void openReminders(View view) {
        ReminderTabFragment reminders = new ReminderTabFragment();
        activity.displayFragment(reminders, "ReminderTabFragment", true);
    }

    /**
     * Builds a mailto URI whose subject and body are encoded with Uri.encode. The body starts with
     * three blank lines, followed by user id, account email, device id, provider and clinician.
     * ACTION_SENDTO with a mailto URI targets email apps only. If none is installed, the
     * ActivityNotFoundException is caught and a long toast is shown instead.
     */
    private void contactSupport(View view) {
        AnalyticsLogger.logEvent("pressed_contact_button");
        Intent intent = new Intent(Intent.ACTION_SENDTO);

        Uri data = Uri.parse("mailto:support@examplecompany.example?subject=" + Uri.encode("Need help with the app or device") + "&body=" +
                Uri.encode(String.format("\n\n\nUser ID: %s\nExampleCompany account: %s\nDevice ID: %s\nProvider: %s\nClinician: %s", AppUtils.getUserId(requireContext()),
                        AppUtils.getUserEmail(requireContext()), AppUtils.getDefaultDeviceId(), AppUtils.getProviderName(), AppUtils.getClinicianName())));
        intent.setData(data);

        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getContext(), "Cannot open Email app. Please contact support@examplecompany.example if you need help.",
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Runs when the feedback dialog hands back the submitted feedback. It sends that feedback
     * through the ReviewPrompter singleton, thanks the user, and writes 3 to the count preference,
     * replacing any earlier value rather than adding to it.
     */
    private void onReviewSubmitted(UserReview review) {
        ReviewPrompter.getInstance(activity).sendReview(review);
        Toast.makeText(activity, R.string.feedback_thank_user, Toast.LENGTH_LONG).show();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
        sp.edit().putInt("ask for review count", 3).apply();
    }

    /**
     * getPackageInfo throws NameNotFoundException when the package is not installed, so the catch
     * picks the web profile link. When the package is installed, the app-scheme link is used. The
     * broad catch also sends any other failure of that check to the web link.
     */
    private void openTwitter(View view) {
        Intent i;
        try {
            getContext().getPackageManager().getPackageInfo("com.twitter.android", 0);
            i = new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?user_id=1000000000"));
        } catch (Exception e) {
            i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/ExampleCompany"));
        }
        getContext().startActivity(i);
    }

    /**
     * Uses the same installed-app check as openTwitter, but the app link comes from
     * getFacebookUrl. That method checks a second package and can itself fall back to the web
     * page.
     */
    private void openFacebook(View view) {
        Intent i;
        try {
            getContext().getPackageManager().getPackageInfo("com.facebook.katana", 0);
            String facebookUrl = getFacebookUrl();
            i = new Intent(Intent.ACTION_VIEW, Uri.parse(facebookUrl));
        } catch (Exception e) {
            i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/examplecompany"));
        }
        getContext().startActivity(i);
    }

    /**
     * Both branches open a web address; only the scheme and host differ, depending on whether the
     * app is installed.
     */
    private void openInstagram(View view) {
        Intent i;
        try {
            getContext().getPackageManager().getPackageInfo("com.instagram.android", 0);
            i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://instagram.com/examplecompany"));
        } catch (Exception e) {
            i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.instagram.com/examplecompany/"));
        }
        getContext().startActivity(i);
    }

    /**
     * Always opens the web page; no installed-app check is made.
     */
    private void openLinkedIn(View view) {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.linkedin.com/company/examplecompany/"));
        getContext().startActivity(i);
    }

    private void setupSocialLinks(View view) {
        ImageView twitter = (ImageView) view.findViewById(R.id.ivTwitter);
        ImageView facebook = (ImageView) view.findViewById(R.id.ivFacebook);
        ImageView instagram = (ImageView) view.findViewById(R.id.ivInstagram);
        ImageView linkedIn = (ImageView) view.findViewById(R.id.ivLinkedIn);

        final SettingsFragment thisFragment = this;

        twitter.setOnClickListener(view0 -> thisFragment.openTwitter(view0));
        facebook.setOnClickListener(view0 -> thisFragment.openFacebook(view0));
        instagram.setOnClickListener(view0 -> thisFragment.openInstagram(view0));
        linkedIn.setOnClickListener(view0 -> thisFragment.openLinkedIn(view0));
    }

    private void openDigestiveProfile(View view) {
        DigestiveProfileFragment fragment = new DigestiveProfileFragment();
        activity.displayFragment(fragment, "UserFragment", true);
    }

    private void open6WeekPlan(View view) {
        ReminderTabFragment2 fragment = new ReminderTabFragment2();
        activity.displayFragment(fragment, "UserFragment", true);
    }

    /**
     * Shows the feedback dialog with a listener that forwards the submitted feedback to
     * onReviewSubmitted.
     */
    private void openFeedback(View view) {
        FeedbackDialog feedbackDialog = new FeedbackDialog();
        final SettingsFragment thisFragment = this;
        feedbackDialog.setListener(review -> thisFragment.onReviewSubmitted(review));
        AppUtils.showDialog(activity, feedbackDialog);
    }

    private void onLogoutClicked(View view) {
        LogoutFragment logoutFragment = new LogoutFragment();
        activity.displayFragment(logoutFragment, "Pressed Logout", true);
    }

    /**
     * Public and used by onPrivacyPolicyClicked. startActivity is not wrapped in a try, so a link
     * no app can handle throws ActivityNotFoundException.
     */
    public void openUrl(String urlString) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(urlString)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        // Both analytics events are logged on every onCreateView, so each rebuild of this view
        // counts again.
        AnalyticsLogger.logEvent("Viewed Settings Screen");
        AnalyticsLogger.logEvent("view_settings_screen");

        activity = (MainActivity) getActivity();
        isPartnerProvider = AppUtils.getProviderName().equals("Example Clinic Network");
        View root = inflater.inflate(R.layout.fragment_settings, container, false);
        TextView appVersion = root.findViewById(R.id.tvInputAppVersion);
        appVersion.setText("v1.0.2");

        final SettingsFragment thisFragment = this;

        RelativeLayout digestiveProfile = root.findViewById(R.id.rlDigestiveProfile);
        digestiveProfile.setOnClickListener(view -> thisFragment.openDigestiveProfile(view));

        RelativeLayout sixwdpLayout = root.findViewById(R.id.rl6WDP);
        sixwdpLayout.setOnClickListener(view -> thisFragment.open6WeekPlan(view));

        RelativeLayout userProfile = root.findViewById(R.id.rlPersonalSettings);
        userProfile.setOnClickListener(view -> thisFragment.openUserProfile(view));

        RelativeLayout device = root.findViewById(R.id.flMy_Devices);
        ImageView firmwareUpdateNotification = root.findViewById(R.id.iv_firmware_notification);
        TextView firmwareUpdateNotificationText = root.findViewById(R.id.tv_firmware_notification);
        // INVISIBLE, not GONE, hides the badge while keeping its space, so the row layout does not
        // shift with firmware state.
        if (FirmwareUpdater.isDownloadReady()) {
            firmwareUpdateNotification.setVisibility(View.VISIBLE);
            firmwareUpdateNotificationText.setVisibility(View.VISIBLE);
        } else {
            firmwareUpdateNotification.setVisibility(View.INVISIBLE);
            firmwareUpdateNotificationText.setVisibility(View.INVISIBLE);
        }

        TextView userNameText = (TextView) root.findViewById(R.id.tvUser);
        TextView userEmailText = (TextView) root.findViewById(R.id.tvEmail);
        userNameText.setText(activity.getUserAlias());
        userEmailText.setText(activity.getUserEmail());
        device.setOnClickListener(view -> thisFragment.openDeviceSettings(view));

        // Only for the named provider are the questionnaire row and its separator made visible and
        // given a click handler. For other users, both keep their layout-defined visibility and
        // get no handler.
        if (isPartnerProvider) {
            RelativeLayout questionnaire = root.findViewById(R.id.flQuestionnaire);
            LinearLayout questionnaireSeparator = root.findViewById(R.id.llMyQuestionnaireSeparator);
            questionnaire.setVisibility(View.VISIBLE);
            questionnaireSeparator.setVisibility(View.VISIBLE);
            questionnaire.setOnClickListener(view -> thisFragment.openQuestionnaire(view));
        }

        RelativeLayout privacyPolicy = root.findViewById(R.id.flPrivacy_Policy);
        privacyPolicy.setOnClickListener(view -> thisFragment.onPrivacyPolicyClicked(view));

        RelativeLayout faq = root.findViewById(R.id.flFAQs);
        faq.setOnClickListener(view -> thisFragment.openFaq(view));

        RelativeLayout reminders = root.findViewById(R.id.flReminders);
        reminders.setOnClickListener(view -> thisFragment.openReminders(view));

        RelativeLayout contact = root.findViewById(R.id.flContact_US);
        contact.setOnClickListener(view -> thisFragment.contactSupport(view));
        // The contact and feedback rows get their listeners first and are then hidden for the
        // named provider, so those users cannot reach either handler.
        if (isPartnerProvider) {
            contact.setVisibility(View.GONE);
        }

        RelativeLayout feedback = root.findViewById(R.id.flFeedback);
        feedback.setOnClickListener(view -> thisFragment.openFeedback(view));
        if (isPartnerProvider) {
            feedback.setVisibility(View.GONE);
        }

        setupSocialLinks(root);

        Button logoutButton = root.findViewById(R.id.btn_logout);
        logoutButton.setOnClickListener(view -> thisFragment.onLogoutClicked(view));

        return root;
    }

    /**
     * Returns the link that openFacebook uses. If the package checked here is installed, a version
     * code of at least 3002850 selects the facewebmodal form and a lower one the page form;
     * 3002850 itself takes the facewebmodal branch. If the package is missing,
     * NameNotFoundException yields the plain web address.
     */
    public String getFacebookUrl() {
        PackageManager packageManager = getContext().getPackageManager();
        try {
            long versionCode = packageManager.getPackageInfo("com.facebook.orca", 0).versionCode;
            if (versionCode >= 3002850) {
                return "fb://facewebmodal/f?href=https://www.facebook.com/examplecompany";
            } else {
                return "fb://page/examplecompany";
            }
        } catch (PackageManager.NameNotFoundException e) {
            return "https://www.facebook.com/examplecompany";
        }
    }
}
