/*
 * Reuses the digestive assistant card layout to offer two sleep blog posts, filling its
 * placeholder with two copies of a blog row. Each row's title, description and image come from
 * MainActivity. Tapping a row opens its post in a Custom Tab with slide animations and the primary
 * toolbar colour, while the close icon and the submit button only dismiss. onStart widens the
 * window to 95% of the screen before the dialog is shown.
 */
package app.dialogs;

import androidx.core.content.ContextCompat;
import android.app.Dialog;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import androidx.browser.customtabs.CustomTabsIntent;
import app.ui2.CropSquareTransformation;
import app.ui2.RoundedTransform;

import com.prirovo.healthcare.MainActivity;
import com.prirovo.healthcare.R;
import com.squareup.picasso.Picasso;

import java.util.Objects;

/**
 * Digestive Assistant dialog which prompts the user to read blog posts about sleep.
 */
public class SleepBlogDialog extends DialogFragment {

    /**
     * Set in onCreateView. The host must be a MainActivity, which supplies the blog texts and
     * images and serves as the context for the Custom Tabs.
     */
    private MainActivity activity;

    public SleepBlogDialog() { }

    private void onDismissClicked(View view) {
        dismiss();
    }

    private void onSubmitClicked(View view) {
        dismiss();
    }

    /**
     * Builds a new Custom Tabs intent on each tap; the second blog's handler repeats these
     * settings with a different address.
     */
    private void onFirstBlogClicked(View view) {
        // Open in app browser.
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
        builder.setStartAnimations(activity,
                R.anim.slide_in_right, R.anim.slide_out_left);
        builder.setExitAnimations(activity,
                android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        builder.setToolbarColor(ContextCompat.getColor(activity, R.color.healthcare_primary));
        builder.setShowTitle(true);
        CustomTabsIntent myTabBuilder = builder.build();
        // Opens the page in a Custom Tab, with the start animations played on entry and the exit
        // ones on return.
        myTabBuilder.launchUrl(activity, Uri.parse("https://blog.company.example/sleep-your-microbiome"));

    }

    private void onSecondBlogClicked(View view) {
        // Open in app browser.
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
        builder.setStartAnimations(activity,
                R.anim.slide_in_right, R.anim.slide_out_left);
        builder.setExitAnimations(activity,
                android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        builder.setToolbarColor(ContextCompat.getColor(activity, R.color.healthcare_primary));
        builder.setShowTitle(true);
        CustomTabsIntent myTabBuilder = builder.build();
        myTabBuilder.launchUrl(activity, Uri.parse("https://blog.company.example/why-you-should-track-your-sleep/"));

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        this.activity = (MainActivity) getActivity();

        // Create dialog body view.
        View digestiveAssistantContainerView = inflater.inflate(R.layout.item_digestive_assistant_card, container, false);

        TextView titleTv = (TextView) digestiveAssistantContainerView.findViewById(R.id.digestive_assistant_title);
        Button submitBtn = (Button) digestiveAssistantContainerView.findViewById(R.id.digestive_assistant_submit_button);
        ImageView titleImage = (ImageView) digestiveAssistantContainerView.findViewById(R.id.digestive_assistant_icon);
        ImageView closeIv = (ImageView) digestiveAssistantContainerView.findViewById(R.id.digestive_assistant_dismiss_button);
        LinearLayout phContainer = (LinearLayout) digestiveAssistantContainerView.findViewById(R.id.digestive_assistant_placeholder_container);

        titleTv.setText(R.string.sleep_blog_dialog_title);
        submitBtn.setText(R.string.sleep_blog_dialog_btn);
        titleImage.setImageResource(R.drawable.ic_da_sleep);

        // Because a root is passed, inflate attaches the row to phContainer and returns
        // phContainer itself, so the lookups and the click listener below act on the whole
        // placeholder.
        View sleepBlogDialogView = getLayoutInflater().inflate(R.layout.digestive_assistant_sleep_blog_container, phContainer);
        // These lookups run before the second row is inflated, so they can only find the first
        // row's views.
        TextView blog1DescriptionTv = sleepBlogDialogView.findViewById(R.id.tv_da_blog_prompt);
        TextView blog1TitleTv = sleepBlogDialogView.findViewById(R.id.tv_blog_title);
        TextView blog1DetailTv = sleepBlogDialogView.findViewById(R.id.tv_blog_description);
        ImageView blog1IconIv = sleepBlogDialogView.findViewById(R.id.iv_da_blog);
        // This container belongs to the first row and receives the second copy below.
        LinearLayout secondContainerLayout = sleepBlogDialogView.findViewById(R.id.second_blog_container);
        blog1DescriptionTv.setText(R.string.sleep_blog_dialog_prompt);
        blog1TitleTv.setText(activity.getBlogTitle(1));
        blog1DetailTv.setText(activity.getBlogDescription(1));
        // Picasso is called only for a non-empty URL; it crops the image to a square first and
        // then rounds it, in the order the transforms are added.
        if(!activity.getBlogImageUrl(1).equals(""))
            Picasso.get().load(activity.getBlogImageUrl(1)).transform(new CropSquareTransformation()).transform(new RoundedTransform(50, 4)).into(blog1IconIv);

        // Returns secondContainerLayout, which is nested inside the first row, so the lookups
        // below find only the second copy's views.
        View sleepBlogDialogView2 = getLayoutInflater().inflate(R.layout.digestive_assistant_sleep_blog_container, secondContainerLayout);
        TextView blog2DescriptionTv = sleepBlogDialogView2.findViewById(R.id.tv_da_blog_prompt);
        TextView blog2TitleTv = sleepBlogDialogView2.findViewById(R.id.tv_blog_title);
        TextView blog2DetailTv = sleepBlogDialogView2.findViewById(R.id.tv_blog_description);
        ImageView blog2IconIv = sleepBlogDialogView2.findViewById(R.id.iv_da_blog);
        // The prompt line is hidden here, so it shows only once, above the first row.
        blog2DescriptionTv.setVisibility(View.GONE);
        blog2TitleTv.setText(activity.getBlogTitle(3));
        blog2DetailTv.setText(activity.getBlogDescription(3));
        if(!activity.getBlogImageUrl(3).equals(""))
            Picasso.get().load(activity.getBlogImageUrl(3)).transform(new CropSquareTransformation()).transform(new RoundedTransform(50, 4)).into(blog2IconIv);

        closeIv.setOnClickListener(this::onDismissClicked);
        submitBtn.setOnClickListener(this::onSubmitClicked);
        // The second container sits inside the first row and has its own listener, so taps on it
        // open the second post while taps elsewhere in the placeholder open the first.
        sleepBlogDialogView.setOnClickListener(this::onFirstBlogClicked);
        sleepBlogDialogView2.setOnClickListener(this::onSecondBlogClicked);

        return digestiveAssistantContainerView;
    }

    @Override
    public void onStart() {

        // Determine screen dimensions and adjust dialog size accordingly.
        Dialog dialog = getDialog();
        if (dialog != null) {
            Window window = dialog.getWindow();
            Point screenSize = new Point();
            // requireNonNull throws at once if the dialog has no window.
            Objects.requireNonNull(window)
                    .getWindowManager()
                    .getDefaultDisplay()
                    .getSize(screenSize);
            int screenWidth = screenSize.x;
            // e.g. 1080 px gives 1026 px; the height wraps the content.
            double widthToUse = screenWidth * 0.95;
            int height = ViewGroup.LayoutParams.WRAP_CONTENT;
            window.setLayout((int) widthToUse, height);
            window.setGravity(Gravity.CENTER);
        }

        // Called last because DialogFragment.onStart is where the dialog is shown, so the new size
        // and centre gravity are already in place.
        super.onStart();
    }
}
