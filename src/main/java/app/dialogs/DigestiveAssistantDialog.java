/*
 * Shows a card-style dialog that promotes a stress blog post. The title, button text and icon are
 * fixed, while the post's title, description and image come from the hosting MainActivity at blog
 * index 2. onCreateView builds the view and also caches the activity for the click handlers, and
 * onStart then sizes the window. The dismiss icon closes the dialog. The main button opens a fixed
 * article address in a Custom Tab styled with the app's primary colour and slide animations.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.prirovo.healthcare.MainActivity;
import com.prirovo.healthcare.R;
import com.squareup.picasso.Picasso;

import androidx.browser.customtabs.CustomTabsIntent;

import java.util.Objects;

import app.ui2.CropSquareTransformation;
import app.ui2.RoundedTransform;


public class DigestiveAssistantDialog extends DialogFragment {
    /**
     * Set in onCreateView and needed by onBlogClick, so the blog button only works once the view
     * exists. The host must be a MainActivity or the cast there fails.
     */
    private MainActivity mainActivity;

    public DigestiveAssistantDialog() {
    }

    private void onDismissClick(View v) {
        dismiss();
    }

    private void onBlogClick(View v) {
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
        // Start animations play when the tab opens; exit animations play when the user returns
        // from it.
        builder.setStartAnimations(mainActivity, R.anim.slide_in_right, R.anim.slide_out_left);
        builder.setExitAnimations(mainActivity, android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        builder.setToolbarColor(ContextCompat.getColor(mainActivity, R.color.healthcare_primary));
        builder.setShowTitle(true);

        CustomTabsIntent customTabsIntent = builder.build();
        customTabsIntent.launchUrl(mainActivity, Uri.parse("https://blog.health-app.example/why-you-should-track-your-stress-levels/"));
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mainActivity = (MainActivity) getActivity();
        View view = inflater.inflate(R.layout.item_digestive_assistant_card, container, false);
        TextView title = view.findViewById(R.id.digestive_assistant_title);
        Button button = view.findViewById(R.id.digestive_assistant_submit_button);
        ImageView thumbsUp = view.findViewById(R.id.digestive_assistant_icon);
        ImageView cancel = view.findViewById(R.id.digestive_assistant_dismiss_button);
        LinearLayout container_lay = view.findViewById(R.id.digestive_assistant_placeholder_container);

        title.setText(R.string.stress_blog_dialog_title);
        button.setText(R.string.digestive_assistant_btn_blog);
        thumbsUp.setImageResource(R.drawable.ic_da_stress);

        LayoutInflater inflater1 = getLayoutInflater();
        // With a non-null root, inflate attaches the new layout into container_lay and returns
        // that root, so the lookups below search inside container_lay.
        View v = inflater1.inflate(R.layout.digestive_assistant_sleep_blog_container, container_lay);
        TextView blogText = v.findViewById(R.id.tv_da_blog_prompt);
        TextView blogTitle = v.findViewById(R.id.tv_blog_title);
        TextView blogDesc = v.findViewById(R.id.tv_blog_description);
        ImageView blogImage = v.findViewById(R.id.iv_da_blog);

        blogText.setText(R.string.stress_blog_dialog_prompt);
        blogTitle.setText(mainActivity.getBlogTitle(2));
        blogDesc.setText(mainActivity.getBlogDescription(2));

        // An empty URL skips the Picasso request, leaving blogImage as the layout defines it.
        if (!mainActivity.getBlogImageUrl(2).equals("")) {
            Picasso.get().load(mainActivity.getBlogImageUrl(2))
                    .transform(new CropSquareTransformation())
                    .transform(new RoundedTransform(50, 4))
                    .into(blogImage);
        }
        cancel.setOnClickListener(view1 -> onDismissClick(view1));
        button.setOnClickListener(view1 -> onBlogClick(view1));
        return view;
    }

    @Override
    public void onStart() {
        Dialog dialog = getDialog();

        if (dialog != null) {
            Window window = dialog.getWindow();
            Point size = new Point();
            Objects.requireNonNull(window);
            window.getWindowManager().getDefaultDisplay().getSize(size);
            // Width is 95 percent of the display width, truncated to an int. For example, a
            // display 1080 px wide gives 1026 px, while the height follows the content.
            int width = (int) (.95 * size.x);
            int height = ViewGroup.LayoutParams.WRAP_CONTENT;
            window.setLayout(width, height);
            window.setGravity(Gravity.CENTER);
        }
        // Layout and gravity are set on the window before the superclass starts and shows the
        // dialog.
        super.onStart();
    }
}
