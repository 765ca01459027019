/*
 * Shows one of four explanation screens, chosen by the "section_number" argument, by hiding the
 * other three layouts inside one inflated view. The first screen also adds four default meal
 * reminders through ReminderAdapter. Per-meal flags in the default SharedPreferences ensure each
 * reminder is added only once. The other three screens each play a looping video from an
 * android.resource URI built from the app package name. Create instances through newInstance,
 * because onCreateView reads the argument bundle without a null check.
 */
package app.ui2;

import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;

import app.data.ReminderAdapter;

import com.prirovo.healthcare.DataTypes.NotificationType;
import com.prirovo.healthcare.R;

//TODO: It might be a good idea to rename this to "DiscoveryPlanExplanationFragment"
public class BreathLogFragment extends Fragment {

    /**
     * Stores the 1-based section number in the arguments so it survives recreation by the
     * framework; onCreateView subtracts one, so newInstance(1) shows the first screen.
     */
    public static BreathLogFragment newInstance(int sectionNumber) {
        BreathLogFragment fragment = new BreathLogFragment();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_breath_log_6wp, container, false);

        // TODO: group related views into one holder view

        LinearLayout breatheInLayout = (LinearLayout) rootView.findViewById(R.id.breath_log_screen1);
        LinearLayout reminderSetupLayout = (LinearLayout) rootView.findViewById(R.id.breath_log_screen2);
        LinearLayout symptomLoggingStepsLayout = (LinearLayout) rootView.findViewById(R.id.breath_log_screen3);
        LinearLayout mealLoggingStepsLayout = (LinearLayout) rootView.findViewById(R.id.breath_log_screen4);

        // Converts to a 0-based index. A number outside 1 to 4 matches no branch below, and every
        // layout then keeps the visibility set in the layout file.
        int section = getArguments().getInt("section_number") - 1;
        Log.d("FM", "♠ Section " + section);

        //screen 1: set up the default meal reminders once
        if (section == 0) {
            breatheInLayout.setVisibility(View.VISIBLE);
            reminderSetupLayout.setVisibility(View.GONE);
            symptomLoggingStepsLayout.setVisibility(View.GONE);
            mealLoggingStepsLayout.setVisibility(View.GONE);



            // The "uid" entry defaults to -1 when absent, and that value is passed unchanged to
            // every ReminderAdapter below.
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
            int uid = sharedPrefs.getInt("uid", -1);

            // The flag reads true until the reminder has been added, so on the first visit all
            // four reminders are created and later visits skip them.
            boolean breakfast_set = sharedPrefs.getBoolean("breakfast reminder for 6wp not set", true);
            if (breakfast_set){
                ReminderAdapter adapter = new ReminderAdapter(getContext(), uid);
                // The reminder is added before the flag is cleared, so if addReminder throws, the
                // flag stays true and the reminder is tried again the next time this screen is
                // built.
                adapter.addReminder(NotificationType.BREAKFAST,
                        1,
                        ReminderAdapter.parseTimeToMinutes("09:00"));

                sharedPrefs.edit().putBoolean("breakfast reminder for 6wp not set", false).apply();
                // Only breakfast also stores its default time as text; the other meals store just
                // the flag.
                sharedPrefs.edit().putString("breakfast reminder time for 6wp", "09:00").apply();
            }

            boolean lunch_set = sharedPrefs.getBoolean("lunch reminder for 6wp not set", true);
            if (lunch_set){
                ReminderAdapter adapter = new ReminderAdapter(getContext(), uid);
                adapter.addReminder(NotificationType.LUNCH,
                        1,
                        ReminderAdapter.parseTimeToMinutes("12:30"));
                sharedPrefs.edit().putBoolean("lunch reminder for 6wp not set", false).apply();
            }

            boolean dinner_set = sharedPrefs.getBoolean("dinner reminder for 6wp not set", true);
            if (dinner_set){
                ReminderAdapter adapter = new ReminderAdapter(getContext(), uid);
                adapter.addReminder(NotificationType.DINNER,
                        1,
                        ReminderAdapter.parseTimeToMinutes("18:00"));
                sharedPrefs.edit().putBoolean("dinner reminder for 6wp not set", false).apply();
            }

            boolean snack_set = sharedPrefs.getBoolean("snack reminder for 6wp not set", true);
            if (snack_set){
                ReminderAdapter adapter = new ReminderAdapter(getContext(), uid);
                // The snack reminder uses NotificationType.FOOD at 11:00, between breakfast and
                // lunch.
                adapter.addReminder(NotificationType.FOOD,
                        1,
                        ReminderAdapter.parseTimeToMinutes("11:00"));
                sharedPrefs.edit().putBoolean("snack reminder for 6wp not set", false).apply();
            }

        } else if (section == 1 ) { //screen 2
            breatheInLayout.setVisibility(View.GONE);
            reminderSetupLayout.setVisibility(View.VISIBLE);
            symptomLoggingStepsLayout.setVisibility(View.GONE);
            mealLoggingStepsLayout.setVisibility( View.GONE);

            // Layout of videoView
            final VideoView videoView = (VideoView) rootView.findViewById(R.id.animation1);


            // Builds an android.resource URI from this app's package name and a fixed numeric
            // suffix. Sections 2 and 3 follow the same pattern with their own suffix and
            // VideoView.
            Uri gestureVideo = Uri.parse("android.resource://" +
                                                 getContext().getPackageName() + "/2131820550");
            videoView.setVideoURI(gestureVideo);

            // Starting before the player is prepared is not enough by itself, so the prepared
            // listener below starts it again.
            videoView.start();

            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    //start again once prepared and keep the video looping
                    videoView.start();
                    // Looping is set on the MediaPlayer handed to onPrepared, which is the player
                    // VideoView created for this URI.
                    mp.setLooping(true);
                }
            });

        } else if (section == 2) { //screen 3

            breatheInLayout.setVisibility(View.GONE);
            reminderSetupLayout.setVisibility(View.GONE);
            symptomLoggingStepsLayout.setVisibility(View.VISIBLE);
            mealLoggingStepsLayout.setVisibility(View.GONE);

            // Layout of videoView
            final VideoView videoView = (VideoView) rootView.findViewById(R.id.animation2);

            Uri gestureVideo = Uri.parse("android.resource://" +
                                                 getContext().getPackageName() + "/2131820551");
            // Same steps as the previous section, with the second video view and its own suffix.
            videoView.setVideoURI(gestureVideo);

            videoView.start();

            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    //start again once prepared and keep the video looping
                    videoView.start();
                    mp.setLooping(true);
                }
            });

        } else if (section == 3) { //screen 4
            breatheInLayout.setVisibility(View.GONE);
            reminderSetupLayout.setVisibility(View.GONE);
            symptomLoggingStepsLayout.setVisibility(View.GONE);
            mealLoggingStepsLayout.setVisibility(View.VISIBLE);

            // Layout of videoView
            final VideoView videoView = (VideoView) rootView.findViewById(R.id.animation3);

            Uri gestureVideo = Uri.parse("android.resource://" +
                                                 getContext().getPackageName() + "/2131820552");
            videoView.setVideoURI(gestureVideo);

            videoView.start();

            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    //start again once prepared and keep the video looping
                    videoView.start();
                    mp.setLooping(true);
                }
            });
        }
        // Every branch returns this same root view, whichever layout was made visible.
        return rootView;
    }
}
