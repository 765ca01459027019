/*
 * Binds an expandable FAQ list in which each group row is a QuestionItem shown with its title and
 * an arrow icon, and each child row is a ChallengeKey whose key text is shown as the answer. Until
 * the first click, every bound group is forced to the down arrow. onItemClick then turns that
 * reset off, flips the clicked item's arrow, redraws and hands the click to the base adapter. From
 * then on, each item keeps the arrow its own clicks left it with.
 */
package app.data;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.prirovo.healthcare.R;

import java.util.List;

import app.adapter.ExpandableItemAdapter;
import app.challenges.ui.ChallengeCardHolder;
import app.challenges.ui.AnswerHolder;
import app.challenges.ui.ChallengeKey;
import app.challenges.ui.QuestionItem;
import app.model.ItemSource;

public class ChallengeFaqAdapter extends ExpandableItemAdapter<ChallengeCardHolder, AnswerHolder> {

    private android.content.Context context;
    /**
     * True only until the first onItemClick; while it is true, bindChallengeItem overwrites every
     * group's icon with the down arrow.
     */
    private boolean showDownArrows = true;
    LayoutInflater inflater;

    public ChallengeFaqAdapter(android.content.Context context, List<ItemSource> data) {
        super(context, data);
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public void onItemClick(int pos) {
        Object item = items.get(pos);
        // Cleared before the redraw, so the rebind triggered below shows the toggled arrow instead
        // of resetting it to down.
        showDownArrows = false;

        toggleArrow(item);

        notifyDataSetChanged();

        super.onItemClick(pos);
    }

    public void toggleArrow(Object item) {
        // The item must be a QuestionItem or the cast throws ClassCastException; any icon other
        // than the down arrow counts as up and becomes down.
        QuestionItem iteem = (QuestionItem) item;
        int resId = iteem.getIconRes();

        if (iteem.getIconRes() == R.drawable.ic_arrow_down) {
            iteem.setIconRes(R.drawable.ic_arrow_up);// set as the "▲" arrow
        } else {
            iteem.setIconRes(R.drawable.ic_arrow_down);// set as the "▼" arrow
        }
    }

    @Override
    public AnswerHolder createCardViewHolder( ViewGroup childViewGroup) {
        View view = inflater.inflate(R.layout.card_faqs, childViewGroup, false);
        return new AnswerHolder(view);
    }

    @Override
    public ChallengeCardHolder createListViewHolder( ViewGroup groupViewGroup) {
        View view = inflater.inflate(R.layout.fragment_challenge_list, groupViewGroup, false);

        return new ChallengeCardHolder(view);//GroupHolder
    }

    @Override
    public void bindCardViewHolder( AnswerHolder holder, int pos, Object modelObj) {
        // Child model objects must be ChallengeKey instances; only their key text is displayed.
        ChallengeKey question = (ChallengeKey) modelObj;

        holder.answerText.setText(question.getKey());
    }

    @Override
    public void bindChallengeItem(ChallengeCardHolder viewHolder, int groupPosition, Object groupItemObj) {

        QuestionItem item = (QuestionItem) groupItemObj;

        viewHolder.title.setText(item.getQuestionRes());

        if (showDownArrows) {
            item.setIconRes(R.drawable.ic_arrow_down);
        }

        viewHolder.arrowButton.setImageDrawable(context.getResources().getDrawable(item.getIconRes()));
        // setPadding takes raw pixels: 16 on the left, top and right, and 8 at the bottom.
        viewHolder.arrowButton.setPadding(16, 16, 16, 8);
    }
}
