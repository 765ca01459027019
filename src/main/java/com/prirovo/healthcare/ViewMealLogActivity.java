/*
 * Shows one logged meal, taken from the intent extra "meal_wrapper": the day and time it was
 * eaten, an optional photo, its title, component chips, and FODMAP and nutrition bars computed
 * from its contents. onCreateView reloads the components from MealDatabase before the chips and
 * totals are built. It also inflates the FODMAP and nutrition templates into their containers
 * before either the bars or the "unavailable" messages are looked up. The menu opens
 * MealLogActivity for editing, or asks before deleting, which posts a MealLogEvent and returns a
 * result carrying logged_on. At stored walkthrough step 23 the screen shows a hint toast and a
 * NEXT button, and OK or delete then resets the walkthrough preferences and opens
 * Reminders6WPActivity.
 */
package com.prirovo.healthcare;

import app.chart.AnalyticsLogger;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.prirovo.healthcare.DataTypes.FodmapDetail;
import com.prirovo.healthcare.DataTypes.Food;
import com.prirovo.healthcare.DataTypes.MealContent;
import com.prirovo.healthcare.DataTypes.MealLog;
import com.prirovo.healthcare.DataTypes.MealWrapper;
import com.prirovo.healthcare.DataTypes.Units;
import com.prirovo.healthcare.Utils.ChipFlowBuilder;
import com.google.gson.Gson;

import base.BaseActivity;
import app.ui2.EventBus;
import app.ui2.HostActivity;
import app.data.FoodSearchAdapter;
import data.DatabaseHelper;
import app.data.MealDatabase;
import app.data.SuggestionItem;
import app.dialogs.FoodDetailDialog;
import app.dialogs.MealImageDialog;
import events.MealLogEvent;
import app.chart.NutritionCalculator;

import java.io.File;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class ViewMealLogActivity
        extends BaseActivity
        implements HostActivity {

    /**
     * Set from the intent in onCreateView, then its contents are replaced from the database there;
     * chip selection, edit, delete and nutrition binding all read this same instance.
     */
    private MealWrapper meal;
    private RelativeLayout photoWrapper;
    private ImageView mealPhoto;
    private TextView titleView;
    private TextView dayOfWeekView;
    private TextView dateTimeView;
    private TextView unknownIngredientView;
    private TextView servingSizeView;
    private LinearLayout componentsContainer;
    private RelativeLayout fodmapContainer;
    private RelativeLayout nutritionContainer;

    private ChipFlowBuilder componentsController;

    private Button okButton;

    /**
     * Starts MainActivity with its launch animation suppressed; callers pair it with
     * overridePendingTransition. Used by back, OK and the non-walkthrough delete path.
     */
    public void openMainScreen() {
        Intent i = new Intent(this, MainActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(i);
    }

    /**
     * Pairs a value and its fraction of a full bar with the ids of the text view and bar it fills;
     * fractions above 1 are clamped when drawn.
     */
    private class BarEntry {
        public float grams; // units depend on quantity type
        public float percentage;
        public int textId;
        public int barId;

        BarEntry(float percentage, float grams, int textId, int barId) {
            this.grams = grams;
            this.percentage = percentage;
            this.textId = textId;
            this.barId = barId;
        }
    }

    // interface method for HostActivity
    @Override
    public int getUserId() {
        // Returns -1 when no "uid" is stored, which getSession turns into the database name
        // "user-1".
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        return sp.getInt("uid", -1);

    }


    /**
     * Returns -1 when no step is stored, so every comparison with 23 in this class is then false.
     */
    public int getWalkthroughStep() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        return sp.getInt("6wp walkthrough steps", -1);
    }


    // interface method for HostActivity
    @Override
    public DatabaseHelper getSession() {
        // One database per user, e.g. uid 42 opens "user42" through DatabaseHelper.getInstance.
        String dbName = "user" + getUserId();
        DatabaseHelper session = DatabaseHelper.getInstance(this, dbName);

        return session;
    }


    @Override
    public void finish() {
        // The slide-down exit runs on every finish of this screen, including the one at the end of
        // deleteMeal.
        super.finish();

        // add the transition
        overridePendingTransition(R.anim.intercom_composer_stay, R.anim.slide_down);
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed finishes this activity, which already sets the slide-down in
        // finish(); MainActivity is then started and the same transition set again for that
        // launch.
        super.onBackPressed();

        // go home
        openMainScreen();

        // add transition
        overridePendingTransition(R.anim.intercom_composer_stay, R.anim.slide_down);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching and returned at the end; every view field below is bound from
        // this root, so they are only usable after this method has run.
        View V = inflater.inflate(R.layout.activity_view_meal_log, container, false);

        Toolbar toolbar = (Toolbar) V.findViewById(R.id.toolbar);

        // retrieve passed MealWrapper
        meal = getIntent().getParcelableExtra("meal_wrapper");

        setSupportActionBar(toolbar);

        photoWrapper = (RelativeLayout) V.findViewById(R.id.llWrapperPhoto);
        mealPhoto = (ImageView) V.findViewById(R.id.ivMealPicImage);
        titleView = (TextView) V.findViewById(R.id.tvMealTitle);
        dateTimeView = (TextView) V.findViewById(R.id.tv_date_time);
        dayOfWeekView = (TextView) V.findViewById(R.id.tv_day_of_week);
        servingSizeView = (TextView) V.findViewById(R.id.food_detail_serving_size);
        unknownIngredientView = (TextView) V.findViewById(R.id.tv_unknown_ingredient);
        componentsContainer = (LinearLayout) V.findViewById(R.id.llWrapperComponents);
        fodmapContainer = (RelativeLayout) V.findViewById(R.id.FODMAP_detail_container);
        nutritionContainer = V.findViewById(R.id.nutrition_detail_container);
        okButton = (Button) V.findViewById(R.id.btn_OK);

        // show the day and time the meal was consumed
        Calendar calendar = new GregorianCalendar();
        // The consumption timestamp, in epoch milliseconds, drives both the day-of-week and the
        // date/time labels.
        calendar.setTimeInMillis(meal.getMealConsumedOn());
        dayOfWeekView.setText(AppUtils.formatDayOfWeek(calendar));
        dateTimeView.setText(AppUtils.formatDateTime(calendar, this));

        // Final so the OK click handler can pass it on to onOkClicked.
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // >>> Walkthrough Code >>>
        // ===========================================================================================================================
        if (getWalkthroughStep() == 23) {
            // Inflate the Layout
            View toastView = inflater.inflate(R.layout.custom_toast, (ViewGroup) findViewById(R.id.custom_toast_container));

            TextView text = (TextView) toastView.findViewById(R.id.text);
            text.setText("You can delete this meal by tapping the bin icon.");

            Toast toast = new Toast(getApplicationContext());
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setView(toastView);
            toast.setGravity(Gravity.BOTTOM, 0, 50);
            toast.show();
            // The same step check in onOkClicked decides whether OK continues the tutorial.
            okButton.setText("NEXT");
        }
        // ===========================================================================================================================
        // <<< Walkthrough Code <<<

        if (meal.getPhoto() != null && meal.getPhoto().length() > 0) {
            // check if photo exists
            final File photoFile = new File(getFilesDir(), meal.getPhoto());
            // The photo name is resolved under the app's internal files directory; when the file
            // isn't there it is fetched by a per-user key, otherwise it is shown at once.
            if (!photoFile.exists()) {
                String key = AppUtils.PhotoStorage.getPhotoKey(getUserId(), meal.getPhoto());
                TransferListener listener = new TransferListener() {
                    @Override
                    public void onStateChanged(int id, TransferState state) {
                        // Only COMPLETED loads the photo; other states are ignored, and onError
                        // hides the whole photo area.
                        if(state == TransferState.COMPLETED)
                            loadPhoto(photoFile, mealPhoto, meal.getPhoto());
                    }

                    @Override
                    public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {

                    }

                    @Override
                    public void onError(int id, Exception ex) {
                        photoWrapper.setVisibility(View.GONE);
                    }
                };

                // The task is given photoFile, the same path loadPhoto reads once the transfer
                // completes.
                AppUtils.PhotoStorage.DownloadTask task = new AppUtils.PhotoStorage.DownloadTask(this, photoFile, listener);
                task.execute(key);
            }
            else
                loadPhoto(photoFile, mealPhoto, meal.getPhoto());
        }
        else
            photoWrapper.setVisibility(View.GONE);

        // set meal title
        titleView.setText(meal.getLabel());

        // setup the components container
        MealDatabase db = new MealDatabase(this);
        // Contents are reloaded by the meal's creation time and the user id, replacing what
        // arrived in the parcel; the chip builder and the nutrition totals below read this list.
        meal.setMealContents(db.getMealContents(meal.getMealCreatedOn(), getUserId()));

        // FODMAP and nutrition containers must be populated by code
        getLayoutInflater().inflate(R.layout.fodmap_content_container, fodmapContainer);
        getLayoutInflater().inflate(R.layout.basic_nutrition_container, nutritionContainer);

        // Chips are built in NONE mode, and only selection does anything in this listener.
        ChipFlowBuilder.ChipActionListener listener = new ChipFlowBuilder.ChipActionListener() {
            @Override
            public void onChipModify(long id) {
                // nothing
            }
            @Override
            public void onChipDelete(long id) {
                // nothing
            }
            @Override
            public void onChipSelect(long id) {
                MealContent content = findContent(id);
                // Null means the id matched no content; foods with a positive
                // custom_food_created_on don't open the detail dialog.
                if(content != null && content.custom_food_created_on <= 0) {
                    AnalyticsLogger.logEvent("opened_food_detail_dialog_from_view_meal");

                    FoodSearchAdapter fsa = new FoodSearchAdapter(ViewMealLogActivity.this, false);
                    Food dbFood = fsa.getFood(content.fid);

                    int inputUnits = content.units_id;
                    float inputServing = content.amount;
                    float servingGrams;
                    // Converts the logged amount to grams for the dialog: units 7 and 8 use fixed
                    // factors, units 1 uses the food's natural-serving ratio when it has one, and
                    // any other unit passes the amount through. E.g. 2 at units 7 gives 56.699; 2
                    // at units 1 with serving_si 150 and serving_natural 1 gives 300.
                    if(inputUnits == 7)
                        servingGrams = inputServing * 28.3495F;
                    else if(inputUnits == 8)
                        servingGrams = inputServing * 29.5735F;
                    else if(inputUnits == 1 && dbFood.hasNaturalUnit())
                        servingGrams = content.amount * dbFood.serving_si / dbFood.serving_natural;
                    else
                        servingGrams = inputServing;

                    // The cast truncates, so 56.699 becomes 56.
                    dbFood.serving = (int) servingGrams;

                    // The food, with its overridden serving, reaches the dialog as a Gson JSON
                    // string.
                    FoodDetailDialog dialog = FoodDetailDialog.newFoodInstance(new Gson().toJson(dbFood));
                    if (!dialog.isAdded())
                        AppUtils.showDialog(ViewMealLogActivity.this, dialog, "FoodDetailDialog");

                }
            }

            @Override
            public void onAddRequested() {

            }
        };

        // With no components the chip area is hidden and both panels show their unavailable
        // message instead of bars.
        if(meal.getMealContents() != null && meal.numComponents() > 0) {
            componentsController = new ChipFlowBuilder(componentsContainer, this, meal, listener, ChipFlowBuilder.ChipMode.NONE);

            componentsController.populateChips();
            componentsController.refresh();
            bindNutritionDetails();
        }
        else {
            componentsContainer.setVisibility(View.GONE);

            ViewGroup fodmapHolder = (ViewGroup) fodmapContainer.findViewById(R.id.FODMAP_bar_container);
            ViewGroup nutritionHolder = (ViewGroup) nutritionContainer.findViewById(R.id.nutrition_values_container);
            TextView fodmapMessage = (TextView) fodmapContainer.findViewById(R.id.tv_fodmap_unavailable);
            TextView nutritionMessage = (TextView) nutritionContainer.findViewById(R.id.tv_nutrition_unavailable);

            fodmapHolder.setVisibility(View.GONE);
            nutritionHolder.setVisibility(View.GONE);

            fodmapMessage.setVisibility(View.VISIBLE);
            nutritionMessage.setVisibility(View.VISIBLE);
        }

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOkClicked(sp, v);
            }
        });

        return V;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AnalyticsLogger.logEvent("Viewed View Meal Screen");

        AnalyticsLogger.logEvent("viewed_view_meal_screen");
    }

    /**
     * The image is set only when the file is readable: its path becomes a Uri for setImageURI and
     * a tap opens the image dialog by filename. Otherwise the image is cleared.
     */
    private void loadPhoto(File file, ImageView mealPhoto, String filename) {

        if(file.canRead()) {
            Uri uri = Uri.parse(file.toString());
            mealPhoto.setImageURI(uri);
            mealPhoto.setOnClickListener(v -> openFoodPage(filename, v));
        }
        else {
            mealPhoto.setImageDrawable(null);
        }
    }

    /**
     * Linear scan of meal.contents by id; returns the first match cast to MealContent, or null
     * when none matches.
     */
    private MealContent findContent(long id) {
        for(SuggestionItem item : meal.contents) {
            if(item.getId() == id)
                return (MealContent) item;
        }
        return null;
    }

    private void openFoodPage(String filename, View v) {
        MealImageDialog dialog = MealImageDialog.newInstance(filename,false, false);

        AppUtils.showDialog(this, dialog);
    }

    private void onOkClicked(SharedPreferences sp, View v) {
        // onBackPressed() already finishes this screen and starts MainActivity; the walkthrough
        // branch below then starts one more screen.
        ViewMealLogActivity.this.onBackPressed();
        // Read after onBackPressed has run. Continuing needs both step 23 and this flag; progress
        // and step are then reset to -1 and the flag set true before Reminders6WPActivity opens.
        boolean tutorialFlow = sp.getBoolean("tutorial flow boolean", false);
        if (getWalkthroughStep() == 23 && tutorialFlow) {
            sp.edit().putInt("User progress", -1).apply();
            sp.edit().putInt("6wp walkthrough steps", -1).apply();
            Intent intent3 = new Intent(ViewMealLogActivity.this, Reminders6WPActivity.class);
            sp.edit().putBoolean("tutorial flow boolean", true).apply();
            startActivity(intent3);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.view_meal_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Home navigates back and consumes the event; edit and delete break out and return the
        // superclass result.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            case R.id.action_edit:
                // Reopens MealLogActivity in edit mode with the same wrapper and its consumption
                // time.
                Intent intent = new Intent(this, MealLogActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                intent.putExtra("is_edit", true);
                intent.putExtra("meal_wrapper", meal);
                intent.putExtra("consumed_on", meal.getMealConsumedOn());
                startActivity(intent);
                break;
            case R.id.action_delete:
                // Deletion is confirmed first; only the positive button calls deleteMeal, and
                // cancel does nothing.
                new AlertDialog.Builder(this)
                        .setTitle(meal.label)
                        .setMessage(R.string.dialog_delete_meal)
                        .setPositiveButton(R.string.dialog_delete,
                                (dialog, which) -> deleteMeal(dialog, which))
                        .setNegativeButton(R.string.dialog_cancel,
                                (dialog, which) -> onCancelDelete(dialog,which))
                        .show();
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    private static void onCancelDelete(DialogInterface dialog, int which) {

    }

    /**
     * Posts a MealLogEvent carrying this meal's log on the shared EventBus, and sets RESULT_OK
     * with logged_on so a caller can tell which log was removed.
     */
    private void deleteMeal(DialogInterface dialog, int button) {

        MealLog log = meal.getMealLog();
        MealLogEvent mde = new MealLogEvent();
        mde.setMealLog(log);
        EventBus.getInstance().post(mde);

        Intent intent = new Intent();
        intent.putExtra("delete_meal_logged_on", meal.logged_on);
        setResult(RESULT_OK, intent);


        // continue the walkthrough or return to the main screen
        // ================================================================
        if (getWalkthroughStep() == 23) {
            // At step 23 the walkthrough preferences are reset and the reminders screen opens;
            // otherwise MainActivity opens.
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            sp.edit().putInt("User progress", -1).apply();
            sp.edit().putInt("6wp walkthrough steps", -1).apply();
            Intent intent2 = new Intent(this, Reminders6WPActivity.class);
            sp.edit().putBoolean("tutorial flow boolean", true).apply();
            startActivity(intent2);

        } else
        // ================================================================
            openMainScreen();
        // Runs after the next screen is started in either branch; finish also applies the
        // slide-down.
        finish();
    }

    private void bindNutritionDetails() {

        NutritionCalculator calculator = new NutritionCalculator();
        // When hasUnknownUnits is set, the warning label is shown and every FODMAP and nutrition
        // bar below gets a stripe.
        NutritionCalculator.NutritionTotals totals = calculator.calculateTotalsFromDb(meal.getMealContents(), this);

        if(totals.hasUnknownUnits)
            unknownIngredientView.setVisibility(View.VISIBLE);

        // populate serving size from totals
        if(meal.getMealContents().size() == 1) {
            // A single component shows its own amount plus its unit label, or no label if the unit
            // is not in Units.LABEL. With several components the gram total is shown: the imperial
            // branch divides it by 28.3495, e.g. 170 becomes "6.0" with label 7.
            MealContent mc = meal.getMealContents().get(0);
            String servingUnits = Units.LABEL.containsKey(mc.units_id) ? " " + Units.LABEL.get(mc.units_id) : "";
            servingSizeView.setText(String.format("%.1f %s", mc.amount, servingUnits));
        }
        else if(!AppUtils.isMetric(this))
            servingSizeView.setText(String.format("%.1f", (totals.amount / 28.3495F)) + " " + Units.LABEL.get(7));
        else
            servingSizeView.setText(totals.amount + " " + Units.LABEL.get(2));

        // TODO does this follow "weight measurement" preferences?

        //set FODMAP texts and bars
        FodmapDetail[] details = {
                new FodmapDetail(totals.fructose_percentage, totals.fructose, R.id.food_detail_fructose_bar, R.id.tv_fructose_value),
                new FodmapDetail(totals.lactose_percentage, totals.lactose, R.id.food_detail_lactose_bar, R.id.tv_lactose_value),
                new FodmapDetail(totals.sorbitol_percentage, totals.sorbitol, R.id.food_detail_sorbitol_bar, R.id.tv_sorbitol_value),
                new FodmapDetail(totals.inulin_percentage, totals.inulin, R.id.food_detail_inulin_bar, R.id.tv_inulin_value),
                new FodmapDetail(totals.mannitol_percentage, totals.mannitol, R.id.food_detail_mannitol_bar, R.id.tv_mannitol_value),
                new FodmapDetail(totals.gos_percentage, totals.gos, R.id.food_detail_gos_bar, R.id.tv_gos_value),
                new FodmapDetail(totals.fos_percentage, totals.fos, R.id.food_detail_fos_bar, R.id.tv_fos_value)
        };

        for(FodmapDetail d : details) {
            TextView tv = (TextView) fodmapContainer.findViewById(d.tv_res_id);
            tv.setText(String.format("%.1f", d.grams));
            // Capped at 1.0, so 1.35 draws a full bar while the text still shows the amount, e.g.
            // 2.345 as "2.3".
            float percentage = Math.min(d.percentage, 1.0f);
            BarView bv = (BarView) fodmapContainer.findViewById(d.bar_res_id);
            bv.setHasStripe(totals.hasUnknownUnits);
            bv.setPercentage(percentage);
        }

        // calculate nutrition details
        BarEntry[] nutritionEntries = {
                new BarEntry(totals.protein_percentage,    totals.protein,    R.id.tv_protein_value, R.id.bar_protein),
                new BarEntry(totals.carbs_percentage,      totals.carbs,      R.id.tv_carbs_value,   R.id.bar_carbs),
                new BarEntry(totals.fat_percentage,        totals.fat,        R.id.tv_fat_value,     R.id.bar_fat),
                new BarEntry(totals.energy_percentage,     totals.energy, R.id.tv_energy_value,  R.id.bar_energy)
        };

        for(BarEntry be : nutritionEntries) {
            TextView tv = (TextView) nutritionContainer.findViewById(be.textId);
            tv.setText(String.format("%.1f", be.grams));
            BarView bv = (BarView) nutritionContainer.findViewById(be.barId);
            bv.setHasStripe(totals.hasUnknownUnits);
            // Nutrition bars get a single grey colour scale; the FODMAP bars above aren't given
            // one here.
            bv.setColorScale(Arrays.asList(R.color.bar_grey));
            bv.setPercentage(Math.min(be.percentage, 1.0f));
        }

    }
}
