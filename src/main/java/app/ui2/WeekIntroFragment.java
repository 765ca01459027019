/*
 * Shows one of six introduction screens, chosen by the "section_number" argument used directly as
 * a 0-based index. Before choosing, it fills in the user's alias and a readable list of chosen
 * meals from the default SharedPreferences. It also keeps the three CircleView arcs in fields so
 * that startArcAnimations can play them later. That method acts only for section 4 and must be
 * called after onCreateView has assigned the arcs.
 */
package app.ui2;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.prirovo.healthcare.CircleView;
import com.prirovo.healthcare.R;

//TODO: It might be a good idea to rename this to "DiscoveryPhaseWelcomeFragment"
public class WeekIntroFragment extends Fragment {

    private CircleView breathArc;
    private CircleView mealArc;
    private CircleView symptomArc;
    public static WeekIntroFragment newInstance(int sectionNumber) {
        WeekIntroFragment fragment = new WeekIntroFragment();
        Bundle args = new Bundle();
        args.putInt("section_number", sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Each arc animation gets 360 and a 1000 ms duration. The meal and symptom arcs start 1000 and
     * 2000 ms after the breath arc, so each begins as the one before it ends.
     */
    public void startArcAnimations(int section){
        //do the breath log here
        CircleArcAnimation breathArcAnimation = new CircleArcAnimation(breathArc, 360);
        breathArcAnimation.setDuration(1000);

        //After the 1st arc animates, then do the next one
        CircleArcAnimation mealArcAnimation = new CircleArcAnimation(mealArc, 360);
        mealArcAnimation.setDuration(1000);

        CircleArcAnimation symptomArcAnimation = new CircleArcAnimation(symptomArc, 360);
        symptomArcAnimation.setDuration(1000);


        // Other section values build the animations but start none.
        if(section == 4){
            breathArc.setVisibility(View.VISIBLE);
            breathArc.startAnimation(breathArcAnimation);

            // A Handler created with no arguments posts to the calling thread's Looper, so this
            // must run on a thread that has one, such as the main thread.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    mealArc.setVisibility(View.VISIBLE);
                    mealArc.startAnimation(mealArcAnimation);
                }
            }, 1000);


            new Handler().postDelayed(new Runnable() {
                public void run() {
                    symptomArc.setVisibility(View.VISIBLE);
                    symptomArc.startAnimation(symptomArcAnimation);
                }
            }, 2000);


        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_week1day1_intro, container, false);
        LinearLayout screen1 = (LinearLayout) rootView.findViewById(R.id.wk1d1_introduction_screen_1);
        LinearLayout screen2 = (LinearLayout) rootView.findViewById(R.id.wk1d1_introduction_screen_2);
        LinearLayout screen3 = (LinearLayout) rootView.findViewById(R.id.wk1d1_introduction_screen_3);
        LinearLayout screen4 = (LinearLayout) rootView.findViewById(R.id.wk1d1_introduction_screen_4);
        LinearLayout screen5 = (LinearLayout) rootView.findViewById(R.id.wk1d1_introduction_screen_5);
        LinearLayout screen6 = (LinearLayout) rootView.findViewById(R.id.wk1d1_introduction_screen_6);

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());

        // Falls back to the text "not set" when no alias is stored, and that text then appears in
        // the greeting.
        String username = sharedPrefs.getString("alias", "not set");

        TextView screen1Intro = (TextView) rootView.findViewById(R.id.screen1_intro);
        screen1Intro.setText(getResources().getString(R.string.wk1d1_intro_screen1_txt1, username));

        // The stored value may carry square brackets, as from a List's toString; the default has
        // none.
        String meals = sharedPrefs.getString("Meals user has chosen", "Breakfast, Lunch, Dinner, Snacks");
        TextView meal_choice_txt = (TextView) rootView.findViewById(R.id.meal_choice_txt);

        // Brackets become spaces rather than being removed, so "[Breakfast, Lunch]" becomes "
        // Breakfast, Lunch " with a leading and a trailing space.
        String formatted_meal_choices = meals
                .replace("[", " ").replace("]", " ");

        // For example, " Breakfast, Lunch, Dinner " reversed is " rennid ,hcnuL ,tsafkaerB ", and
        // replacing its first comma with "dna " gives " rennid dna hcnuL ,tsafkaerB ". With one
        // meal there is no comma, and nothing is replaced.
        formatted_meal_choices = new StringBuffer(formatted_meal_choices).reverse()
                .toString().replaceFirst(",", "dna "); //reverse so that the last comma is the one replaced with " and"
        // Reversing again gives " Breakfast, Lunch and Dinner ", which is lowercased to "
        // breakfast, lunch and dinner ". The default value yields "breakfast, lunch, dinner and
        // snacks".
        formatted_meal_choices = new StringBuffer(formatted_meal_choices).reverse()
                .toString().toLowerCase(); //reverse.reverse restores format
        meal_choice_txt.setText(getResources().getString(R.string.wk1d1_intro_screen3_point1_2, formatted_meal_choices));



        // Unlike BreathLogFragment, nothing is subtracted, so section 0 shows the first screen.
        // Values outside 0 to 5 leave every screen as the layout file sets it.
        int section = getArguments().getInt("section_number");
        Log.d("FM", "♠ Section " + section);

        // Stored as fields because startArcAnimations reads them after this method returns.
        breathArc = rootView.findViewById(R.id.breath_arc);
        mealArc = rootView.findViewById(R.id.meal_arc);
        symptomArc = rootView.findViewById(R.id.symptom_arc);

        if (section == 0) {
            screen1.setVisibility(View.VISIBLE);
            screen2.setVisibility(View.GONE);
            screen3.setVisibility(View.GONE);
            screen4.setVisibility(View.GONE);
            screen5.setVisibility(View.GONE);
            screen6.setVisibility(View.GONE);
        } else if (section == 1) {
            screen1.setVisibility(View.GONE);
            screen2.setVisibility(View.VISIBLE);
            screen3.setVisibility(View.GONE);
            screen4.setVisibility(View.GONE);
            screen5.setVisibility(View.GONE);
            screen6.setVisibility(View.GONE);
        } else if (section == 2) {
            screen1.setVisibility(View.GONE);
            screen2.setVisibility(View.GONE);
            screen3.setVisibility(View.VISIBLE);
            screen4.setVisibility(View.GONE);
            screen5.setVisibility(View.GONE);
            screen6.setVisibility(View.GONE);
        } else if (section == 3) {
            screen1.setVisibility(View.GONE);
            screen2.setVisibility(View.GONE);
            screen3.setVisibility(View.GONE);
            screen4.setVisibility(View.VISIBLE);
            screen5.setVisibility(View.GONE);
            screen6.setVisibility(View.GONE);
        } else if (section == 4) {
            screen1.setVisibility(View.GONE);
            screen2.setVisibility(View.GONE);
            screen3.setVisibility(View.GONE);
            screen4.setVisibility(View.GONE);
            screen5.setVisibility(View.VISIBLE);
            screen6.setVisibility(View.GONE);
        } else if (section == 5) {
            screen1.setVisibility(View.GONE);
            screen2.setVisibility(View.GONE);
            screen3.setVisibility(View.GONE);
            screen4.setVisibility(View.GONE);
            screen5.setVisibility(View.GONE);
            screen6.setVisibility(View.VISIBLE);
        }
        return rootView;
    }
}
