/*
 * Onboarding screen hosted by QuestionnaireActivity, with two forms chosen by the "has 6wp"
 * argument. With the flag set, it shows a congratulating image and text, and its button opens
 * SixWPIntroductionActivity. Without the flag, the button opens a web page about the plan instead,
 * and a secondary link opens MainActivity. Both routes pass on the host intent's "just signed up"
 * flag. onCreate logs a view event each time the fragment is created.
 */
package app.ui2;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.prirovo.healthcare.MainActivity;
import com.prirovo.healthcare.QuestionnaireActivity;
import com.prirovo.healthcare.R;
import com.prirovo.healthcare.SixWPIntroductionActivity;

import app.chart.AnalyticsLogger;

public class SixWpOnboardingFragment extends Fragment {
    private boolean hasSixWp;
    ImageView onboardingImage;
    TextView onboardingText1,onboardingText2,secondaryActionText;
    Button actionButton;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Without arguments, hasSixWp keeps its default of false.
            hasSixWp = getArguments().getBoolean("has 6wp");
        }
        AnalyticsLogger.logEvent("viewed_fodmap_just_so_you_know");
    }

    public static SixWpOnboardingFragment newInstance(boolean hasSixWp){
        SixWpOnboardingFragment fragment = new SixWpOnboardingFragment();
        Bundle args = new Bundle();
        args.putBoolean("has 6wp", hasSixWp);
        fragment.setArguments(args);
        return(fragment);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The hosting activity must be a QuestionnaireActivity, or this cast throws.
        QuestionnaireActivity activity = (QuestionnaireActivity) getActivity();
        View rootView = inflater.inflate(R.layout.fragment_6wp_onboarding,container,false);
        onboardingImage = rootView.findViewById(R.id.onboarding_6WP_image);
        onboardingText1 = rootView.findViewById(R.id.onboarding_6WP_text1);
        onboardingText2 = rootView.findViewById(R.id.onboarding_6WP_text2);
        actionButton = rootView.findViewById(R.id.onboarding_6WP_btn);
        secondaryActionText = rootView.findViewById(R.id.onboarding_6WP_btn2);
        // This listener is the default. In the branch without the plan, it is replaced below, so
        // it must be set before the branch.
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openIntroduction();
            }
        });

        if (hasSixWp){
            onboardingImage.setImageResource(R.drawable.greatjob);
            // The fixed English texts apply only to the form with the plan; the other form keeps
            // its layout texts.
            onboardingText1.setText("Awesome! Welcome to the start of your Digestive Journey!");
            onboardingText2.setText("Over the next weeks we’re going to help you find your foods.");
            actionButton.setText("Let's do this");
            secondaryActionText.setVisibility(View.GONE);
        } else {
            // This replaces the introduction listener set above, so the button opens the plan page
            // instead.
            actionButton.setOnClickListener(this::onPlanClicked);
            secondaryActionText.setOnClickListener(this::openMainActivity);
        }
        return rootView;
    }

    private void onPlanClicked(View view){
        openUrl("https://www.digestapp.example/6-week-plan");
    }

    private void openMainActivity(View v){
        Intent intent = new Intent(getActivity(), MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // The extra is copied only when true; otherwise it is left absent, and readers using a
        // false default see the same value.
        if (getActivity().getIntent().getBooleanExtra("just signed up", false)) {
            intent.putExtra("just signed up", true);
        }
        startActivity(intent);
    }

    public void openUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(intent);
    }

    public void openIntroduction(){
        // The flag is always passed here, as false when the host intent lacks it.
        startActivity(new Intent(getContext(), SixWPIntroductionActivity.class)
                .putExtra("just signed up", getActivity().getIntent().getBooleanExtra("just signed up", false)));
    }
}
