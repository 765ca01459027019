/*
 * Shows the confirmation screen after a meal is logged in MealLogActivity: the meal's label, time,
 * photo and seven FODMAP bars computed by NutritionCalculator from the meal's contents. onCreate
 * unpacks the meal and the original photo path from the arguments built by newInstance, then
 * schedules breath-test reminders through NotificationAdapter and keeps their ids. onCreateView
 * binds the views, fills them via populateMealDetails, picks the heading from walkthrough
 * preferences, and loads or downloads the photo. The done, dismiss and don't-set controls all end
 * in activity.completeMealLog and activity.closeConfirmation. Only the reject path cancels the
 * scheduled reminders and bumps a rejection count in shared preferences.
 */
package app.dialogs;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.chart.NutritionCalculator;
import app.data.MealDatabase;
import app.data.NotificationAdapter;
import app.data.BreathTestRepository;
import app.notification.ScheduledNotification;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.prirovo.healthcare.AppUtils;
import com.prirovo.healthcare.BarView;
import com.prirovo.healthcare.DataTypes.FodmapDetail;
import com.prirovo.healthcare.DataTypes.MealContent;
import com.prirovo.healthcare.DataTypes.MealWrapper;
import com.prirovo.healthcare.DataTypes.NotificationType;
import com.prirovo.healthcare.DataTypes.Units;
import com.prirovo.healthcare.MealLogActivity;
import com.prirovo.healthcare.R;
import com.scwang.wave.MultiWaveHeader;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Must be hosted by a MealLogActivity, since onCreate casts getActivity() to it and every handler
 * calls back into it.
 */
public class MealLogConfirmFragment extends Fragment {

    ////////////////////////////////
    // properties
    ////////////////////////////////
    private MealLogActivity activity;
    private ImageView mealIcon;
    private TextView labelView;
    private TextView sublabelView ;
    private TextView timeView;
    private TextView headingView;
    private MealWrapper meal;
    private ImageView mealImage;
    private ImageView dismissButton;
    /**
     * Ids of the reminders scheduled in onCreate, taken from the key set of the map
     * createBreathAlarms returns. The list is empty when AppUtils.shouldSkipBreathReminders says
     * to skip, so cancelling then does nothing.
     */
    private ArrayList<Integer> hourlyBreathReminders;
    private RelativeLayout fodmapContainer;
    private RelativeLayout imageContainer;
    private MultiWaveHeader waveHeader;
    private Button doneButton;
    private TextView dontSetView;
    /**
     * Photo path string passed to newInstance. When it is non-null, completing the log calls
     * applyPhotoTimestamp to delete the database photo entry matching this photo's EXIF time.
     */
    private String originalPhoto;

    ////////////////////////////////
    // event handling
    ////////////////////////////////
    private void onRejectReminders(SharedPreferences shp, View view) {

        // update the number of consecutive times the user rejected reminders.
        int num_rejections = shp.getInt("hourly breath reminders rejection count", 0);
        // The pre-increment stores the new value, e.g. a stored 2 becomes 3. onDoneClicked on a
        // recent meal resets it to 0, so it counts consecutive rejections.
        shp.edit().putInt("hourly breath reminders rejection count", ++num_rejections).apply();

        // cancel created reminders for Breath Test at certain hours
        for (int id : hourlyBreathReminders) {
            // Only the ids captured in onCreate are cancelled; other breath notifications are left
            // alone.
            ScheduledNotification.cancel(activity, id);
        }

        // The meal is still saved when reminders are rejected; only the reminders are dropped.
        activity.completeMealLog();

            if (originalPhoto != null) {
                applyPhotoTimestamp();
            }

        activity.closeConfirmation();

    }

    private void onDoneClicked(SharedPreferences shp, View view) {

        // Three hours is 1000*60*60*3 = 10,800,000 ms, which fits in an int. A meal eaten four
        // hours ago gets routed through dontSetView's handler, which cancels its reminders,
        // increments the rejection count, completes the log and closes the confirmation.
        if (System.currentTimeMillis() - meal.consumed_on  > 1000 * 60 * 60 * 3) {
            dontSetView.callOnClick();
        }
        else {
            // A recent meal keeps its reminders, so the consecutive rejection count goes back to
            // 0.
            shp.edit().putInt("hourly breath reminders rejection count", 0).apply();
            activity.completeMealLog();
            if(originalPhoto != null) {
                applyPhotoTimestamp();
            }
        }

        activity.closeConfirmation();
    }

    private void onDismissClicked(View view) {
        // Dismissing counts as rejecting the reminders: the same handler cancels them, increments
        // the count and still completes the log.
        dontSetView.callOnClick();
    }

    /**
     * Instances come from newInstance, which supplies the arguments onCreate reads.
     */
    private MealLogConfirmFragment() {
    }

    /**
     * Shows the file only when it is readable; otherwise it clears the image rather than leaving a
     * previous one in place.
     */
    private void showPhoto(File f, ImageView targetImage, String photo_path) {
        if (f.canRead()) {
            targetImage.setImageURI(Uri.parse(f.toString()));
        }
        else {
            targetImage.setImageDrawable(null);
        }
    }

    private void openPhotoOptions(DualSelectionDialog photo_options, View view) {
        AppUtils.showDialog(activity, photo_options);
    }

    /**
     * Stores the meal as a Parcelable and the photo path as a string under the keys onCreate reads
     * back. A null path_to_photo means applyPhotoTimestamp is never called.
     */
    public static MealLogConfirmFragment newInstance(MealWrapper meal, String path_to_photo) {
        MealLogConfirmFragment fragment = new MealLogConfirmFragment();
        Bundle args = new Bundle();
        args.putParcelable("meal_wrapper", meal);
        args.putString("original_photo", path_to_photo);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Parses the photo's EXIF DateTime tag with the pattern yyyy:MM:dd hh:mm:ss into epoch
     * milliseconds in the default time zone. It then deletes the MealDatabase photo entry stored
     * under that timestamp. Any failure, such as an unreadable file, a missing tag or an
     * unparsable date, is caught and only printed, so meal logging carries on.
     */
    private void applyPhotoTimestamp() {
        Uri photo_uri =  Uri.parse(originalPhoto);
        try {
            androidx.exifinterface.media.ExifInterface originalMeta = new androidx.exifinterface.media.ExifInterface((photo_uri.getPath()));
            String photo_date = originalMeta.getAttribute("DateTime");
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy:MM:dd hh:mm:ss");
            Date photo_time = sdf.parse(photo_date);
            long timeStamp = photo_time.getTime();

            MealDatabase mealDatabase = new MealDatabase(activity);
            mealDatabase.deletePhoto(timeStamp);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    ////////////////////////////////
    // helper methods
    ////////////////////////////////
    private void populateMealDetails() {

        // Totals come from the database entries for the meal's contents. The percentage fields
        // drive the bars below, and hasUnknownUnits switches every bar to a striped style.
        NutritionCalculator nutritionCalc =  new NutritionCalculator();
        NutritionCalculator.NutritionTotals nutritionTotals =
                nutritionCalc.calculateTotalsFromDb(meal.getMealContents(), activity );

        boolean ifMeal = meal.getIsMeal();
        labelView.setText(meal.label);
        sublabelView.setText(meal.getSubLabel());
        mealIcon.setVisibility(ifMeal ? View.VISIBLE : View.GONE);
        // Example: 'Apple' (5 characters) plus 'medium' (6) makes 11, so the sublabel shows. A
        // 15-character label with a 6-character sublabel makes 21, which hides it.
        sublabelView.setVisibility( (meal.label.length() + meal.getSubLabel().length() < 20) ? View.VISIBLE : View.GONE);
        Calendar mealDate = Calendar.getInstance();
        mealDate.setTimeInMillis(meal.consumed_on);
        // Same three-hour rule as onDoneClicked: an older meal gets an OK button and no don't-set
        // option, because its reminders are not kept.
        if( System.currentTimeMillis() - meal.consumed_on > 1000 * 60 * 60 * 3){
            doneButton.setText(R.string.ok);
            dontSetView.setVisibility(View.INVISIBLE);

        }else{
            doneButton.setText(R.string.btsf_see_you_in_an_hour);
            dontSetView.setVisibility(View.VISIBLE);

        }
        String system_time;
        // Today and yesterday get a relative word plus AppUtils.formatTime; any older date leaves
        // the time text empty.
        if (AppUtils.isToday(mealDate)) {
            system_time = getString(R.string.today) + " at " +  AppUtils.formatTime(meal.consumed_on );
        }
        else if (AppUtils.isYesterday(mealDate)) {
            system_time = getString(R.string.yesterday) + " at " + AppUtils.formatTime(meal.consumed_on );
        }
        else {
            SimpleDateFormat out_format = new SimpleDateFormat("EEE, d MMM", Locale.US);

            out_format.format(mealDate.getTime());
            system_time = "";
        }
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
        // Records the meal's consumption time under 'time of meal log' each time the details are
        // populated.
        sp.edit().putLong("time of meal log", meal.consumed_on).apply();
        timeView.setText(system_time);

        // a single food hides the meal icon
        if (meal.getMealContents().size() == 1) {
            MealContent c = meal.getMealContents().get(0);
            mealIcon.setVisibility(View.GONE);
            if (Units.LABEL.containsKey(c.units_id)) {
                String unit_label = Units.LABEL.get(c.units_id);
            }
        }

        // Each entry pairs one FODMAP type's percentage and amount with its bar and value view
        // ids. The loop below relies on there being exactly seven entries.
        FodmapDetail f[] = new FodmapDetail[]{
                new FodmapDetail(nutritionTotals.fructose_percentage, nutritionTotals.fructose, R.id.food_detail_fructose_bar, R.id.tv_fructose_value),
                new FodmapDetail(nutritionTotals.lactose_percentage, nutritionTotals.lactose, R.id.food_detail_lactose_bar, R.id.tv_lactose_value),
                new FodmapDetail(nutritionTotals.sorbitol_percentage, nutritionTotals.sorbitol, R.id.food_detail_sorbitol_bar, R.id.tv_sorbitol_value),
                new FodmapDetail(nutritionTotals.inulin_percentage, nutritionTotals.inulin, R.id.food_detail_inulin_bar, R.id.tv_inulin_value),
                new FodmapDetail(nutritionTotals.mannitol_percentage, nutritionTotals.mannitol, R.id.food_detail_mannitol_bar, R.id.tv_mannitol_value),
                new FodmapDetail(nutritionTotals.gos_percentage, nutritionTotals.gos, R.id.food_detail_gos_bar, R.id.tv_gos_value),
                new FodmapDetail(nutritionTotals.fos_percentage, nutritionTotals.fos, R.id.food_detail_fos_bar, R.id.tv_fos_value)
        };

        for (int i = 0; i <7; i++) {
            FodmapDetail dt = f[i];
            TextView fodmap = (TextView) fodmapContainer.findViewById(dt.tv_res_id);
            BarView bar = (BarView) fodmapContainer.findViewById(dt.bar_res_id);
            bar.setHasStripe(nutritionTotals.hasUnknownUnits);
            // Percentages above 1 are clamped, so 1.4 draws a full bar.
            bar.setPercentage(Math.min(dt.percentage, 1));
        }

        // Only the mannitol, GOS and FOS rows collapse, when their share is 0.05 or less: 0.04
        // hides the row and 0.06 shows it. The other four rows keep the visibility set by the
        // layout.
        fodmapContainer.findViewById(R.id.food_detail_mannitol_row).setVisibility(
                (nutritionTotals.mannitol_percentage > .05) ? View.VISIBLE : View.GONE
        );
        fodmapContainer.findViewById(R.id.food_detail_gos_row).setVisibility(
                (nutritionTotals.gos_percentage > .05) ? View.VISIBLE : View.GONE
        );
        fodmapContainer.findViewById(R.id.food_detail_fos_row).setVisibility(
                (nutritionTotals.fos_percentage > .05) ? View.VISIBLE : View.GONE
        );
    }

    ////////////////////////////////
    // Fragment life cycle methods
    ////////////////////////////////

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The arguments set by newInstance are required here, since the reminder scheduling below
        // reads meal.consumed_on.
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            meal = getArguments().getParcelable("meal_wrapper");
            originalPhoto = getArguments().getString("original_photo");
        }

        activity = (MealLogActivity)getActivity();

        NotificationAdapter notificationAdapter = new NotificationAdapter(activity);
        BreathTestRepository testData = new BreathTestRepository(activity);

        // Reminders are scheduled as soon as the fragment is created, before the user answers.
        // createBreathAlarms receives the meal time and the count of scores recorded from the
        // start of today until now. Only the keys of the returned map are kept, as notification
        // ids.
        if(!AppUtils.shouldSkipBreathReminders(activity)) {

            hourlyBreathReminders = new ArrayList<>(
                    notificationAdapter.createBreathAlarms(meal.consumed_on,
                            testData.getScoreSeries(activity.getUserId(),
                                                AppUtils.startOfDay(System.currentTimeMillis()),
                                                System.currentTimeMillis()).size()
                                                ).keySet());
        } else {
            hourlyBreathReminders = new ArrayList<>();
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        View view = inflater.inflate(R.layout.fragment_meal_log_confirm, container, false);
        doneButton = view.findViewById(R.id.btnDone);
        dontSetView = view.findViewById(R.id.tvDontSet);
        dontSetView.setVisibility(View.VISIBLE);
        labelView = view.findViewById(R.id.tv_food_label);
        sublabelView = view.findViewById(R.id.tv_food_sublabel);
        timeView = view.findViewById(R.id.tv_time);
        mealIcon = view.findViewById(R.id.meal_icon);
        dismissButton = view.findViewById(R.id.meal_log_dismiss_button);
        mealImage = view.findViewById(R.id.iv_meal_image);
        headingView = view.findViewById(R.id.tv_heading);
        waveHeader = view.findViewById(R.id.header_wave);
        waveHeader.setVelocity(4);
        waveHeader.setProgress(1);
        waveHeader.start();
        waveHeader.setGradientAngle(45);
        waveHeader.setWaveHeight(35);
            waveHeader.setStartColor(activity.getResources().getColor(R.color.wave_animation));
            waveHeader.setCloseColor(activity.getResources().getColor(R.color.wave_animation));
        fodmapContainer = view.findViewById(R.id.FODMAP_detail_container);
        imageContainer = view.findViewById(R.id.rl_image_container);

        // The FODMAP rows are inflated into fodmapContainer before populateMealDetails looks up
        // their bars and rows inside it.
        getLayoutInflater().inflate(R.layout.fodmap_content_container_clean, fodmapContainer);

        ArrayList<Integer> ids = new ArrayList<>(new NotificationAdapter(activity).getNonRepeatingIdsByType(NotificationType.BREATH));
        new ArrayList<>(ids).removeAll(hourlyBreathReminders);
        populateMealDetails();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
        // First-meal walkthrough: a 'User progress' of 1 or walkthrough step 20 shows a
        // congratulation heading, a NEXT button and no don't-set option, then sets progress to 7.
        // Otherwise progress becomes -1 and the three-hour rule picks the button text.
        if(sp.getInt("User progress", 0) == 1
                    || getWalkthroughStep() == 20 ){
            headingView.setText("Congrats on logging your first meal!");
            doneButton.setText("NEXT");
            dontSetView.setVisibility(View.INVISIBLE);
            sp.edit().putInt("User progress", 7).apply();


        }else{
            headingView.setText("Meal Logged!");

            dontSetView.setVisibility(View.VISIBLE);
            sp.edit().putInt("User progress", -1).apply();
            if( System.currentTimeMillis() - meal.consumed_on > 1000 * 60 * 60 * 3){
                doneButton.setText(R.string.ok);
                dontSetView.setVisibility(View.INVISIBLE);

            }else{
                doneButton.setText(R.string.btsf_see_you_in_an_hour);
                dontSetView.setVisibility(View.VISIBLE);

            }
        }
         final DualSelectionDialog photo_options = DualSelectionDialog.newInstance(
                 "Add Photo",
                 "Take Photo",
                 "From Gallery",
                 R.drawable.ic_photo_camera,
                 R.drawable.ic_gallery_1);

        photo_options.setSelectionListener(new DualSelectionDialog.SelectionListener() {
            @Override
            public void onFirstOptionSelected() {
                photo_options.dismiss();
                activity.openCamera(true);

            }
            @Override
            public void onSecondOptionSelected() {
                photo_options.dismiss();
                activity.openGallery(true);

            }
        });

        // When the meal names a photo, the copy in the app files directory is used. If that file
        // is missing, it is downloaded by its storage key and shown once the transfer completes.
        if(meal.getPhoto()!= null && meal.getPhoto().length() > 0){
            final File file = new File(activity.getFilesDir(), meal.getPhoto());
            if( !file.exists() ){

                String key = AppUtils.PhotoStorage.getPhotoKey(activity.getUserId(), meal.getPhoto());

                TransferListener downloadListener = new TransferListener() {

                    @Override
                    public void onStateChanged( int id, TransferState state) {
                        if(state == TransferState.COMPLETED) {
                            showPhoto(file, mealImage, meal.getPhoto());
                        }
                    }

                    @Override
                    public void onProgressChanged( int id, long bytesCurrent, long bytesTotal) {
                    }

                    @Override
                    public void onError( int id, Exception ex) {

                        //If a exception is found during the download, we unlock the photo button so the user still can add a photo

                        imageContainer.setOnClickListener((v)-> openPhotoOptions(photo_options, v));
                    }
                };

                // The download runs asynchronously, so the image stays empty until onStateChanged
                // reports COMPLETED.
                new AppUtils.PhotoStorage.DownloadTask(activity, file, downloadListener).execute(key);
            }
            else {
                showPhoto(file, mealImage, meal.getPhoto());
            }
        }
        else {
            // show the photo options dialog button
            // so that the user can choose to add a photo for this meal
           imageContainer.setOnClickListener((v)->openPhotoOptions(photo_options, v));

        }


        // Listeners are attached last, after every view is bound and hourlyBreathReminders is
        // filled by onCreate.
        SharedPreferences s_p = PreferenceManager.getDefaultSharedPreferences(activity);
        dontSetView.setOnClickListener((v)->onRejectReminders(s_p, v));
        doneButton.setOnClickListener((v)->onDoneClicked(s_p, v));
        dismissButton.setOnClickListener((v)->onDismissClicked(v));

        return view;
    }

    /**
     * Returns the '6wp walkthrough steps' preference, or -1 when it was never set.
     */
    public int getWalkthroughStep() {
        SharedPreferences shp = PreferenceManager.getDefaultSharedPreferences(getContext());
        int progress = shp.getInt("6wp walkthrough steps", -1);
        return progress;
    }

    /**
     * Repeats the photo load from onCreateView, using the local file if present and otherwise a
     * download shown on completion. Here a download error does nothing, so the photo options are
     * not made clickable.
     */
    public void loadMealPhoto(){
        if(meal.getPhoto()!= null && meal.getPhoto().length() > 0){
            final File photoFile = new File(activity.getFilesDir(), meal.getPhoto());
            if( !photoFile.exists() ){

                String key = AppUtils.PhotoStorage.getPhotoKey(activity.getUserId(),  meal.getPhoto());

                TransferListener downloadListener = new TransferListener() {

                    @Override
                    public void onStateChanged( int id, TransferState state) {
                        if(state == TransferState.COMPLETED) {
                            showPhoto(photoFile, mealImage, meal.getPhoto());
                        }
                    }

                    @Override
                    public void onProgressChanged( int id, long bytesCurrent, long bytesTotal) {
                    }

                    @Override
                    public void onError( int id, Exception ex) {
                    }
                };

                new AppUtils.PhotoStorage.DownloadTask(activity, photoFile, downloadListener).execute(key);
            }
            else {
                    showPhoto(photoFile, mealImage, meal.getPhoto());

            }
        }
    }
}
