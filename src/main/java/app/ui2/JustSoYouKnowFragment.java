/*
 * Shows a one-page note for a single FODMAP chosen by an integer position passed through the
 * fragment arguments. The position picks an icon, a name and a sachet-equivalent text, and is also
 * passed to Challenge.getFodmapTitle to fill formatted comparison text. The back button goes back
 * through the host activity, while the next button opens the reduced prep checklist.
 */
package app.ui2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.prirovo.healthcare.DataTypes.Challenge;
import com.prirovo.healthcare.MainActivity;
import com.prirovo.healthcare.R;

import app.chart.AnalyticsLogger;

public class JustSoYouKnowFragment extends Fragment {

    /**
     * Read from the arguments in onCreate; it stays 0 if there are none, which selects the default
     * inulin branch below.
     */
    private int position;

    public JustSoYouKnowFragment() {
    }

    /**
     * Stores the position under "which" in the arguments so it is kept with the fragment and read
     * back in onCreate.
     */
    public static JustSoYouKnowFragment newInstance(int position) {
        JustSoYouKnowFragment fragment = new JustSoYouKnowFragment();
        Bundle args = new Bundle();
        args.putInt("which", position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            position = getArguments().getInt("which");
        }
        // Logged on every onCreate, so a fragment recreated by the system logs the view again.
        AnalyticsLogger.logEvent("viewed_fodmap_just_so_you_know");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup)inflater.inflate(R.layout.fragment_just_so_you_know, container, false);
        // The cast requires the host to be MainActivity; any other host throws ClassCastException
        // here.
        final MainActivity activity = (MainActivity)getActivity();
        final Button backButton = (Button)root.findViewById(R.id.back_to_home);
        final Button nextButton = (Button)root.findViewById(R.id.next_to_prep_checklist);
        int resId;
        int nameId;
        int sachetId;
        // -10 selects fructose, -9 lactose and -8 sorbitol; any other value, such as 0, falls to
        // inulin.
        switch (position) {
            case -10:
                resId = R.drawable.ic_apple;
                nameId = R.string.fructose;
                sachetId = R.string.fructose_sachet_equivalent;
                break;
            case -9:
                resId = R.drawable.ic_milk;
                nameId = R.string.lactose;
                sachetId = R.string.lactose_sachet_equivalent;
                break;
            case -8:
                resId = R.drawable.ic_pear;
                nameId = R.string.sorbitol;
                sachetId = R.string.sorbitol_sachet_equivalent;
                break;
            default:
                resId = R.drawable.ic_garlic;
                nameId = R.string.inulin;
                sachetId = R.string.inulin_sachet_equivalent;
                break;
        }
        ImageView imageView = (ImageView)root.findViewById(R.id.just_so_you_know_image);
        imageView.setImageResource(resId);
        TextView textView = (TextView)root.findViewById(R.id.tv_fodmap_name);
        textView.setText(nameId);
        textView = (TextView)root.findViewById(R.id.tv_sachet_equivalent);
        textView.setText(sachetId);
        textView = (TextView)root.findViewById(R.id.fodmap_quantities);
        // The FODMAP title is lowercased before being inserted into the format string.
        textView.setText(getResources().getString(R.string.fodmap_for_comparison, Challenge.getFodmapTitle(position).toLowerCase()));
        // Only fructose and lactose replace this text; for other positions the layout's own text
        // is kept.
        if (position == -9 || position == -10) {
            TextView fodmapNegative = (TextView) root.findViewById(R.id.fodmap_negative);
            fodmapNegative.setText(getResources().getString(R.string.no_fodmap_negative, Challenge.getFodmapTitle(position).toLowerCase()));
        }
        backButton.setOnClickListener(view -> goBack(activity, view));
        nextButton.setOnClickListener(view -> openPrepChecklist(activity, view));

        return root;
    }

    private static void goBack(MainActivity activity, View view) {
        activity.onBackPressed();
    }

    private static void openPrepChecklist(MainActivity activity, View view) {
        // Passing false opens the checklist in its reduced layout.
        activity.displayFragment(PrepChecklistFragment.newInstance(false), "PrepChecklistFragment", true);
    }
}
