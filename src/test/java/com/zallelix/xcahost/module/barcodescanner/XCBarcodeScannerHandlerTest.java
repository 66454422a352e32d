package com.zallelix.xcahost.module.barcodescanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;

import com.zallelix.xcahost.Page;
import com.zallelix.xcahost.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class XCBarcodeScannerHandlerTest {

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
        activity.receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("RESULT", "4006381333931"));
        assertEquals("4006381333931", page.answer(first).getString("value"));
        assertEquals("4006381333931", page.answer(second).getString("value"));

        int cancelled = page.call("barcodescanner", "showScanner", "{}");
        started = activity.getNextStartedActivityForResult();
        activity.receiveResult(started.intent, Activity.RESULT_CANCELED, new Intent());
        assertEquals("aborted", page.answer(cancelled).getString("error"));
    }

    @Test
    public void scannerNeedsCameraAndPermission() throws Exception {
        Page page = new Page();
        shadowOf(page.activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, false);
        assertFalse(page.ask("barcodescanner", "supportScanner", "{}").getBoolean("value"));
        assertEquals("no camera", page.ask("barcodescanner", "showScanner", "{}").getString("error"));

        shadowOf(page.activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        assertTrue(page.ask("barcodescanner", "supportScanner", "{}").getBoolean("value"));
        assertEquals("no camera permission", page.ask("barcodescanner", "showScanner", "{}").getString("error"));
        assertEquals(Manifest.permission.CAMERA, shadowOf(page.activity).getLastRequestedPermission().requestedPermissions[0]);

        // the scanner screen itself can't open here (no native ZBar); its layout inflates
        View screen = LayoutInflater.from(page.activity).inflate(R.layout.activity_barcode_scanner, null);
        for (int id : new int[]{R.id.cameraPreview, R.id.barcode_result, R.id.barcode_btn_cancel, R.id.barcode_btn_scan, R.id.barcode_btn_ok}) {
            assertNotNull(screen.findViewById(id));
        }
    }
}
