package app.ui2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.prirovo.healthcare.R;

/**
 * MainActivity's home tab (bottom bar item 0): it holds the day cards, DailyCardsFragment, which
 * MainActivity reaches as dailyFragment to reload cards or drop a deleted meal.
 */
public class HomeFragment extends Fragment {

    public DailyCardsFragment dailyFragment;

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
        return view;
    }
}
