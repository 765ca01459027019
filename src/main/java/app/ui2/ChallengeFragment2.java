/*
 * Shows challenge food groups as expandable cards in a RecyclerView. loadCards takes the items
 * from FoodItemProvider and gives each one a single child FoodItem, built from the body text and
 * icon that getFoodInfo maps to that item's type. onCreateView passes those cards, together with
 * the user's scheduled challenges from ScheduledChallengeStore, to a ChallengeAdapter.
 * onSaveInstanceState reaches that adapter through the stored recyclerView so the adapter can
 * write its own state into the outgoing Bundle.
 */
package app.ui2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.challenges.ui.ChallengeCardHolder;
import app.challenges.ui.ChallengeViewHolder;
import app.challenges.ui.ExpandableItem;
import app.challenges.ui.FoodItem;
import app.challenges.ui.FoodItemProvider;
import app.data.ChallengeAdapter;
import app.data.ScheduledChallengeStore;
import app.model.ItemSource;

import app.adapter.ExpandableItemAdapter;

import com.prirovo.healthcare.AppUtils;
import com.prirovo.healthcare.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 */
public class ChallengeFragment2 extends Fragment {
    /**
     * Kept so onSaveInstanceState can reach the adapter; it stays null until onCreateView runs.
     */
    private RecyclerView recyclerView;

    /**
     * Replaces each item's children with a fresh one-element list, so repeated calls never stack
     * duplicate children. A type with no mapping still gets a child, with icon 0 and the custom
     * body text.
     */
    private List<ItemSource> loadCards() {
        List<ExpandableItem> items = FoodItemProvider.createInstance(requireContext()).getItems();
        List<ItemSource> itemSources = new ArrayList<>();

        for (ExpandableItem item : items) {
            List<Object> itemObjects = new ArrayList<>();
            int type = item.getType();

            FoodInfo info = this.getFoodInfo(item.getType());
            // getString resolves the resource id immediately, so the fragment must be attached
            // when loadCards runs, as requireContext above already demands.
            String bodyText = getString(info.bodyText);
            itemObjects.add(new FoodItem(bodyText,type, info.icon));

            item.setChildren(itemObjects);
            itemSources.add(item);
        }

        return itemSources;
    }

    // type ids: -9 lactose, -10 fructose, -7 inulin, -8 sorbitol, -6 custom, -11/-12 lactulose (alternate version only)
    private FoodInfo getFoodInfo(int type) {
        // Both branches map -6 through -10 identically; the alternate version only adds -11 and
        // -12, which get the lactulose text, icon 0 and threshold 0. Any unmatched type gets icon
        // 0, the custom body text and threshold 0.
        FoodInfo foodInfo = new FoodInfo();
        int bodyTextId;
        int iconId;
        int threshold;
        // Read on every call, so the mapping follows whatever AppUtils.isAlternateVersion reports
        // at that moment.
        boolean isAlt = AppUtils.isAlternateVersion();

        if (isAlt) {
            switch (type) {
                case -9: {
                    iconId = R.drawable.ic_lactose_foods;
                    bodyTextId = R.string.lactose_body_text;
                    threshold = 25;
                    break;
                }
                case -10: {
                    iconId = R.drawable.ic_fructose_foods;
                    bodyTextId = R.string.fructose_body_text;
                    threshold = 25;
                    break;
                }
                case -7: {
                    iconId = R.drawable.ic_inulin_foods;
                    bodyTextId = R.string.inulin_body_text;
                    threshold = 10;
                    break;
                }
                case -8: {
                    iconId = R.drawable.ic_sorbitol_foods;
                    bodyTextId = R.string.sorbitol_body_text;
                    threshold = 10;
                    break;
                }
                case -6: {
                    iconId = R.drawable.ic_custom_foods;
                    bodyTextId = R.string.custom_body_test;
                    threshold = 10;
                    break;
                }
                // -12 has no body and falls through to the -11 case, sharing its values.
                case -12:
                case -11: {
                    iconId = 0;
                    bodyTextId = R.string.lactulose_body_text;
                    threshold = 0;
                    break;
                }
                default:
                    iconId = 0;
                    bodyTextId = R.string.custom_body_test;
                    threshold = 0;
            }
        } else {
            switch (type) {
                case -9: {
                    iconId = R.drawable.ic_lactose_foods;
                    bodyTextId = R.string.lactose_body_text;
                    threshold = 25;
                    break;
                }
                case -10: {
                    iconId = R.drawable.ic_fructose_foods;
                    bodyTextId = R.string.fructose_body_text;
                    threshold = 25;
                    break;
                }
                case -7: {
                    iconId = R.drawable.ic_inulin_foods;
                    bodyTextId = R.string.inulin_body_text;
                    threshold = 10;
                    break;
                }
                case -8: {
                    iconId = R.drawable.ic_sorbitol_foods;
                    bodyTextId = R.string.sorbitol_body_text;
                    threshold = 10;
                    break;
                }
                case -6: {
                    iconId = R.drawable.ic_custom_foods;
                    bodyTextId = R.string.custom_body_test;
                    threshold = 10;
                    break;
                }
                default:
                    iconId = 0;
                    bodyTextId = R.string.custom_body_test;
                    threshold = 0;
            }
        }

        foodInfo.setThreshold(threshold);
        foodInfo.setBodyText(bodyTextId);
        foodInfo.setIcon(iconId);

        return foodInfo;
    }

    public ChallengeFragment2() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_challenge, container, false);
        // The user id comes from AppUtils rather than from the host activity.
        int userId = AppUtils.getUserId(requireContext());

        recyclerView = (RecyclerView) rootView.findViewById(R.id.rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(requireContext()));
        ExpandableItemAdapter<ChallengeCardHolder, ChallengeViewHolder> adapter;

        if (getActivity() != null) {
            ScheduledChallengeStore challengeStore = new ScheduledChallengeStore(requireContext(), userId);
            adapter = new ChallengeAdapter(requireContext(), this.loadCards(), challengeStore.getChallenges(userId));
            // The adapter is initialized and made expandable before it is attached, so the list's
            // first layout sees the prepared adapter.
            adapter.initialize();
            adapter.setExpandable(true);
            recyclerView.setAdapter(adapter);
        }

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Nothing extra is saved if the view was never created or no adapter was set. The cast
        // assumes the adapter is a ChallengeAdapter, the only type this class sets.
        if (recyclerView != null) {
            ExpandableItemAdapter<ChallengeCardHolder, ChallengeViewHolder> adapter =
                    (ChallengeAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.saveState(outState);
            }
        }
    }

    /**
     * Value holder returned by getFoodInfo; loadCards reads its icon and bodyText resource ids
     * directly.
     */
    public class FoodInfo {
        int icon;
        int bodyText;

        public void setIcon(int icon) {
            this.icon = icon;
        }

        public void setBodyText(int bodyText) {
            this.bodyText = bodyText;
        }

        public void setThreshold(int threshold) {
        }
    }
}
