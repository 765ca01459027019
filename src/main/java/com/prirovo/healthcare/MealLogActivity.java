/*
 * The user's picks live in mealLogAdapter.selectedMeals, keyed by meal id. Every change goes
 * through onSelectionChanged, which mirrors the picks into selectedAdapter and enables the log
 * button only when something is picked. logMeal turns the picks into loggedMeal and swaps the form
 * for the confirm fragment. completeMealLog then saves and uploads the meal and sets the result,
 * and closeConfirmation finishes, so RESULT_OK is returned only if completeMealLog succeeded
 * before closeConfirmation. Photos from the camera or gallery come back through onActivityResult
 * and are copied into the app's files for loggedMeal.
 */
package com.prirovo.healthcare;

import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.prirovo.healthcare.DataTypes.MealContent;
import com.prirovo.healthcare.DataTypes.MealWrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import app.data.FoodSearchAdapter;
import app.data.MealDatabase;
import app.data.MealLogAdapter;
import app.data.MealLogAdapter2;
import app.data.MealLogAdapter4;
import app.data.SuggestionItem;
import app.dialogs.CustomComponentDialog;
import app.dialogs.MealLogConfirmFragment;
import app.ui2.ActivityResult;
import app.ui2.EventBus;
import app.ui2.GalleryPicker;
import app.ui2.HostActivity;
import data.DatabaseHelper;

/**
 * Logs a meal: the user picks suggested or searched foods, meals and combos (MealLogAdapter), edits
 * the amounts of what was picked (MealLogAdapter4, CustomComponentDialog), and logs it. The
 * "Meal logged" screen (MealLogConfirmFragment) then keeps or drops the breath reminders and offers
 * a photo; when it is done the meal is saved, uploaded and the screen closes with RESULT_OK.
 * Extras: "days_offset" (day relative to today), "consumed_on", "is_edit" with "meal_wrapper" (the
 * saved meal replaces that log), "is_quick_log" with "photo".
 */
public class MealLogActivity extends AppCompatActivity implements HostActivity {

    /**
     * Owns the picked items; the editor and logMeal read and change its selectedMeals directly.
     */
    public MealLogAdapter mealLogAdapter;
    private MealLogAdapter4 selectedAdapter;
    private EditText searchInput;
    private TextView timeView;
    private Button logButton;

    /**
     * The time the meal was eaten, shown in timeView and changed by the time picker.
     */
    private long consumedOn;
    /**
     * Set only when is_edit is true; it supplies the starting pick and the photo, and its log is
     * deleted once the new one is saved.
     */
    private MealWrapper editedMeal;
    /**
     * Built by logMeal and cleared by completeMealLog; while it is null, taken photos are ignored
     * and completeMealLog does nothing.
     */
    private MealWrapper loggedMeal;
    /**
     * The photo's source URI as a string; the quick-log photo at first, later the last photo taken
     * or picked.
     */
    private String originalPhoto;
    private MealLogConfirmFragment confirmFragment;
    private CameraLauncher cameraLauncher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_meal_log);

        Intent intent = getIntent();
        Calendar day = Calendar.getInstance();
        // With days_offset -1 the default is yesterday at the current time of day; an explicit
        // consumed_on replaces it entirely.
        day.add(Calendar.DAY_OF_MONTH, intent.getIntExtra("days_offset", 0));
        consumedOn = intent.getLongExtra("consumed_on", day.getTimeInMillis());
        if (intent.getBooleanExtra("is_quick_log", false)) {
            originalPhoto = intent.getStringExtra("photo");
        }

        searchInput = findViewById(R.id.et_meal_search);
        timeView = findViewById(R.id.tv_meal_time);
        logButton = findViewById(R.id.btn_log_meal);
        RecyclerView suggestionList = findViewById(R.id.rv_meal_suggestions);
        RecyclerView selectedList = findViewById(R.id.rv_meal_selected);

        mealLogAdapter = new MealLogAdapter(this);
        selectedAdapter = new MealLogAdapter4(this);
        suggestionList.setLayoutManager(new LinearLayoutManager(this));
        suggestionList.setAdapter(mealLogAdapter);
        selectedList.setLayoutManager(new LinearLayoutManager(this));
        selectedList.setAdapter(selectedAdapter);

        if (intent.getBooleanExtra("is_edit", false)) {
            editedMeal = intent.getParcelableExtra("meal_wrapper");
        }
        if (editedMeal != null) {
            // The meal being edited starts out as a single pick with an amount of 1 and a copy of
            // its contents, so edits don't change the list inside editedMeal.
            MealLogAdapter.SelectedMeal selected = new MealLogAdapter.SelectedMeal(editedMeal, 1,
                    new ArrayList<>(editedMeal.getContents()));
            mealLogAdapter.selectedMeals.put(selected.getMealId(), selected);
            // Refreshes the adapter's filter after a pick is added directly to selectedMeals.
            mealLogAdapter.updateFilterIds();
        }

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke filters the suggestions again, including the empty text after a
                // clear.
                mealLogAdapter.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        timeView.setOnClickListener(v -> openTimePicker());
        logButton.setOnClickListener(v -> logMeal());
        showTime();
        // Runs once at start so the selected list and the log button match any meal loaded for
        // editing.
        onSelectionChanged();
    }

    @Override
    public DatabaseHelper getSession() {
        // The database name depends on the stored uid; when none is stored, getUserId gives -1 and
        // the name becomes "user-1".
        return DatabaseHelper.getInstance(this, "user" + getUserId());
    }

    @Override
    public int getUserId() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        return prefs.getInt("uid", -1);
    }

    private void showTime() {
        timeView.setText(AppUtils.formatTime(consumedOn));
    }

    private void openTimePicker() {
        final Calendar time = Calendar.getInstance();
        time.setTimeInMillis(consumedOn);
        // Only the hour and minute change; the day set from the extras stays the same.
        new TimePickerDialog(this, (view, hour, minute) -> {
            time.set(Calendar.HOUR_OF_DAY, hour);
            time.set(Calendar.MINUTE, minute);
            consumedOn = time.getTimeInMillis();
            showTime();
        }, time.get(Calendar.HOUR_OF_DAY), time.get(Calendar.MINUTE),
                android.text.format.DateFormat.is24HourFormat(this)).show();
    }

    /** Called by MealLogAdapter whenever an item is picked or dropped. */
    public void onSelectionChanged() {
        selectedAdapter.setItems(mealLogAdapter.selectedMeals);
        // logMeal checks for an empty selection as well, so a disabled button is not the only
        // guard.
        logButton.setEnabled(!mealLogAdapter.selectedMeals.isEmpty());
    }

    /** The "add ingredients" row: a food that is not in the list, named by the search text. */
    public void openAddIngredients() {
        CustomComponentDialog dialog = new CustomComponentDialog()
                .forSuggestion(searchInput.getText().toString())
                .setListener(new CustomComponentDialog.ComponentListener() {
                    @Override
                    public void onSave(SuggestionItem item) {
                        // The saved item is treated as a MealContent. It is stamped with the
                        // current time as its custom-food id, stored through FoodSearchAdapter,
                        // then added as a one-line pick.
                        MealContent content = (MealContent) item;
                        content.custom_food_created_on = System.currentTimeMillis();
                        new FoodSearchAdapter(MealLogActivity.this, false).addCustomFood(
                                content.custom_food_created_on, content.label, content.sub_label,
                                content.amount, content.units_id);
                        MealLogAdapter.SelectedMeal selected = new MealLogAdapter.SelectedMeal(content, 1,
                                new ArrayList<SuggestionItem>(java.util.Collections.singletonList(content)));
                        mealLogAdapter.selectedMeals.put(selected.getMealId(), selected);
                        mealLogAdapter.updateFilterIds();
                        // Clearing the search fires the TextWatcher, which filters the suggestions
                        // again with empty text.
                        searchInput.setText("");
                        onSelectionChanged();
                    }

                    @Override
                    public void onDelete(SuggestionItem item) {
                    }
                });
        AppUtils.showDialog(this, dialog);
    }

    /**
     * Edits a picked item (parentId null) or one line of a picked meal or combo (parentId is the
     * picked item's id).
     */
    public void openMealEditor(long id, Long parentId) {
        // For example, openMealEditor(42, null) edits pick 42 itself, while openMealEditor(7, 42L)
        // edits the content line with id 7 inside pick 42; an unknown id in either case does
        // nothing.
        final MealLogAdapter.SelectedMeal selected =
                mealLogAdapter.selectedMeals.get(parentId == null ? id : parentId);
        if (selected == null) {
            return;
        }
        SuggestionItem item = selected.item;
        if (parentId != null) {
            item = null;
            for (SuggestionItem content : selected.contents) {
                if (content.getId() == id) {
                    item = content;
                    break;
                }
            }
            if (item == null) {
                return;
            }
        }
        final SuggestionItem edited = item;
        CustomComponentDialog dialog = new CustomComponentDialog();
        // Chooses the dialog by the item's runtime type; anything that is not a combo, meal
        // content or combo content is edited as a whole meal at the pick's amount.
        if (edited instanceof com.prirovo.healthcare.DataTypes.Combo) {
            dialog.forCombo(edited, mealLogAdapter);
        } else if (edited instanceof MealContent) {
            dialog.forMealContent(edited, this, null);
        } else if (edited instanceof com.prirovo.healthcare.DataTypes.ComboContent) {
            dialog.forComboContent(edited, null);
        } else {
            dialog.forMeal(edited, mealLogAdapter, selected.amount);
        }
        dialog.setListener(new CustomComponentDialog.ComponentListener() {
            @Override
            public void onSave(SuggestionItem item) {
                // The dialog changes the item in place, so refreshing the lists is enough here.
                onSelectionChanged();
            }

            @Override
            public void onDelete(SuggestionItem item) {
                // Deleting the picked item removes the whole pick; deleting a line removes only
                // that line, and removes the pick too when it was the last line.
                if (edited == selected.item) {
                    mealLogAdapter.removeSelected(selected.getMealId());
                } else {
                    selected.contents.remove(edited);
                    if (selected.contents.isEmpty()) {
                        mealLogAdapter.removeSelected(selected.getMealId());
                    } else {
                        onSelectionChanged();
                    }
                }
            }
        });
        AppUtils.showDialog(this, dialog);
    }

    /** Builds the meal from what was picked and shows the "Meal logged" screen. */
    private void logMeal() {
        if (mealLogAdapter.selectedMeals.isEmpty()) {
            return;
        }
        long now = System.currentTimeMillis();
        // One timestamp, now, serves as the created and logged time and as part of the photo's
        // file name.
        MealWrapper meal = new MealWrapper(getUserId(), now);
        if (editedMeal != null) {
            // The edited meal's photo and thumbnail are carried over, but a quick-log photo set
            // below replaces the photo.
            meal.setPhoto(editedMeal.getPhoto());
            meal.setThumbnail(editedMeal.getThumbnail());
        }
        FoodSearchAdapter foods = new FoodSearchAdapter(this, false);
        StringBuilder label = new StringBuilder();
        List<MealContent> contents = new ArrayList<>();
        for (MealLogAdapter.SelectedMeal selected : mealLogAdapter.selectedMeals.values()) {
            // The label joins the picks' labels in iteration order, for example "Toast" and "Tea"
            // become "Toast, Tea".
            if (label.length() > 0) {
                label.append(", ");
            }
            label.append(selected.item.getSuggestionLabel());
            for (MealContent content : selected.expandContents(foods)) {
                // Each expanded line is copied; the custom-food id is set again explicitly and the
                // line gets the current user id.
                MealContent line = new MealContent(content);
                line.custom_food_created_on = content.custom_food_created_on;
                line.uid = getUserId();
                contents.add(line);
            }
        }
        meal.setLabel(label.toString());
        meal.setSubLabel("");
        meal.setMealContents(contents);
        meal.setMealCreatedOn(now);
        meal.setMealConsumedOn(consumedOn);
        meal.setLoggedOn(now);
        if (originalPhoto != null) {
            meal.setPhoto(copyPhoto(Uri.parse(originalPhoto), now));
        }
        loggedMeal = meal;

        confirmFragment = MealLogConfirmFragment.newInstance(meal, originalPhoto);
        // The form is hidden and the confirm fragment takes over content_frame; the activity stays
        // open until closeConfirmation.
        findViewById(R.id.meal_log_form).setVisibility(android.view.View.GONE);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, confirmFragment, "MealLogConfirmFragment")
                .commit();
    }

    /** Saves the logged meal with its combos and sends it to the server. */
    public void completeMealLog() {
        if (loggedMeal == null) {
            return;
        }
        MealDatabase mealDatabase = new MealDatabase(this);
        // When the save fails, loggedMeal is kept and no result is set, so the call can be made
        // again.
        if (!mealDatabase.saveMealWrapper(loggedMeal, mealLogAdapter.selectedAmounts)) {
            Log.e("FM", "Meal log was not saved");
            return;
        }
        mealDatabase.syncAll();
        if (editedMeal != null) {
            // The edited meal replaces the log it was opened from.
            MealLogAdapter2 deletions = new MealLogAdapter2(this);
            deletions.deleteMealLog(getUserId(), editedMeal.getLoggedOn());
            // Runs only after the new meal has been saved, so a failed save never deletes the old
            // log.
            deletions.syncDeletedMeals(0);
        }
        Intent data = new Intent();
        data.putExtra("is_food_logged", true);
        data.putExtra("meal_wrapper", loggedMeal);
        setResult(RESULT_OK, data);
        // Clearing the field makes later calls do nothing and stops later photos from being
        // applied to this meal.
        loggedMeal = null;
    }

    public void closeConfirmation() {
        finish();
    }

    public void openCamera(boolean forLoggedMeal) {
        if (cameraLauncher == null) {
            cameraLauncher = new CameraLauncher(this);
        }
        cameraLauncher.takePhoto();
    }

    public void openGallery(boolean forLoggedMeal) {
        new GalleryPicker(this).pickImage();
    }

    /** Copies a photo into the app's files under a name of its own and returns that name. */
    private String copyPhoto(Uri source, long time) {
        // The name is built from the user id and the time, for example "meal_7_1000.jpg" for uid 7
        // at time 1000; copying again with the same time overwrites that file.
        String name = "meal_" + getUserId() + "_" + time + ".jpg";
        // content URIs are opened through the ContentResolver; any other scheme is read as a file
        // path.
        try (InputStream in = "content".equals(source.getScheme())
                ? getContentResolver().openInputStream(source)
                : new java.io.FileInputStream(source.getPath());
             OutputStream out = new FileOutputStream(new File(getFilesDir(), name))) {
            byte[] buffer = new byte[8192];
            int n;
            // Copies in 8 KB chunks until read returns -1 at end of stream.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } catch (IOException | NullPointerException e) {
            Log.e("FM", "Could not copy the meal photo: " + e);
            return null;
        }
        return name;
    }

    private void onPhotoTaken(Uri photo) {
        if (photo == null || loggedMeal == null) {
            return;
        }
        originalPhoto = photo.toString();
        // The copy uses loggedMeal's logged time, so it takes the same file name as a photo copied
        // in logMeal and overwrites it.
        String name = copyPhoto(photo, loggedMeal.getLoggedOn());
        if (name != null) {
            loggedMeal.setPhoto(name);
            if (confirmFragment != null) {
                confirmFragment.loadMealPhoto();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result is posted before the RESULT_OK check, so it goes out for every request,
        // cancelled ones included.
        EventBus.getInstance().post(new ActivityResult(resultCode, data, requestCode));
        if (resultCode != RESULT_OK) {
            return;
        }
        // 1337 is answered from the URI the camera launcher holds, and 1339 from the picker's
        // result data.
        if (requestCode == 1337 && cameraLauncher != null) {
            onPhotoTaken(cameraLauncher.getImageUri());
        } else if (requestCode == 1339 && data != null) {
            onPhotoTaken(new GalleryPicker(this).getPickedImageUri(data));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Posted for every request before this screen checks for 1340.
        EventBus.getInstance().post(new ValueHolder(requestCode, permissions, grantResults));
        // When permission for request 1340 is granted, the gallery picker is opened again.
        if (requestCode == 1340 && grantResults.length > 0
                && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
            new GalleryPicker(this).pickImage();
        }
    }
}
