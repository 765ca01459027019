/*
 * Configures a host AppCompatActivity, which it wraps rather than extends, as a drag-to-dismiss
 * screen. onCreate reads the options from the intent extras, sets the subclass's layout, and looks
 * up the progress bar, toolbar, app bar and status-bar header. It then sets up the toolbar, the
 * dismiss layout and the background, in that order. The extras are read first because every later
 * step depends on the flags they set. Subclasses supply the layout through getLayoutId and read
 * the stored options through the getters once the base onCreate has run.
 */
package dragdismiss;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;

import dismisscore.IconResources;
import dismisscore.ViewIds;

import dismissutil.ProgressStyler;
import dismissutil.StatusBarUtils;

import xyz.klinker.android.drag_dismiss.DragDismissIntentBuilder;
import xyz.klinker.android.drag_dismiss.view.ElasticDragDismissFrameLayout;

public abstract class BaseDragDismissActivity {

    /**
     * The host activity; every view lookup and finish call goes through it.
     */
    protected AppCompatActivity activity;
    private ProgressBar progressBar;
    private Toolbar toolbar;
    private AppBarLayout appBarLayout;
    private View header;

    /**
     * Protected so that subclasses can decide whether their content needs a top margin below the
     * status bar.
     */
    protected boolean drawUnderStatusBar;
    private int primaryColor;
    private String dragElasticity;
    private boolean showToolbar;
    private boolean scrollToolbar;
    private String toolbarTitle;
    private String baseTheme;
    private boolean fullscreenTablets;

    BaseDragDismissActivity(AppCompatActivity activity) {
        this.activity = activity;
    }

    /**
     * Always tints the progress bar with the primary colour. Only the BLACK theme also paints the
     * background view black; other themes keep the layout's background.
     */
    private void applyWindowBackground() {
        ProgressStyler.tint(progressBar, primaryColor);

        if (DragDismissIntentBuilder.Theme.BLACK.name().equals(baseTheme)) {
            View background = activity.findViewById(ViewIds.background);
            background.setBackgroundColor(Color.BLACK);
        }
    }

    /**
     * Missing boolean extras default to false for drawing under the status bar and for fullscreen
     * tablets, and to true for scrolling and showing the toolbar. Missing strings stay null, which
     * matches no enum name, so they take the default branches.
     */
    private void readIntentExtras() {
        dragElasticity = activity.getIntent().getStringExtra("extra_drag_elasticity");
        baseTheme = activity.getIntent().getStringExtra("extra_base_theme");

        // Night mode: light for LIGHT, dark for DARK and BLACK, by time of day otherwise
        if (DragDismissIntentBuilder.Theme.LIGHT.name().equals(baseTheme)) {
            activity.getDelegate().setLocalNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        } else if (DragDismissIntentBuilder.Theme.DARK.name().equals(baseTheme)) {
            activity.getDelegate().setLocalNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else if (DragDismissIntentBuilder.Theme.BLACK.name().equals(baseTheme)) {
            activity.getDelegate().setLocalNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            activity.getDelegate().setLocalNightMode(AppCompatDelegate.MODE_NIGHT_AUTO_TIME);
        }

        drawUnderStatusBar = activity.getIntent().getBooleanExtra("extra_draw_under_status_bar", false);
        fullscreenTablets = activity.getIntent().getBooleanExtra("extra_fullscreen_tablets", false);
        scrollToolbar = activity.getIntent().getBooleanExtra("extra_scroll_toolbar", true);
        showToolbar = activity.getIntent().getBooleanExtra("extra_show_toolbar", true);
        toolbarTitle = activity.getIntent().getStringExtra("extra_toolbar_title");
        primaryColor = activity.getIntent().getIntExtra("extra_primary_color", DragDismissIntentBuilder.DEFAULT_PRIMARY_COLOR);
    }

    private void setupDismiss() {
        ElasticDragDismissFrameLayout dismissLayout = activity.findViewById(ViewIds.dragDismissLayout);

        // With fullscreenTablets both side areas are hidden and the drag layout is widened to the
        // full width. Otherwise a tap on either side area finishes the activity with its exit
        // transition.
        if (fullscreenTablets) {
            activity.findViewById(ViewIds.sideArea1).setVisibility(View.GONE);
            activity.findViewById(ViewIds.sideArea2).setVisibility(View.GONE);

            dismissLayout.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            // Asks for a redraw after the width in the layout params has been changed.
            dismissLayout.invalidate();
        } else {
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.supportFinishAfterTransition();
                }
            };
            activity.findViewById(ViewIds.sideArea1).setOnClickListener(onClickListener);
            activity.findViewById(ViewIds.sideArea2).setOnClickListener(onClickListener);
        }

        // This callback calls the base onDragDismissed() first, then finishes the activity with its exit
        // transition.
        dismissLayout.addListener(new ElasticDragDismissFrameLayout.ElasticDragDismissCallback() {
            @Override
            public void onDragDismissed() {
                super.onDragDismissed();
                activity.supportFinishAfterTransition();
            }
        });

        // Elasticity comes from the size name: XXLARGE 1.75, XLARGE 1.25, LARGE 0.9. Any other
        // value, including a missing extra, gets 0.5. Only the two largest sizes also call halfDistanceRequired().
        if (DragDismissIntentBuilder.DragElasticity.XXLARGE.name().equals(dragElasticity)) {
            dismissLayout.setDragElasticity(1.75f);
            dismissLayout.halfDistanceRequired();
        } else if (DragDismissIntentBuilder.DragElasticity.XLARGE.name().equals(dragElasticity)) {
            dismissLayout.setDragElasticity(1.25f);
            dismissLayout.halfDistanceRequired();
        } else if (DragDismissIntentBuilder.DragElasticity.LARGE.name().equals(dragElasticity)) {
            dismissLayout.setDragElasticity(0.9f);
        } else {
            dismissLayout.setDragElasticity(0.5f);
        }
    }

    /**
     * Needs toolbar, header and appBarLayout, which onCreate looks up just before calling this.
     */
    private void setupToolbar() {
        // Toolbar
        activity.setSupportActionBar(toolbar);
        // The action bar can be null, so the up arrow, the home icon and the title are set only
        // when it exists.
        if (activity.getSupportActionBar() != null) {
            activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            activity.getSupportActionBar().setHomeAsUpIndicator(IconResources.homeIcon);
            activity.getSupportActionBar().setTitle(toolbarTitle);
        }

        // A hidden toolbar still receives the status-bar margin below.
        if (!showToolbar) {
            toolbar.setVisibility(View.GONE);
        }

        // Fix Status Bar
        int statusBarHeight = StatusBarUtils.getStatusBarHeight(activity);
        // The header is sized to the status bar. The top margin then goes on the app bar when the
        // layout has one, and on the toolbar otherwise. The cast requires that view's parent to be
        // a CoordinatorLayout.
        header.getLayoutParams().height = statusBarHeight;
        if (appBarLayout == null) {
            CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) toolbar.getLayoutParams();
            params.topMargin = statusBarHeight;
        } else {
            CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams();
            params.topMargin = statusBarHeight;
        }
    }

    public int getPrimaryColor() {
        return primaryColor;
    }

    public View getHeader() {
        return header;
    }

    public Toolbar getToolbar() {
        return toolbar;
    }

    /**
     * The order matters. Night mode and the flags come before setContentView, the views must be
     * found before the setup steps use them, and the subclass onCreate runs only after all of
     * this.
     */
    public void onCreate(Bundle savedInstanceState) {
        readIntentExtras();
        activity.setContentView(getLayoutId());
        progressBar = activity.findViewById(ViewIds.progress);
        toolbar = activity.findViewById(ViewIds.toolbar);
        appBarLayout = activity.findViewById(ViewIds.appBar);
        header = activity.findViewById(ViewIds.statusBar);

        setupToolbar();
        setupDismiss();
        applyWindowBackground();
    }

    /**
     * This is package-private, so only subclasses in the same package can provide the layout.
     */
    abstract int getLayoutId();

    public boolean isScrollToolbar() {
        return scrollToolbar;
    }

    public boolean isShowToolbar() {
        return showToolbar;
    }
}
