/*
 * Pages horizontally through a list of recipes, one RecipeDetailFragment per page, starting at a
 * chosen index. newInstance copies the list into an ArrayList argument together with the start
 * position. onCreate reads both back and falls back to an empty list and position 0. onCreateView
 * attaches a FragmentStateAdapter tied to the view's lifecycle, and the adapter reads the shared
 * recipes list both for its count and for each page.
 */
package app.ui2;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.prirovo.healthcare.DataTypes.RecipeBundle;
import com.prirovo.healthcare.R;

import java.util.ArrayList;
import java.util.List;

public class RecipePagerFragment extends Fragment {

    private List<RecipeBundle> recipes;

    private int startPosition;
    private ViewPager2 pager;

    public static Fragment newInstance(List<RecipeBundle> recipes, int focus) {
        Fragment fragment = new RecipePagerFragment();
        Bundle args = new Bundle();
        args.putInt("starting_position", focus);
        // putParcelableArrayList needs an ArrayList, so any List is copied into one.
        args.putParcelableArrayList("recipe_list", new ArrayList<>(recipes));
        fragment.setArguments(args);
        return fragment;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() == null) {
            recipes = new ArrayList<>();
            startPosition = 0;
        } else {
            recipes = getArguments().getParcelableArrayList("recipe_list");
            startPosition = getArguments().getInt("starting_position");
            if (recipes == null) recipes = new ArrayList<>();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_recipe_detail_container, container, false);
        pager = rootView.findViewById(R.id.recipe_detail_viewpager);

        // The child fragment manager and view lifecycle make the pages live and die with this
        // fragment's view rather than with the activity.
        RecipePagerAdapter adapter = new RecipePagerAdapter(getChildFragmentManager(),getViewLifecycleOwner().getLifecycle());
        pager.setAdapter(adapter);
        // Keeps up to four pages on each side of the current one created.
        pager.setOffscreenPageLimit(4);
        // false jumps straight to the start page without a scroll animation.
        pager.setCurrentItem(startPosition, false);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The adapter is detached when the view is destroyed, so the pager no longer holds its
        // page fragments.
        pager.setAdapter(null);
        pager = null;
    }

    private class RecipePagerAdapter extends FragmentStateAdapter {
        public RecipePagerAdapter(FragmentManager fragmentManager, Lifecycle lifecycle) {
            super(fragmentManager, lifecycle);
        }

        @Override
        public int getItemCount() {
            return recipes.size();
        }

        @Override
        public Fragment createFragment(int position) {
            return RecipeDetailFragment.newInstance(recipes.get(position));
        }
    }
}
