/*
 * Robolectric tests for the barcode scanner bridge. Each test starts the app through Page and asks
 * for showScanner, then plays Android's part: it starts the BarcodeScanner activity from the
 * launched intent, hands its preview a surface and feeds NV21 frames to its camera shadow. The
 * scanner's result goes back to MainActivity through receiveResult on the same intent, and the
 * page's answer is read from the callback. The started field carries that intent from openScanner
 * to returnResult, so openScanner must run first in each test.
 */
package com.zallelix.xcahost.module.barcodescanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.Surface;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.zallelix.xcahost.Page;
import com.zallelix.xcahost.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import java.lang.reflect.Field;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class XCBarcodeScannerHandlerTest {
    /**
     * Intent of the scanner that openScanner launched; returnResult needs it so MainActivity can
     * match the result to its request.
     */
    private Intent started;

    @Test
    public void scannerDecodesTheBarcodeInTheCameraFrame() throws Exception {
        Page page = cameraPage();
        int id = page.call("barcodescanner", "showScanner", "{\"format\":\"barcode\"}");
        BarcodeScanner scanner = openScanner(page);

        // A blank frame holds no code, so the scanner must keep running and wait for the next
        // frame.
        camera(scanner).invokePreviewCallback(frame(null, null));
        assertFalse("no code: the scanner stays open", scanner.isFinishing());
        // With no autoClose given, the first decoded code finishes the scanner.
        camera(scanner).invokePreviewCallback(frame(BarcodeFormat.EAN_13, "4006381333931"));
        assertTrue(scanner.isFinishing());
        assertEquals("4006381333931", returnResult(page, scanner, id).getString("value"));
    }

    @Test
    public void scannerWithoutAutoCloseReturnsWhatOkConfirmsAndCancelAborts() throws Exception {
        Page page = cameraPage();
        // With autoClose false a decoded code is only shown in barcode_result, and the scanner
        // waits for OK or Cancel.
        int id = page.call("barcodescanner", "showScanner", "{\"autoClose\":false}");
        BarcodeScanner scanner = openScanner(page);
        camera(scanner).invokePreviewCallback(frame(BarcodeFormat.QR_CODE, "http://127.0.0.1/door"));
        assertFalse(scanner.isFinishing());
        assertEquals("http://127.0.0.1/door", ((EditText) scanner.findViewById(R.id.barcode_result)).getText().toString());
        scanner.findViewById(R.id.barcode_btn_ok).performClick();
        assertEquals("http://127.0.0.1/door", returnResult(page, scanner, id).getString("value"));

        // A second request on the same page starts a fresh scanner; Cancel answers it with the
        // error aborted.
        id = page.call("barcodescanner", "showScanner", "{}");
        scanner = openScanner(page);
        scanner.findViewById(R.id.barcode_btn_cancel).performClick();
        assertEquals("aborted", returnResult(page, scanner, id).getString("error"));
    }

    @Test
    @Config(shadows = BusyCamera.class)
    public void scannerTakesTheCameraThatFreesUpBeforeResume() throws Exception {
        Page page = cameraPage();
        int id = page.call("barcodescanner", "showScanner", "{}");
        // Set after the call but before openScanner, so the first Camera.open, made while the
        // scanner activity is set up, fails once.
        BusyCamera.busy = true;
        BarcodeScanner scanner = openScanner(page);
        camera(scanner).invokePreviewCallback(frame(BarcodeFormat.QR_CODE, "door 2"));
        assertEquals("door 2", returnResult(page, scanner, id).getString("value"));
    }

    /** a camera that another app holds for the first open */
    @Implements(Camera.class)
    public static class BusyCamera extends ShadowCamera {
        /**
         * Static because Robolectric calls the static open; the first failing open clears it, so
         * only one open ever fails.
         */
        static boolean busy;

        @Implementation
        protected static Camera open() {
            if (busy) {
                busy = false;
                throw new RuntimeException("Fail to connect to camera service");
            }
            // Any later open falls through to Robolectric's own camera shadow.
            return ShadowCamera.open();
        }
    }

    /**
     * Grants the camera feature and permission that showScanner checks; without them it answers no
     * camera or no camera permission, as the last test shows.
     */
    private static Page cameraPage() {
        Page page = new Page();
        shadowOf(page.activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(page.activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        return page;
    }

    /** opens the scanner the page asked for; its surface arrives as the window system would hand it */
    private BarcodeScanner openScanner(Page page) {
        // getNextStartedActivityForResult removes the intent from the shadow's queue, so each
        // showScanner that opens a scanner is taken here exactly once.
        started = shadowOf(page.activity).getNextStartedActivityForResult().intent;
        // setup takes the scanner through create, start, resume and visible before the surface is
        // handed over.
        BarcodeScanner scanner = Robolectric.buildActivity(BarcodeScanner.class, started).setup().get();
        Surface surface = new Surface(new SurfaceTexture(1));
        CameraPreview preview = (CameraPreview) ((FrameLayout) scanner.findViewById(R.id.cameraPreview)).getChildAt(0);
        // A fake holder with a real Surface stands in for the window system; the 640x480 size
        // matches the frames that frame builds.
        preview.surfaceChanged(new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Surface getSurface() {
                return surface;
            }
        }, PixelFormat.RGBX_8888, 640, 480);
        return scanner;
    }

    /**
     * The scanner keeps its camera in the private field mCamera; its shadow lets the test push
     * preview frames with invokePreviewCallback.
     */
    private static ShadowCamera camera(BarcodeScanner scanner) throws ReflectiveOperationException {
        Field camera = BarcodeScanner.class.getDeclaredField("mCamera");
        camera.setAccessible(true);
        return shadowOf((Camera) camera.get(scanner));
    }

    /** a 640x480 NV21 preview frame, white, with the code drawn into its luminance plane */
    private static byte[] frame(BarcodeFormat format, String text) throws Exception {
        // NV21 holds a full-size luminance plane plus half as many chroma bytes: 640*480 = 307200,
        // plus 153600, gives 460800 bytes.
        byte[] nv21 = new byte[640 * 480 * 3 / 2];
        Arrays.fill(nv21, (byte) 0xff);
        if (format != null) {
            // A 400x300 matrix fits in the 640x480 frame with a white margin around it.
            BitMatrix code = new MultiFormatWriter().encode(text, format, 400, 300);
            for (int y = 0; y < code.getHeight(); y++) {
                for (int x = 0; x < code.getWidth(); x++) {
                    if (code.get(x, y)) {
                        // Offsets 120 and 90 centre the code: (640-400)/2 = 120 and (480-300)/2 =
                        // 90. Every index stays below 307200, so only the luminance plane is
                        // darkened.
                        nv21[(y + 90) * 640 + x + 120] = 0;
                    }
                }
            }
        }
        return nv21;
    }

    /** hands the scanner's result to MainActivity, as Android does; returns the page's answer */
    private JSONObject returnResult(Page page, BarcodeScanner scanner, int id) {
        ShadowActivity shadow = shadowOf(scanner);
        // Delivers the scanner's own result code and intent, the way Android returns a result to
        // the activity that asked for it.
        shadowOf(page.activity).receiveResult(started, shadow.getResultCode(), shadow.getResultIntent());
        return page.answer(id);
    }

    /**
     * Two showScanner calls made before any result open one scanner, and its single result answers
     * both callback IDs.
     */
    @Test
    public void scannerResultReachesEveryWaitingCallback() throws Exception {
        Page page = new Page();
        shadowOf(page.activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(page.activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ShadowActivity activity = shadowOf(page.activity);

        int first = page.call("barcodescanner", "showScanner", "{}");
        int second = page.call("barcodescanner", "showScanner", "{}");
        ShadowActivity.IntentForResult started = activity.getNextStartedActivityForResult();
        assertEquals(BarcodeScanner.class.getName(), started.intent.getComponent().getClassName());
        assertNull("one scanner for both callers", activity.getNextStartedActivityForResult());
        // Feeds the result in directly under the RESULT extra, skipping the camera, because only
        // the fan-out to both callbacks is under test.
        activity.receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("RESULT", "4006381333931"));
        assertEquals("4006381333931", page.answer(first).getString("value"));
        assertEquals("4006381333931", page.answer(second).getString("value"));
    }

    @Test
    public void scannerNeedsCameraAndPermission() throws Exception {
        Page page = new Page();
        // Without the camera feature, supportScanner answers false and showScanner fails before
        // asking for permission.
        shadowOf(page.activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, false);
        assertFalse(page.ask("barcodescanner", "supportScanner", "{}").getBoolean("value"));
        assertEquals("no camera", page.ask("barcodescanner", "showScanner", "{}").getString("error"));

        shadowOf(page.activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        assertTrue(page.ask("barcodescanner", "supportScanner", "{}").getBoolean("value"));
        assertEquals("no camera permission", page.ask("barcodescanner", "showScanner", "{}").getString("error"));
        // The missing permission makes showScanner request CAMERA from the user in addition to
        // answering the error.
        assertEquals(Manifest.permission.CAMERA, shadowOf(page.activity).getLastRequestedPermission().requestedPermissions[0]);
    }
}
