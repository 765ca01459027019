package app.chart;

import android.app.Application;
import android.content.res.Resources;

import com.prirovo.healthcare.R;
import com.prirovo.healthcare.AppUtils;

import io.intercom.android.sdk.Intercom;
import io.intercom.android.sdk.identity.Registration;

import java.util.Map;

/**
 * Holds one Intercom session for the app. Creating it initializes the SDK and registers the
 * current user.
 */
public class IntercomClient {
    //  reference to the singleton instance of this class
    private static IntercomClient instance;

    /**
     * Private constructor for the singleton
     * Initialize Intercom using the app's API key and app ID
     * Register the user with Intercom
     *
     * @param application the application used for initialization
     */
    private IntercomClient(Application application) {
        // The user id and e-mail are read once here. A later change is not re-registered by this
        // instance.
        int user_id = AppUtils.getUserId(application);
        String email = AppUtils.getUserEmail(application);
        Resources resources = application.getResources();
        // initialize must run before registerUser, which goes through Intercom.client().
        Intercom.initialize(application,
                resources.getString(R.string.INTERCOM_API_KEY),
                resources.getString(R.string.INTERCOM_APP_ID));
        registerUser(user_id, email);
    }

    /**
     * Public method for the singleton. Use this method to access the instance
     *
     * @param application the application used for initialization
     * @return the singleton instance
     */
    public static IntercomClient getInstance(Application application) {
        // Only the first call's application is used. Later calls return the existing instance and
        // ignore their argument.
        if (instance == null) {
            instance = new IntercomClient(application);
        }

        return instance;
    }

    /**
     * Register the identified user in Intercom
     *
     * @param user_id the user's id
     * @param email the user's e-mail
     */
    private void registerUser(int user_id, String email) {
        Intercom.client().registerIdentifiedUser(Registration.create()
                .withUserId(String.valueOf(user_id))
                .withEmail(email));
    }

    /**
     * Log a simple string event
     *
     * @param name the event name
     */
    public void logEvent(String name) {
        // Passes null metadata, so only the event name is sent.
        Intercom.client().logEvent(name, null);
    }

    /**
     * Log event with additional data
     *
     * @param name the event name
     * @param data the event data
     */
    public void logEventWithData(String name, Map<String, Object> data) {
        Intercom.client().logEvent(name, data);
    }
}
