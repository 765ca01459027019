/*
 * Tests the barcode scanner from the admin menu through to its result sheets. setUp empties the
 * tables, starts a local BackendServer, and stores a logged-in account. startApp launches
 * MainActivity as the launcher would. Other tests build BarcodeCaptureActivity directly to check
 * the camera-permission and flash behaviour. The longest test drives the real scan path. It
 * creates the preview surface by hand, pushes a synthetic NV21 frame containing an EAN-13 code
 * into the shadow camera, and waits for the result or error sheet to appear.
 */
package com.prirovo.healthcare.Barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import backend.BackendServer;

import data.DatabaseHelper;

import com.google.android.material.chip.Chip;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.EAN13Writer;
import com.prirovo.healthcare.AppUtils;
import com.prirovo.healthcare.MainActivity;
import com.prirovo.healthcare.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BarcodeCaptureActivityTest {
    private BackendServer server;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // Tables left by an earlier test in the same process are emptied first.
        DatabaseHelper.getInstance(RuntimeEnvironment.getApplication(), "user1").clearAllTables();
        server = new BackendServer().start(0);
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putString(AppUtils.SERVER_ADDRESS_PREF, server.address()).commit();
        AppUtils.postData(Map.of("script_name", "signup.php", "user_email", "ann@example.com",
                "user_password", "secret"));
        prefs.edit().putInt("uid", 1).putString("email", "ann@example.com").putString("pwd", "secret")
                .putString("intercom_hmac", "h").commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Uses the package's launch intent so MainActivity starts as from the launcher, then idles so
     * work posted during its start, such as menu setup, runs.
     */
    private static MainActivity startApp() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private static boolean scannerItemShown(MainActivity main) {
        // The scanner menu item's visibility is the only thing read from the toolbar.
        return ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_foodscanner).isVisible();
    }

    @Test
    public void adminMenuOpensTheScannerWhichAsksForABarcode() throws Exception {
        // Without the is_admin pref the scanner entry is hidden.
        assertFalse(scannerItemShown(startApp()));

        prefs.edit().putBoolean("is_admin", true).commit();
        MainActivity main = startApp();
        assertTrue(scannerItemShown(main));
        shadowOf(main).clickMenuItem(R.id.action_foodscanner);
        // The main activity must start the scanner for a result with request code 216.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(BarcodeCaptureActivity.class.getName(), started.intent.getComponent().getClassName());
        assertEquals(216, started.requestCode);

        // The camera permission is granted before the scanner is built, so its start finds the
        // permission and shows the prompt instead of asking for it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        BarcodeCaptureActivity scanner = Robolectric.buildActivity(BarcodeCaptureActivity.class, started.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Chip prompt = scanner.findViewById(R.id.bottom_prompt_chip);
        assertEquals(View.VISIBLE, prompt.getVisibility());
        assertEquals("Point your camera at a barcode", prompt.getText().toString());

        // The close button alone must finish the scanner.
        scanner.findViewById(R.id.close_button).performClick();
        assertTrue(scanner.isFinishing());
    }

    @Test
    public void scannerAsksForTheCameraAndLeavesWhenItIsRefused() {
        // No permission has been granted here, so the scanner asks for the camera with request
        // code 1343. Answering that request with a denial must finish it.
        BarcodeCaptureActivity scanner = Robolectric.buildActivity(BarcodeCaptureActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(scanner).getLastRequestedPermission();
        assertEquals(1343, request.requestCode);
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);

        scanner.onRequestPermissionsResult(1343, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(scanner.isFinishing());
    }

    @Test
    public void theFlashButtonDoesNothingWhileTheCameraIsNotOpen() {
        // the camera permission is still being asked for, so no camera is open
        BarcodeCaptureActivity scanner = Robolectric.buildActivity(BarcodeCaptureActivity.class).setup().get();
        View flash = scanner.findViewById(R.id.flash_button);

        flash.performClick();

        // An unselected button shows that the flash was not switched on, and the activity stays
        // open.
        assertFalse(flash.isSelected());
        assertFalse(scanner.isFinishing());
    }

    /** The back camera the scanner's preview opened. */
    private static Camera camera(BarcodeCaptureActivity scanner) {
        // Reads the private cameraSource field and then its camera field by reflection, so
        // renaming either field breaks this helper.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(scanner, "cameraSource"), "camera");
    }

    /** The camera shows an EAN-13 barcode: one NV21 preview frame, dark bars on white. */
    private static void showBarcode(BarcodeCaptureActivity scanner, String ean) throws Exception {
        Camera.Size size = camera(scanner).getParameters().getPreviewSize();
        // The bars are encoded at half the preview width and a quarter of its height.
        BitMatrix bars = new EAN13Writer().encode(ean, BarcodeFormat.EAN_13, size.width / 2, size.height / 4);
        // An NV21 frame holds width × height luma bytes followed by half as many interleaved
        // chroma bytes; a 640 × 480 preview, for example, needs 307200 + 153600 = 460800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // A chroma value of 128 is neutral, so the frame has no colour; the luma part is then set
        // to 235, the white end of the video range.
        Arrays.fill(frame, (byte) 128);
        Arrays.fill(frame, 0, size.width * size.height, (byte) 235);
        for (int y = 0; y < bars.getHeight(); y++) {
            for (int x = 0; x < bars.getWidth(); x++) {
                if (bars.get(x, y)) {
                    // Dark modules get luma 16, the black end of the video range. They are placed
                    // from row height/4 and column width/4, which centres the code horizontally;
                    // in a 640 × 480 frame it covers 320 × 120 pixels starting at (160, 120).
                    frame[(size.height / 4 + y) * size.width + size.width / 4 + x] = 16;
                }
            }
        }
        // Hands the frame to the preview callback as the camera would, which is what starts the
        // decoding.
        shadowOf(camera(scanner)).invokePreviewCallback(frame);
    }

    private static View awaitSheet(BarcodeCaptureActivity scanner, String tag) throws InterruptedException {
        // Polls for up to 100 × 50 ms = 5 s for the sheet's fragment. If it never appears, getView
        // is called on null and throws.
        for (int i = 0; i < 100 && scanner.getSupportFragmentManager().findFragmentByTag(tag) == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return scanner.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    private static void layOut(BarcodeCaptureActivity scanner) {
        // Lays the whole window out at 480 × 800 so the sheet's views get sizes after their
        // visibility changes.
        View root = scanner.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
    }

    @Test
    public void adminScanOfAKnownBarcodeShowsItsFoodAndOfAnUnknownOneTheError() throws Exception {
        prefs.edit().putBoolean("is_admin", true).commit();
        MainActivity main = startApp();
        shadowOf(main).clickMenuItem(R.id.action_foodscanner);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        BarcodeCaptureActivity scanner = Robolectric.buildActivity(BarcodeCaptureActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // the preview's surface comes up and the camera starts
        SurfaceView surface = (SurfaceView) ((ViewGroup) scanner.findViewById(R.id.camera_preview)).getChildAt(0);
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }

        showBarcode(scanner, "4006381333931");
        View result = awaitSheet(scanner, "BarcodeResultFragment");
        assertEquals("Apple and banana smoothie", ((TextView) result.findViewById(R.id.barcode_title)).getText().toString());
        assertEquals("4006381333931", ((TextView) result.findViewById(R.id.barcode_ean)).getText().toString());
        // the sheet covers the camera; it asks for the serving size first, the results come after Continue
        layOut(scanner);
        // The sheet's background must be solid white so that it covers the camera preview.
        assertEquals(Color.WHITE, ((ColorDrawable) result.getBackground()).getColor());
        EditText servingSize = result.findViewById(R.id.barcode_serving_size);
        assertTrue(servingSize.isShown());
        assertFalse(result.findViewById(R.id.barcode_field_container).isShown());
        assertFalse(result.findViewById(R.id.better_performer).isShown());
        // A serving of 250 g scales every per-100 g value by 250 / 100 = 2.5.
        servingSize.setText("250");
        result.findViewById(R.id.barcode_proceed_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        layOut(scanner);
        assertFalse(result.findViewById(R.id.barcode_serving_size_layout).isShown());
        assertTrue(result.findViewById(R.id.food_detail_fructose_number).isShown());
        assertTrue(result.findViewById(R.id.ingredient_detail_fructose_number).isShown());
        // 250 g of it: 2.5 times the excess fructose per 100 g of its food by name (apple, 4.2) and by ingredients
        // (apple, banana and lemon juice: (4.2 + 0.2 + 0) / 3)
        assertEquals("10.5", ((TextView) result.findViewById(R.id.food_detail_fructose_number)).getText().toString());
        // By name 4.2 × 2.5 = 10.5. By ingredients (4.2 + 0.2 + 0) / 3 ≈ 1.47, and 1.47 × 2.5 ≈
        // 3.67, shown to one decimal as "3.7".
        assertEquals("3.7", ((TextView) result.findViewById(R.id.ingredient_detail_fructose_number)).getText().toString());
        RecyclerView similarFoods = result.findViewById(R.id.similar_foods_recycler_view);
        // getChildAt(0) is the first food row laid out by the earlier layOut pass.
        View firstFood = similarFoods.getChildAt(0);
        assertTrue(((TextView) firstFood.findViewById(R.id.similar_food_name)).getText().toString().startsWith("Apple"));
        assertTrue(firstFood.findViewById(R.id.similar_foods_good_bad_1).isShown());
        RecyclerView ingredients = result.findViewById(R.id.similar_ingredients_recycler_view);
        assertEquals("apple", ((TextView) ingredients.getChildAt(0).findViewById(R.id.ingredient_name)).getText().toString());
        // With these numbers the better performer label must read "By food name".
        assertEquals("By food name", ((TextView) result.findViewById(R.id.better_performer_1)).getText().toString());
        assertTrue(result.findViewById(R.id.better_performer).isShown());
        assertTrue(result.findViewById(R.id.submit_feedback_button).isShown());
        assertFalse(result.findViewById(R.id.results_by_food_name_not_found).isShown());

        // back to the camera, a barcode the catalogue does not know
        scanner.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // After back closes the result sheet, the second barcode must lead to the error sheet
        // rather than a result.
        showBarcode(scanner, "5901234123457");
        assertNotNull(awaitSheet(scanner, "PredictionErrorFragment"));
    }
}
