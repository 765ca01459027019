/*
 * Hosts the scrolling list of daily digestive cards inside MainActivity, which it casts
 * getActivity() to and relies on for the card filter, user id, progress day and digestive tip
 * state. onCreateView tints the background for one walkthrough step and shows a clear-filter bar
 * while the filter is active. It also builds a DigestiveAssistantAdapter that pages in more cards
 * on scroll, and jumps the list to a position derived from the days since the stored meal log
 * time. setMealTime, reloadCards and setLoading do nothing until onCreateView has created what
 * they touch.
 */
package app.ui2;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.data.DigestiveAssistantAdapter;

import com.prirovo.healthcare.AppUtils;
import com.prirovo.healthcare.MainActivity;
import com.prirovo.healthcare.R;

import java.util.Calendar;

/**
 * A simple {@link Fragment} subclass.
 */
public class DailyCardsFragment extends Fragment {
    private MainActivity activity;
    private DigestiveAssistantAdapter adapter;
    private RecyclerView recyclerView;
    private View noResultView, loadingView;
    private LoadMoreListener scrollListener;

    /**
     * Clearing goes through the activity, which resets its shared filter and then refreshes the
     * current fragment.
     */
    private void onClearFilterClicked(View view) {
        activity.cardFilter.resetFilter();
        activity.refreshCurrentFragment();
    }

    /**
     * Hands the time to the adapter as the logged time of a meal log to delete. Does nothing before the
     * view exists.
     */
    public void setMealTime(long time) {
        if (adapter != null) {
            adapter.deleteMealLogByTime(time);
        }
    }

    /**
     * Returns -1 when no step was stored. The mask check in onCreateView defaults to 0 instead,
     * and neither default equals 22.
     */
    public int getWalkthroughSteps() {
        SharedPreferences defaultSharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(getContext());
        int walkthroughSteps = defaultSharedPreferences.getInt("6wp walkthrough steps", -1);
        return walkthroughSteps;
    }

    public void reloadCards() {
        if (adapter != null) {
            adapter.refreshDigestiveCards();
        }
    }

    /**
     * loadingView and noResultView are assigned together, so checking one is enough. While
     * loading, the empty indicator is hidden; afterwards it shows only when the adapter has no
     * items, and is left as it was if there is no adapter.
     */
    public void setLoading(boolean loading) {
        if (loadingView == null) {
            return;
        }

        loadingView.setVisibility(loading ? View.VISIBLE : View.GONE);

        if (loading) {
            noResultView.setVisibility(View.GONE);
        } else if (adapter != null) {
            noResultView.setVisibility(adapter.getItemCount() != 0 ? View.GONE : View.VISIBLE);
        }
    }

    public DailyCardsFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        activity = (MainActivity) getActivity();
        View rootView = inflater.inflate(R.layout.fragment_daily_cards, container, false);
        SharedPreferences defaultSharedPreferences = PreferenceManager
                .getDefaultSharedPreferences(getContext());
        // Defaults to -1 when no progress day was saved.
        int userProgressingDay = defaultSharedPreferences.getInt("User progress", -1);

        // set background color for baseline
        if (userProgressingDay == 7) {
            // Walkthrough step 22 on progress day 7 dims the background to black at alpha 204 of
            // 255, which is 80% opaque.
            int walkthroughSteps = defaultSharedPreferences.getInt("6wp walkthrough steps", 0);
            if (walkthroughSteps == 22 //show mask
            ) {
                rootView.setBackgroundColor(getResources().getColor(R.color.black));
                rootView.getBackground().setAlpha(204);
            } else {
                rootView.setBackgroundColor(getResources().getColor(R.color.white));
            }
        } else {
            rootView.setBackgroundColor(getResources().getColor(R.color.white));
        }

        LinearLayout clearFilterContainer =
                (LinearLayout) rootView.findViewById(R.id.filter_indicator_container);

        // Relies on the activity's cardFilter being set before this view is created.
        if (activity.cardFilter.isActive()) {
            TextView tvFilterIndicator = (TextView) rootView
                    .findViewById(R.id.tv_filter_indicator);
            tvFilterIndicator.setText(activity.cardFilter.getActiveFilterString());
            clearFilterContainer.setVisibility(View.VISIBLE);
        } else {
            clearFilterContainer.setVisibility(View.GONE);
        }

        View hitboxClearFilter = rootView.findViewById(R.id.hitbox_clear_filter);
        hitboxClearFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClearFilterClicked(view);
            }
        });

        noResultView = rootView.findViewById(R.id.no_result_indicator);
        loadingView = rootView.findViewById(R.id.daily_card_loading_indicator);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.rv_daily_cards);
        adapter = new DigestiveAssistantAdapter(activity, activity.getUserId(),
                activity.isChallengeActive());
        recyclerView.setAdapter(adapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(layoutManager);
        // Loads another page whenever the listener signals the end is near, unless the adapter
        // reports nothing remains.
        scrollListener = new LoadMoreListener(layoutManager) {

            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                if (!adapter.hasReachedEnd()) {
                    adapter.loadMoreCards();
                }
            }
        };
        recyclerView.addOnScrollListener(scrollListener);

        // Whole days since the stored meal log time: a log 50 hours ago gives 180,000,000 /
        // 86,400,000 = 2. A stored time in the future leaves days at -1.
        long currentTime = AppUtils.calendarToMillis(Calendar.getInstance());
        long prefMealLogTime = defaultSharedPreferences.getLong("time of meal log", 0L);
        long diff = currentTime - prefMealLogTime;
        int days = -1;
        if (diff >= 0) {
            days = (int) (diff / (24L * 60L * 60L * 1000L));
        }

        // During step 22 on day 7, scrolls to days + 1, or to days + 2 when the assistant flag is
        // set or a next tip exists; with days = 2 that is 3 or 4.
        if (getWalkthroughSteps() == 22 //show 6wp walkthrough screen
                && activity.getUserProgress() == 7
                ) {
            if (!defaultSharedPreferences.getBoolean("Digestive assistant is active or not", false) && activity.getNextDigestiveTipId() == -1) {
                recyclerView.scrollToPosition(days + 1);
            } else {
                recyclerView.scrollToPosition(days + 2);
            }
        }

        // 6wp walkthrough
        if (defaultSharedPreferences.getInt("6wp walkthrough steps", -1) == 4
            && activity.getUserProgress() == 6
        ) {
            // At step 4 on day 6, the list jumps to the top only under the same flag-or-tip
            // condition; otherwise the scroll position is left alone.
            if (defaultSharedPreferences.getBoolean("Digestive assistant is active or not", false)
                    || activity.getNextDigestiveTipId() != -1) {
                recyclerView.scrollToPosition(0);
            }
        }
        return rootView;
    }
}
