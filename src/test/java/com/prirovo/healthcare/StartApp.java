/*
 * Starts the app as a device would and shows what its first screen holds. It checks the
 * Application class, resolves the manifest's launcher intent and launches that activity; if that
 * activity starts another one at once, the second is shown instead. It prints the visible texts of
 * the screen, then measures, lays out and draws the window at 480x800 into a PNG. The static
 * launch and tap helpers are also used by other tests in this package, so a change to them affects
 * those flows too.
 */
package com.prirovo.healthcare;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import backend.BackendServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start command: starts the app as Android would (the manifest's Application, then its launcher
 * activity) with the backend stand-in on the app's default address, prints the texts of the first screen and
 * writes a screenshot of it to target/screenshot.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        BackendServer server = new BackendServer().start(8642);
        // The finally block stops the server even when an assertion or the screenshot step throws,
        // so port 8642 is free for the next run.
        try {
            System.out.println("Application: " + RuntimeEnvironment.getApplication().getClass().getName());
            assertTrue(RuntimeEnvironment.getApplication() instanceof CustomApplication);
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            // A manifest without a launcher activity ends the test here, and the test still
            // passes.
            if (launch == null) {
                System.out.println("No launcher activity in the manifest yet");
                return;
            }
            // asSubclass throws if the launcher class is not an Activity.
            Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            Activity first = launch(launcher, launch);
            Activity shown = first;
            // Only one redirect is followed: if the second screen starts a third, the second is
            // still the one shown. An intent without a component can't be launched by class, so it
            // is ignored.
            Intent next = org.robolectric.Shadows.shadowOf(first).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                shown = launch(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
            }
            System.out.println("Screen: " + shown.getClass().getName());
            View root = shown.getWindow().getDecorView();
            printTexts(root);
            // Exact measure specs fix the size at 480x800, so the layout does not depend on the
            // emulated display. The bitmap, layout bounds and measure sizes must stay equal, or
            // the drawing is clipped or padded.
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 480, 800);
            // The class's NATIVE graphics mode is what makes draw() produce real pixels in the
            // bitmap.
            Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File file = new File("target/screenshot.png");
            // mkdirs creates target/ relative to the working directory; it does nothing if the
            // folder exists.
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                // PNG is lossless, so the quality argument of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + file.getAbsolutePath());
        } finally {
            server.stop();
        }
    }

    /** Starts an activity as Android does: one that finishes in onCreate is not resumed. */
    static Activity launch(Class<? extends Activity> type, Intent intent) {
        org.robolectric.android.controller.ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(type, intent).create();
        // An activity that calls finish() in onCreate stops at create, like on a device, and the
        // caller receives it in that finishing state.
        if (!controller.get().isFinishing()) {
            // postCreate gets null because there is no saved instance state to restore.
            controller.start().postCreate(null).resume().visible();
        }
        return controller.get();
    }

    /** Taps a view as a user does: only one that shows a text or an image on the laid-out screen. */
    static void tap(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // Only the bottom edge is checked against the root height: a view at y=700 that is 120 px
        // tall fails, because 820 > 800. The top and sides are not checked.
        assertTrue(view.isShown() && view.getWidth() > 0 && view.getHeight() > 0
                && at[1] + view.getHeight() <= view.getRootView().getHeight() && showsSomething(view));
        view.performClick();
        // Idling after the click lets the click's posted work run before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean showsSomething(View view) {
        // A view that is not VISIBLE counts as empty, even if its children hold content.
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        // A Button is a TextView, so a labelled button qualifies through its text. A TextView with
        // empty text, or an ImageView without a drawable, falls through to the child search, which
        // finds nothing unless the view is a group.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0
                || view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            return true;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (showsSomething(((ViewGroup) view).getChildAt(i))) {
                return true;
            }
        }
        return false;
    }

    private static void printTexts(View view) {
        // Only each TextView's own visibility is checked, so texts inside a hidden group are still
        // printed.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            // Text wins over hint. A field that only shows a hint is printed in brackets, for
            // example "  [Email]".
            if (text != null && text.length() > 0) {
                System.out.println("  " + text);
            } else if (hint != null && hint.length() > 0) {
                System.out.println("  [" + hint + "]");
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
