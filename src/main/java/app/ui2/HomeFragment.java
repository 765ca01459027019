package app.ui2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.prirovo.healthcare.R;

/**
 * MainActivity's home tab (bottom bar item 0): it holds the day cards, DailyCardsFragment, which
 * MainActivity reaches as dailyFragment to reload cards or drop a deleted meal. Its trends button
 * switches between the cards and the weekly trends, TrendsFragment.
 */
public class HomeFragment extends Fragment {

    public DailyCardsFragment dailyFragment;
    public TrendsFragment trendsFragment;
    /** The digestive assistant's trend cards point their tip at this button. */
    public TextView trendsButton;
    private boolean trendsPending;

    public HomeFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        Fragment existing = getChildFragmentManager().findFragmentByTag("DailyCardsFragment");
        if (existing instanceof DailyCardsFragment) {
            dailyFragment = (DailyCardsFragment) existing;
        } else {
            dailyFragment = new DailyCardsFragment();
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.home_cards_frame, dailyFragment, "DailyCardsFragment")
                    .commit();
        }
        Fragment trends = getChildFragmentManager().findFragmentByTag("TrendsFragment");
        if (trends instanceof TrendsFragment) {
            trendsFragment = (TrendsFragment) trends;
        }
        trendsButton = view.findViewById(R.id.home_trends_button);
        trendsButton.setOnClickListener(v -> toggleTrends());
        if (trendsFragment != null && !trendsFragment.isHidden()) {
            trendsButton.setText(R.string.home_daily_button);
        }
        if (trendsPending) {
            trendsPending = false;
            // once the cards are in place
            view.post(this::showTrends);
        }
        return view;
    }

    /** Shows the weekly trends in place of the cards (MainActivity.showTrendsTab). */
    public void showTrends() {
        if (trendsButton == null) {
            trendsPending = true;
        } else if (trendsFragment == null || !trendsFragment.isAdded() || trendsFragment.isHidden()) {
            toggleTrends();
        }
    }

    private void toggleTrends() {
        boolean showTrends = trendsFragment == null || trendsFragment.isHidden() || !trendsFragment.isAdded();
        if (trendsFragment == null || !trendsFragment.isAdded()) {
            trendsFragment = new TrendsFragment();
            getChildFragmentManager().beginTransaction().hide(dailyFragment)
                    .add(R.id.home_cards_frame, trendsFragment, "TrendsFragment").commitNow();
        } else if (showTrends) {
            getChildFragmentManager().beginTransaction().hide(dailyFragment).show(trendsFragment).commitNow();
        } else {
            getChildFragmentManager().beginTransaction().hide(trendsFragment).show(dailyFragment).commitNow();
        }
        // TrendsFragment loads its charts when it is told it is visible.
        trendsFragment.setUserVisibleHint(showTrends);
        trendsButton.setText(showTrends ? R.string.home_daily_button : R.string.home_trends_button);
    }

    /** Reloads the trends after a trend card was dismissed, when they are showing. */
    public void refreshTrends() {
        if (trendsFragment != null && trendsFragment.isAdded() && !trendsFragment.isHidden()) {
            getChildFragmentManager().beginTransaction().detach(trendsFragment).attach(trendsFragment).commitNow();
            trendsFragment.setUserVisibleHint(true);
        }
    }
}
