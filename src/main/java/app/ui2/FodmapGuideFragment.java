/*
 * Shows the FODMAP guide screen and sends the user back to wherever they came from. The caller
 * uses newInstance to store a source identifier in the fragment arguments. onCreate reads that
 * identifier into a field. onCreateView logs two analytics events and wires the guide button to
 * handleBack, which picks the back route from that field. The three steps therefore run in that
 * order: the identifier must be stored before creation, and it is read before the button can be
 * clicked.
 */
package app.ui2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.prirovo.healthcare.R;

import app.chart.AnalyticsLogger;

public class FodmapGuideFragment extends Fragment {


    /**
     * This is the bundle key that newInstance writes to and onCreate reads from.
     */
    private static String PREVIOUS_LOCATION_KEY = "previous location:";

    /**
     * This holds the identifier taken from the arguments. It stays unset when the fragment was
     * created without arguments.
     */
    private String source;

    /**
     * Method to determine back location of FODMAP Guide.
     */
    private void handleBack(FragmentHost2 activity, View v) {

        // The switch matches on exact identifier strings, so callers must pass one of the literals
        // below.
        switch ( source ) {
            case "ChallengeTabFragment" :            // include case statements for each fragment which can link to FODMAP Guide
                // The challenges screen is rebuilt as a new fragment instead of being reached by
                // popping the back stack.
                activity.displayFragment(new ChallengesFragment(), "ChallengeTabFragment", true);
                break;
            case "FoodSearchActivity":
                // This pops only the top back-stack entry, returning to whatever was shown just
                // before the guide.
                activity.getSupportFragmentManager().popBackStack();
                break;
            case "MainActivity":
            default:
                // Passing flag 0 pops every entry above the one named "root fragment" but keeps
                // that entry itself. Any identifier that matches no case also ends up here.
                activity.getSupportFragmentManager().popBackStack("root fragment", 0);
                break;
        }
    }

    public static FodmapGuideFragment newInstance(String identifier) {
        FodmapGuideFragment fragment = new FodmapGuideFragment();
        Bundle bundle = new Bundle();
        bundle.putString(PREVIOUS_LOCATION_KEY, identifier);
        fragment.setArguments(bundle);

        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

         if (getArguments() != null ) {
             source = getArguments().getString(PREVIOUS_LOCATION_KEY);
         }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager attaches the returned view itself.
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_fodmap_guide, container, false);
        AnalyticsLogger.logEvent("Viewed FODMAP Guide Screen");
        AnalyticsLogger.logEvent("viewed_fodmap_guide");


        Button button = rootView.findViewById(R.id.fodmap_guide_button);

        // The cast requires the host activity to be a FragmentHost2. The lambda captures that
        // activity when the view is created.
        FragmentHost2 activity = (FragmentHost2)getActivity();
        button.setOnClickListener((v) -> handleBack(activity, v));

        return rootView;
    }
}
