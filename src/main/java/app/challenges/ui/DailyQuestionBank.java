/*
 * Holds a fixed list of 19 daily question and answer pairs, each a QuestionItem built from the
 * matching DQ_n and DA_n string ids in order 1 to 19. getInstance creates the bank on its first
 * call and returns that same object afterwards, so all callers share one list and see any change
 * made to it through getQuestions.
 */
package app.challenges.ui;

import android.content.Context;

import com.prirovo.healthcare.R;

import java.util.ArrayList;
import java.util.List;

public class DailyQuestionBank {

    /**
     * Null until the first getInstance call; after that it keeps the one bank for as long as the
     * class is loaded.
     */
    static DailyQuestionBank instance;

    List<QuestionItem> questions;

    public DailyQuestionBank(Context context) {
        questions = new ArrayList<>();
        questions.add(new QuestionItem(R.string.DQ_1, R.string.DA_1));
        questions.add(new QuestionItem(R.string.DQ_2, R.string.DA_2));
        questions.add(new QuestionItem(R.string.DQ_3, R.string.DA_3));
        questions.add(new QuestionItem(R.string.DQ_4, R.string.DA_4));
        questions.add(new QuestionItem(R.string.DQ_5, R.string.DA_5));
        questions.add(new QuestionItem(R.string.DQ_6, R.string.DA_6));
        questions.add(new QuestionItem(R.string.DQ_7, R.string.DA_7));
        questions.add(new QuestionItem(R.string.DQ_8, R.string.DA_8));
        questions.add(new QuestionItem(R.string.DQ_9, R.string.DA_9));
        questions.add(new QuestionItem(R.string.DQ_10, R.string.DA_10));
        questions.add(new QuestionItem(R.string.DQ_11, R.string.DA_11));
        questions.add(new QuestionItem(R.string.DQ_12, R.string.DA_12));
        questions.add(new QuestionItem(R.string.DQ_13, R.string.DA_13));
        questions.add(new QuestionItem(R.string.DQ_14, R.string.DA_14));
        questions.add(new QuestionItem(R.string.DQ_15, R.string.DA_15));
        questions.add(new QuestionItem(R.string.DQ_16, R.string.DA_16));
        questions.add(new QuestionItem(R.string.DQ_17, R.string.DA_17));
        questions.add(new QuestionItem(R.string.DQ_18, R.string.DA_18));
        questions.add(new QuestionItem(R.string.DQ_19, R.string.DA_19));
    }

    /**
     * Only the first call builds the bank; later calls return it unchanged, whatever context they
     * pass.
     */
    public static DailyQuestionBank getInstance(Context context) {
        if(instance == null) {
            instance = new DailyQuestionBank(context);
        }
        return instance;
    }

    public List<QuestionItem> getQuestions() {
        // Returns the stored list itself rather than a copy, so adding, removing or reordering
        // items changes the shared bank.
        return questions;
    }
}
