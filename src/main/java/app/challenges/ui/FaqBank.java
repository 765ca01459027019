/*
 * Holds 14 FAQ question and answer pairs, built in order from the matching Q_n and A_n string ids
 * into QuestionItems. getInstance builds one shared bank on its first call and returns it on every
 * later call.
 */
package app.challenges.ui;

import android.content.Context;

import com.prirovo.healthcare.R;

import java.util.ArrayList;
import java.util.List;

public class FaqBank {

    /**
     * Stays null until getInstance first runs, then holds the single shared bank.
     */
    static FaqBank instance;

    List<QuestionItem> questions;

    public FaqBank(Context context) {
        questions = new ArrayList<>();
        questions.add(new QuestionItem(R.string.Q_1, R.string.A_1));
        questions.add(new QuestionItem(R.string.Q_2, R.string.A_2));
        questions.add(new QuestionItem(R.string.Q_3, R.string.A_3));
        questions.add(new QuestionItem(R.string.Q_4, R.string.A_4));
        questions.add(new QuestionItem(R.string.Q_5, R.string.A_5));
        questions.add(new QuestionItem(R.string.Q_6, R.string.A_6));
        questions.add(new QuestionItem(R.string.Q_7, R.string.A_7));
        questions.add(new QuestionItem(R.string.Q_8, R.string.A_8));
        questions.add(new QuestionItem(R.string.Q_9, R.string.A_9));
        questions.add(new QuestionItem(R.string.Q_10, R.string.A_10));
        questions.add(new QuestionItem(R.string.Q_11, R.string.A_11));
        questions.add(new QuestionItem(R.string.Q_12, R.string.A_12));
        questions.add(new QuestionItem(R.string.Q_13, R.string.A_13));
        questions.add(new QuestionItem(R.string.Q_14, R.string.A_14));

    }

    public static FaqBank getInstance(Context context) {
        if(instance == null) {
            instance = new FaqBank(context);
        }
        return instance;
    }

    public List<QuestionItem> getQuestions() {
        // Returns the stored list, not a copy, so an edit by one caller is seen by every other
        // caller.
        return questions;
    }
}
