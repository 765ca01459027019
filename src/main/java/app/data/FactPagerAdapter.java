/*
 * Feeds a ViewPager with one card per Fact, showing the fact's text. When a fact's detail is
 * non-empty, a see-more label is shown, and tapping it fades the label out, fades the text out,
 * swaps in the detail and fades the text back in. Pages are built in instantiateItem and removed
 * in destroyItem, and the inflated page view itself is the key object that isViewFromObject
 * compares.
 */
package app.data;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import app.ui2.Fact;

import com.prirovo.healthcare.R;

import java.util.List;

public
class FactPagerAdapter
      extends PagerAdapter
{
    /**
     * Indexed directly by page position and sized by getCount, so every position the pager asks
     * for must exist in this list.
     */
    private List<Fact> facts;
    private Context    context;
    private LayoutInflater inflater;

    public
    FactPagerAdapter(List<Fact> facts, Context context)
    {
        this.facts = facts;
        this.context = context;
    }

    /**
     * The label fade and the text fade-out both run for 1500 ms at the same time. The detail text
     * is set only once the fade-out ends, then fades in over another 1500 ms, so a full swap takes
     * about 3000 ms.
     */
    private void fadeSwapText(TextView seeMore, TextView detail, int currentPosition, View v)
    {
        seeMore.animate()
               .alpha(0)
               .setDuration(1500)
               .start();
        Animation fadeOut = new AlphaAnimation(1, 0);
        // can be for example (1, 0) for fade out
        fadeOut.setDuration(1500);
        fadeOut.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public
            void onAnimationStart(Animation animation) {}

            @Override
            public
            void onAnimationRepeat(Animation animation) {}

            @Override
            public
            void onAnimationEnd(Animation animation)
            {
                // currentPosition was captured when the click listener was set, so the detail
                // comes from that card's Fact. Setting it inside onAnimationEnd means the text
                // changes only while the view is fully transparent.
                detail.setText(facts.get(currentPosition).getDetail());

                // can be for example (0, 1) for fade in
                Animation fadeIn = new AlphaAnimation(0, 1);
                fadeIn.setDuration(1500);
                detail.startAnimation(fadeIn);
            }
        });

        detail.startAnimation(fadeOut);
    }

    @Override
    public
    void destroyItem(ViewGroup container, int position, Object object)
    {
        container.removeView((View) object);
    }// Remove the page

    @Override
    public
    int getCount()
    {return facts.size();}// Count the pages

    @Override
    public
    Object instantiateItem(ViewGroup container, int position)
    {
        // A new inflater is taken from the stored context for every page.
        inflater = LayoutInflater.from(this.context);

        // attachToRoot is false because the page is added to the container explicitly below.
        View layout = inflater.inflate(R.layout.item_fact_card, container, false);// Inflate the layout to be used

        final TextView fact = (TextView) layout.findViewById(R.id.fact);
        final TextView seeMore = (TextView) layout.findViewById(R.id.fact_btn_see_more);
        fact.setText(facts.get(position).getText());
        // With an empty detail no click listener is set, and the label keeps whatever visibility
        // the layout gives it.
        if (!facts.get(position)
                  .getDetail()
                  .equals("")) {
            seeMore.setVisibility(View.VISIBLE);
            seeMore.setOnClickListener(v -> fadeSwapText(seeMore, fact, position, v));
        }

        container.addView(layout, 0);// Add the inflated layout into the viewpager
        return layout;// Lastly return the layout
    }

    @Override
    public
    boolean isViewFromObject(View view, Object object)
    {
        // Pages are matched by equality with the object returned from instantiateItem, which is
        // the layout view itself.
        return view.equals(object);// Check if the passed view is equal to the one we want to have
    }
}
