/*
 * Renders a single card in a RecyclerView that either asks about symptoms, asks a yes/no digestion
 * question for one food component, or shows a fact text. bindCard chooses the layout from
 * showSymptomQuestion and cardType, shows or hides each section, and wires each button to a
 * handler. Every handler records something (an Answer or SymptomLogEntry rows), sets the
 * "challenge assistant dismiss" preference to false and calls showSugarChart with the stored
 * session. Logging goes through AnswerRepository or SymptomDao, built from host, which must be a
 * HostActivity; context must be a BreathActivity for bindCard.
 */
package app.data;

import android.app.Application;
import app.chart.IntercomClient;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.prirovo.healthcare.BreathActivity;
import com.prirovo.healthcare.DataTypes.Answer;
import com.prirovo.healthcare.DataTypes.SymptomLogEntry;
import com.prirovo.healthcare.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import app.ui2.HostActivity;
import app.ui2.SugarChartFragment;

public class ChallengeAssistantAdapter extends RecyclerView.Adapter<ChallengeAssistantAdapter.CardViewHolder> {

    // Maps each symptom checkbox id to the value logged for that symptom
    final LinkedHashMap<Integer, Long> symptomTimestamps = new LinkedHashMap<Integer, Long>() {{
        // Insertion order matters: onSubmitSymptoms builds symptomBoxes in this key order, and
        // logSymptoms looks up each checked id here to get its value.
        put(R.id.cb_da_symptom_abdominal_pain, 946684800001L);
        put(R.id.cb_da_symptom_bloated,        946684800000L);
        put(R.id.cb_da_symptom_diarrhea,       946684800002L);
        put(R.id.cb_da_symptom_constipation,   946684800003L);
    }};

    private AppCompatActivity host;
    private int userId;
    private String componentName;
    private Context context;
    /**
     * Set only by setComponentType; it stays 0 until a recognised component name is bound, and
     * logAnswer sends whatever value it holds.
     */
    private int componentType;
    /**
     * When true the symptom checklist is shown whatever cardType holds.
     */
    private boolean showSymptomQuestion;
    /**
     * Passed to bindCard as dismissCounter: 3 selects the yes/no question, other values select a
     * fact text.
     */
    private int cardType;
    /**
     * Handed back to showSugarChart after every user action on the card.
     */
    private SugarChartFragment session;

    /**
     * Caches the card's views once per inflated item; symptomBoxes is not filled here.
     */
    public class CardViewHolder extends RecyclerView.ViewHolder {
        public CardView card;
        public ImageView icon;
        public ImageView dismissButton;
        public TextView title;
        public Button submitButton;
        public LinearLayout container;
        public LinearLayout digestionAnswer;
        public LinearLayout symptomLog;
        public Button logSymptomButton;
        public Button answerNoButton;
        public Button answerYesButton;
        public RelativeLayout symptomBoxLayout;
        public TextView mainText;
        public TextView noSymptomText;
        /**
         * Stays null until onSubmitSymptoms fills it from symptomTimestamps.
         */
        public CheckBox[] symptomBoxes;

        public CardViewHolder(View itemView) {
            super(itemView);
            card = itemView.findViewById(R.id.da_challenge_card);
            icon = itemView.findViewById(R.id.da_challenge_icon);
            dismissButton = itemView.findViewById(R.id.da_challenge_dismiss_button);
            title = itemView.findViewById(R.id.da_challenge_title);
            submitButton = itemView.findViewById(R.id.da_challenge_submit_button);
            container = itemView.findViewById(R.id.da_challenge_container);
            digestionAnswer = itemView.findViewById(R.id.ll_digestion_answer);
            symptomLog = itemView.findViewById(R.id.ll_symptom_log);
            symptomBoxLayout = itemView.findViewById(R.id.rl_symptom_boxes);
            answerNoButton = itemView.findViewById(R.id.ca_answer_no);
            answerYesButton = itemView.findViewById(R.id.ca_answer_yes);
            logSymptomButton = itemView.findViewById(R.id.btn_log_symptom);
            mainText = itemView.findViewById(R.id.da_challenge_main_text);
            noSymptomText = itemView.findViewById(R.id.tv_no_symptom);
        }

    }


    /**
     * Only stores its arguments; componentType is derived later, when bindCard builds the question
     * card.
     */
    public ChallengeAssistantAdapter(Context context, String componentName, int cardType,
                                     SugarChartFragment session, int userId, AppCompatActivity host,
                                     boolean showSymptomQuestion) {
        this.context = context;
        this.componentName = componentName;
        this.cardType = cardType;
        this.session = session;
        this.userId = userId;
        this.host = host;
        this.showSymptomQuestion = showSymptomQuestion;
    }

    /**
     * Matches against localized resource strings, so the name must be the exact localized text;
     * for example the fructose name gives 7. A name matching none leaves componentType unchanged.
     */
    private void setComponentType(String name) {
        if (name.equals(context.getString(R.string.food_search_component_lactose))) {
            componentType = 6;
        } else if (name.equals(context.getString(R.string.food_search_component_fructose))) {
            componentType = 7;
        } else if (name.equals(context.getString(R.string.food_search_component_sorbitol))) {
            componentType = 9;
        } else if (name.equals(context.getString(R.string.food_search_component_inulin))) {
            componentType = 8;
        }
    }

    /**
     * Stores one Answer whose value is "true" or "false", stamped with the current time, then asks
     * the repository to upload what is pending. The cast throws ClassCastException unless host is
     * a HostActivity.
     */
    private void logAnswer(boolean answer) {
        long timestamp = System.currentTimeMillis();
        AnswerRepository repository = new AnswerRepository((HostActivity) host);
        Answer answerEntry = new Answer(componentType, userId, timestamp, String.valueOf(answer));
        repository.saveAnswer(answerEntry,false);
        repository.uploadPendingAnswers();
    }

    /**
     * Configures the holder in place and returns it. The cast throws ClassCastException unless
     * context is a BreathActivity. Each branch sets every section's visibility, so a holder reused
     * from another layout is fully reset.
     */
    private CardViewHolder bindCard(int dismissCounter, CardViewHolder holder, String name) {
        holder.card.setVisibility(View.VISIBLE);
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        BreathActivity ctxt = (BreathActivity)context;

        // Dismissing only clears the preference and refreshes; nothing is logged.
        holder.dismissButton.setOnClickListener(dismissClicked -> onDismissClicked(sharedPrefs,ctxt,dismissClicked));
        // populate symptom box
        if (showSymptomQuestion) {
            holder.digestionAnswer.setVisibility(View.GONE);
            holder.symptomLog.setVisibility(View.VISIBLE);
            holder.container.setVisibility(View.GONE);
            holder.symptomBoxLayout.setVisibility(View.VISIBLE);
            holder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_da_symptoms));
            holder.submitButton.setVisibility(View.GONE);
            holder.title.setText(context.getString(R.string.challenge_assistant_do_you_have_symptoms));
            holder.mainText.setVisibility(View.GONE);
            // Built here but attached to the checkboxes only inside onSubmitSymptoms.
            CompoundButton.OnCheckedChangeListener checkBoxListener = (checkBox, b) ->
                onSymptomBoxChecked(holder, ctxt, checkBox, b);

            // on click "No symptoms" text, submit no symptoms entry and refresh screen
            holder.noSymptomText.setOnClickListener(noSymptomClicked -> onNoSymptomsClicked(sharedPrefs, ctxt, noSymptomClicked));
            // submit symptoms button
            holder.logSymptomButton.setOnClickListener(logSymptomClicked ->
                onSubmitSymptoms(holder,checkBoxListener,sharedPrefs, ctxt, logSymptomClicked));
        } else {
            // Counter 3 is the question card; getCardText has no case for 3, so the two branches
            // never compete.
            if (dismissCounter == 3) {
                // setup the correct component type for sending query
                setComponentType(name);

                // set every section's visibility explicitly
                holder.digestionAnswer.setVisibility(View.VISIBLE);
                holder.symptomLog.setVisibility(View.GONE);
                holder.container.setVisibility(View.VISIBLE);
                holder.symptomBoxLayout.setVisibility(View.GONE);
                holder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_clip_board_azure));
                holder.submitButton.setVisibility(View.GONE);
                // The component name is substituted into the format string, so the string must
                // contain one %s placeholder.
                holder.title.setText(String.format(context.getString(R.string.challenge_assistant_digestive_issue_dialog), name));
                holder.mainText.setVisibility(View.GONE);
                // on click yes or no, log the response and reset the dismiss preference
                holder.answerYesButton.setOnClickListener(yesClicked -> onYesClicked(sharedPrefs, ctxt, yesClicked));
                holder.answerNoButton.setOnClickListener(noClicked -> onNoClicked(sharedPrefs, ctxt, noClicked));
            } else {
                // set every section's visibility explicitly
                holder.digestionAnswer.setVisibility(View.GONE);
                holder.symptomLog.setVisibility(View.GONE);
                holder.container.setVisibility(View.VISIBLE);
                holder.symptomBoxLayout.setVisibility(View.GONE);
                holder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_clip_board_azure));
                holder.submitButton.setVisibility(View.GONE);
                holder.title.setText(context.getString(R.string.challenge_assistant_interesting_fact));
                holder.mainText.setVisibility(View.VISIBLE);
                // getCardText returns an empty string for counters it has no case for, such as 1,
                // leaving the text view blank.
                holder.mainText.setText(getCardText(dismissCounter, name));
            }
        }
        return holder;
    }

    /**
     * Picks the fact string from the component name and the counter. Example: lactose with counter
     * 5 gives lactose_card_4. No component has a case for 1 or 3; lactose goes up to 10, fructose
     * and sorbitol up to 9, inulin up to 8. An unknown name or counter returns "".
     */
    private String getCardText(int dismissCounter, String name) {
        String cardText = "";
        if (name.equals(context.getString(R.string.food_search_component_lactose))){
            switch (dismissCounter) {
                case 2:
                    cardText = context.getString(R.string.lactose_card_1);
                    break;
                case 4:
                    cardText = context.getString(R.string.lactose_card_3);
                    break;
                case 5:
                    cardText = context.getString(R.string.lactose_card_4);
                    break;
                case 6:
                    cardText = context.getString(R.string.lactose_card_5);
                    break;
                case 7:
                    cardText = context.getString(R.string.lactose_card_6);
                    break;
                case 8:
                    cardText = context.getString(R.string.lactose_card_7);
                    break;
                case 9:
                    cardText = context.getString(R.string.lactose_card_8);
                    break;
                case 10:
                    cardText = context.getString(R.string.lactose_card_9);
                    break;
            }
        } else if (name.equals(context.getString(R.string.food_search_component_fructose))) {
            switch (dismissCounter) {
                case 2:
                    cardText = context.getString(R.string.fructose_card_1);
                    break;
                case 4:
                    cardText = context.getString(R.string.fructose_card_3);
                    break;
                case 5:
                    cardText = context.getString(R.string.fructose_card_4);
                    break;
                case 6:
                    cardText = context.getString(R.string.fructose_card_5);
                    break;
                case 7:
                    cardText = context.getString(R.string.fructose_card_6);
                    break;
                case 8:
                    cardText = context.getString(R.string.fructose_card_7);
                    break;
                case 9:
                    cardText = context.getString(R.string.fructose_card_8);
                    break;
            }
        } else if (name.equals(context.getString(R.string.food_search_component_sorbitol))) {
            switch (dismissCounter) {
                case 2:
                    cardText = context.getString(R.string.sorbitol_card_1);
                    break;
                case 4:
                    cardText = context.getString(R.string.sorbitol_card_3);
                    break;
                case 5:
                    cardText = context.getString(R.string.sorbitol_card_4);
                    break;
                case 6:
                    cardText = context.getString(R.string.sorbitol_card_5);
                    break;
                case 7:
                    cardText = context.getString(R.string.sorbitol_card_6);
                    break;
                case 8:
                    cardText = context.getString(R.string.sorbitol_card_7);
                    break;
                case 9:
                    cardText = context.getString(R.string.sorbitol_card_8);
                    break;
            }
        } else if (name.equals(context.getString(R.string.food_search_component_inulin))) {
            switch (dismissCounter) {
                case 2:
                    cardText = context.getString(R.string.inulin_card_1);
                    break;
                case 4:
                    cardText = context.getString(R.string.inulin_card_3);
                    break;
                case 5:
                    cardText = context.getString(R.string.inulin_card_4);
                    break;
                case 6:
                    cardText = context.getString(R.string.inulin_card_5);
                    break;
                case 7:
                    cardText = context.getString(R.string.inulin_card_6);
                    break;
                case 8:
                    cardText = context.getString(R.string.inulin_card_7);
                    break;
            }
        }

        return cardText;
    }

    /**
     * Only the preference reset and screen refresh happen; no entry is written.
     */
    private void onDismissClicked(SharedPreferences sharedPrefs, BreathActivity ctxt, View dismissClicked) {
        // reset preference
        sharedPrefs.edit().putBoolean("challenge assistant dismiss", false).apply();
        // update main screen
        ctxt.showSugarChart(session);
    }

    /**
     * Enables the log button as soon as at least one box is checked and disables it when none are.
     * Every toggle also refreshes the main screen through showSugarChart.
     */
    private void onSymptomBoxChecked(CardViewHolder holder, BreathActivity ctxt, CompoundButton checkBox,
                                     boolean b) {
        // make sure any symptom boxes are checked to enable submit button
        boolean disableLogButton = true;
        for (CheckBox cb: holder.symptomBoxes) {
            if (cb.isChecked()) {
                disableLogButton = false;
                break;
            }
        }
        holder.logSymptomButton.setEnabled(!disableLogButton);
        // update main screen
        ctxt.showSugarChart(session);
    }

    private void onNoSymptomsClicked(SharedPreferences sharedPrefs, BreathActivity ctxt,
                                     View noSymptomClicked) {
        logNoSymptoms();
        // reset preference
        sharedPrefs.edit().putBoolean("challenge assistant dismiss", false).apply();
        // update main screen
        ctxt.showSugarChart(session);
    }

    /**
     * Rebuilds symptomBoxes on each click by finding each key of symptomTimestamps in the card,
     * then attaches the shared listener. It then collects the ids of the checked boxes. The
     * preference reset and refresh run even when nothing is checked.
     */
    private void onSubmitSymptoms(CardViewHolder holder, CompoundButton.OnCheckedChangeListener checkBoxListener, SharedPreferences sharedPrefs, BreathActivity ctxt, View logSymptomClicked) {
        // collect the symptom checkboxes and log the checked ones
        holder.symptomBoxes = new CheckBox[symptomTimestamps.size()];
        int index = 0;
        for (int cbId: symptomTimestamps.keySet()) {
            holder.symptomBoxes[index] = holder.card.findViewById(cbId);
            holder.symptomBoxes[index].setOnCheckedChangeListener(checkBoxListener);
            index++;
        }

        List<Integer> checkedSymptoms = new ArrayList<>();
        for (CheckBox cb: holder.symptomBoxes) {
            if (cb.isChecked()) checkedSymptoms.add(cb.getId());
        }
        // An empty list writes no entries and fires no event.
        if (checkedSymptoms.size() > 0) logSymptoms(checkedSymptoms);
        // reset preference
        sharedPrefs.edit().putBoolean("challenge assistant dismiss", false).apply();
        // update main screen
        ctxt.showSugarChart(session);
    }

    /**
     * Logs a positive answer for the componentType set in bindCard, then clears the preference and
     * refreshes.
     */
    private void onYesClicked(SharedPreferences sharedPrefs, BreathActivity ctxt, View yesClicked) {
        logAnswer(true);
        // reset preference
        sharedPrefs.edit().putBoolean("challenge assistant dismiss", false).apply();
        // update main screen
        ctxt.showSugarChart(session);
    }

    /**
     * Same as onYesClicked, but the stored answer is "false".
     */
    private void onNoClicked(SharedPreferences sharedPrefs, BreathActivity ctxt, View noClicked) {
        logAnswer(false);
        // reset preference
        sharedPrefs.edit().putBoolean("challenge assistant dismiss", false).apply();
        // update main screen
        ctxt.showSugarChart(session);
    }

    /**
     * Sends one "Logged Symptom" event, then writes a single entry with severity 0.0 and the fixed
     * value below in place of a map value, and uploads pending rows.
     */
    private void logNoSymptoms () {
        // Start log entry
        HashMap<String, Object> properties = new HashMap<>();
        properties.put("symptoms_type", "default");

        IntercomClient.getInstance((Application) context.getApplicationContext()).logEventWithData("Logged Symptom", properties);
        // End log entry

        long current_time = System.currentTimeMillis();
        // Adding 0 keeps start and end equal, so the no-symptom entry has zero length.
        long start_time = current_time + 0;

        SymptomDao repository = new SymptomDao((HostActivity) host);
        SymptomLogEntry entry = new SymptomLogEntry(userId,start_time,current_time, 915148800000L, 0.0f);
        repository.insertEntry(entry,false);
        repository.uploadPending();
    }

    /**
     * Writes one entry per checked id, all with severity 5.0 and the same end time; uploadPending
     * runs once after the loop. Example: bloated and diarrhea checked at time 1000 give start
     * times 1000 and 1001 with values 946684800000 and 946684800002.
     */
    private void logSymptoms(List<Integer> checkedSymptoms) {
        // Start log entry
        HashMap<String, Object> properties = new HashMap<>();
        properties.put("symptoms_type", "default");

        IntercomClient.getInstance((Application) context.getApplicationContext()).logEventWithData("Logged Symptom", properties);
        // End log entry
        long current_time = System.currentTimeMillis();
        int index = 0;
        SymptomDao repository = new SymptomDao((HostActivity) host);
        for (int symptomResource: checkedSymptoms) {
            // start time is current time plus symptom index for uniqueness, total severity is fixed
            long start_time = index + current_time;
            // The ids come from symptomTimestamps' own keys, so this lookup always finds a value.
            long symptomTimestamp = symptomTimestamps.get(symptomResource);
            SymptomLogEntry entry = new SymptomLogEntry(userId,start_time,current_time, symptomTimestamp, 5.0f);

            repository.insertEntry(entry,false);
            index++;
        }
        repository.uploadPending();
    }

    @Override
    public CardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false, because the RecyclerView attaches the view itself.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_challenge_assistant_info_card, parent, false);
        return new CardViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(CardViewHolder holder, int position) {
        // Position is ignored because the adapter holds a single item; bindCard does all the work
        // on the holder.
        holder.equals(bindCard(cardType, holder, this.componentName));
    }

    @Override
    public int getItemCount() {
        // Always exactly one card.
        return 1;
    }
}
