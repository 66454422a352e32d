/*
 * Activity that shows a live camera preview, feeds each preview frame to a ZBar image scanner
 * configured from the intent extras, and returns the first decoded text to the caller through
 * setResult. onCreate reads the extras (auto-close flag, JSON button labels, format), picks
 * orientation from the physical screen diagonal, opens the camera and wires the buttons. onResume
 * reopens the camera when needed and attaches a fresh CameraPreview view; onPause detaches it and
 * releases the camera. The previewing flag is shared by the frame callback, the scan button and
 * the auto-focus loop, so that focusing and decoding stop once a code is found or the camera is
 * released. With auto-close on, the first decode finishes the activity at once; otherwise the text
 * is shown and the user confirms with OK or scans again.
 */
package com.zallelix.xcahost.module.barcodescanner;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.zallelix.xcahost.R;
import com.yanzhenjie.zbar.Config;
import com.yanzhenjie.zbar.Image;
import com.yanzhenjie.zbar.ImageScanner;
import com.yanzhenjie.zbar.Symbol;
import com.yanzhenjie.zbar.SymbolSet;

import org.json.JSONException;
import org.json.JSONObject;

public class BarcodeScanner extends AppCompatActivity {

    static {
        // The native iconv library is loaded once, when the class initializes, before any
        // ImageScanner is created.
        System.loadLibrary("iconv");
    }

    private Camera mCamera;
    private CameraPreview mPreview;
    private Handler autoFocusHandler;
    /**
     * Defaults to true, but Bundle.getBoolean yields false for a missing key, so any extras bundle
     * without PARAM_AUTOCLOSE turns auto-close off.
     */
    private boolean autoClose = true;
    /**
     * Null or empty selects QR codes only (see the scanner setup in onCreate).
     */
    private String format = null;
    /**
     * Optional labels under the keys "cancel", "ok" and "scan"; stays null when the extra is
     * absent or is not valid JSON.
     */
    private JSONObject text = null;

    private EditText resultText;
    private Button cancelBtn;

    ImageScanner scanner;

    /**
     * Starts true because onCreate and restartCamera expect the preview to run from the start; the
     * frame callback and releaseCamera set it false.
     */
    private boolean previewing = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("BarcodeScanner", "onCreate");
        setContentView(R.layout.activity_barcode_scanner);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            autoClose = extras.getBoolean(XCBarcodeScannerHandler.PARAM_AUTOCLOSE);
            String tText = extras.getString(XCBarcodeScannerHandler.PARAM_TEXT);
            format = extras.getString(XCBarcodeScannerHandler.PARAM_FORMAT);
            if(tText != null) {
                try {
                    // Malformed JSON is ignored, leaving text null and the layout's default button
                    // labels in place.
                    text = new JSONObject(tText);
                } catch (JSONException e) { }
            }
        }

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics( metrics );
        int width = metrics.widthPixels;
        int height =  metrics.heightPixels;
        // dpi averages the two axis densities, and effectiveDpi takes the larger of that and
        // densityDpi. Example: 1080x1920 with xdpi and ydpi of 400 and densityDpi 420 gives
        // sqrt(4852800) ≈ 2203 px / 420 ≈ 5.2 inches, so portrait.
        int dpi = (int)((metrics.xdpi + metrics.ydpi) / 2);
        int effectiveDpi = dpi < metrics.densityDpi ? metrics.densityDpi : dpi;
        double screenDiagonalIn = Math.sqrt(width * width + height * height) / effectiveDpi;

        Log.d("XCAHost", "screen: " + width + "*" + height + " (" + metrics.densityDpi + "|" + dpi + " - " + screenDiagonalIn + ")");

        RelativeLayout pContent = findViewById(R.id.barcode_container);
        LinearLayout pMenu = findViewById(R.id.barcode_menu);
        if(screenDiagonalIn > 6) {
            // Large screens: landscape with a padded scanner area
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            // Pad the container by an eighth of the screen size on each side
            int lHeight, lWidth;
            // Taking max and min makes the padding follow the landscape layout whatever the
            // current orientation; e.g. 1200x1920 pads 240 px left and right and 150 px top and
            // bottom.
            lWidth = Math.max(width, height);
            lHeight = Math.min(width, height);
            lWidth = lWidth/8;
            lHeight = lHeight/8;
            pContent.setPadding(lWidth, lHeight, lWidth, lHeight);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        autoFocusHandler = new Handler();
        // May be null when the camera is busy or absent; restartCamera in onResume tries again.
        mCamera = getCameraInstance();

        /* setup scanner */
        scanner = new ImageScanner();
        // Density 3 on both axes is set for every symbology, then every symbology is disabled so
        // that only the branch below enables decoders; a format string that matches no branch
        // leaves all of them disabled.
        scanner.setConfig(Symbol.NONE, Config.X_DENSITY, 3);
        scanner.setConfig(Symbol.NONE, Config.Y_DENSITY, 3);
        scanner.setConfig(Symbol.NONE, Config.ENABLE, 0);
        // Matching ignores case but not order or spacing, so "qrcode,i2of5" matches no branch.
        if(format == null || format.length() == 0 || format.equalsIgnoreCase("qrcode")) {
            scanner.setConfig(Symbol.QRCODE, Config.ENABLE, 1);
        } else if(format.equalsIgnoreCase("i2of5")) {
            scanner.setConfig(Symbol.I25, Config.ENABLE, 1);
        } else if(format.equalsIgnoreCase("i2of5,qrcode")) {
            scanner.setConfig(Symbol.I25, Config.ENABLE, 1);
            scanner.setConfig(Symbol.QRCODE, Config.ENABLE, 1);
        } else if(format.equalsIgnoreCase("barcode")) {
            scanner.setConfig(Symbol.I25, Config.ENABLE, 1);
            scanner.setConfig(Symbol.CODABAR, Config.ENABLE, 1);
            scanner.setConfig(Symbol.CODE39, Config.ENABLE, 1);
            scanner.setConfig(Symbol.CODE93, Config.ENABLE, 1);
            scanner.setConfig(Symbol.CODE128, Config.ENABLE, 1);
            scanner.setConfig(Symbol.EAN8, Config.ENABLE, 1);
            scanner.setConfig(Symbol.EAN13, Config.ENABLE, 1);
            scanner.setConfig(Symbol.ISBN10, Config.ENABLE, 1);
            scanner.setConfig(Symbol.ISBN13, Config.ENABLE, 1);
            scanner.setConfig(Symbol.UPCA, Config.ENABLE, 1);
            scanner.setConfig(Symbol.UPCE, Config.ENABLE, 1);
            scanner.setConfig(Symbol.PDF417, Config.ENABLE, 1);
        }

        resultText = findViewById(R.id.barcode_result);
        // Hide scanned result if autoClose enabled
        if(autoClose) {
            // In auto-close mode the activity finishes on the first decode, so the field would
            // never be read by the user.
            resultText.setVisibility(View.GONE);
        }

        cancelBtn = findViewById(R.id.barcode_btn_cancel);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent result = new Intent();
                // The intent is empty but not null, because
                // XCBarcodeScannerHandler.onActivityResult drops results whose data is null; this
                // one reaches it and is reported as "aborted".
                setResult(RESULT_CANCELED, result);
                finish();
            }
        });

        Button okBtn = findViewById(R.id.barcode_btn_ok);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent result = new Intent();
                // Sends whatever the editable field holds, which may be user-edited text or an
                // empty string if nothing was scanned.
                result.putExtra(XCBarcodeScannerHandler.PARAM_RESULT, resultText.getText().toString());
                setResult(RESULT_OK, result);
                finish();
            }
        });
        if(autoClose) {
            // Auto-close mode keeps only the cancel button.
            pMenu.removeView(okBtn);
        }

        Button scanBtn = findViewById(R.id.barcode_btn_scan);
        scanBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only acts after a decode stopped the preview: clears the old text, re-attaches
                // the frame callback, restarts the preview and restarts the focus loop.
                if(previewing == false) {
                    resultText.setText("");
                    mCamera.setPreviewCallback(previewCb);
                    mCamera.startPreview();
                    previewing = true;
                    mCamera.autoFocus(autoFocusCB);
                }
            }
        });
        if(autoClose) {
            pMenu.removeView(scanBtn);
        }

        // Override button labels
        if(text != null) {
            // Each key is tried on its own, so a missing "cancel" throws and is skipped without
            // affecting the "ok" or "scan" labels.
            try {
                String cancel = text.getString("cancel");
                cancelBtn.setText(cancel);
            } catch (JSONException e) { }
            try {
                String ok = text.getString("ok");
                okBtn.setText(ok);
            } catch (JSONException e) { }
            try {
                String scan = text.getString("scan");
                scanBtn.setText(scan);
            } catch (JSONException e) { }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("BarcodeScanner", "onResume");
        // Must run before the preview view is built so that mCamera is reopened after a pause
        // released it.
        restartCamera();

        mPreview = new CameraPreview(this, mCamera, previewCb, autoFocusCB);

        // Add the camera preview to its container
        FrameLayout preview = findViewById(R.id.cameraPreview);
        // onPause removes this view again, so repeated pause/resume cycles do not stack preview
        // views in the container.
        preview.addView(mPreview);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d("BarcodeScanner", "onPause");
        FrameLayout preview = findViewById(R.id.cameraPreview);
        // The view is detached before the camera is released.
        preview.removeView(mPreview);
        releaseCamera();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Back on key-up cancels exactly like the cancel button; every key-up returns true, so all
        // key-up events are consumed here.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent result = new Intent();
            setResult(RESULT_CANCELED, result);
            finish();
        }
        return true;
    }

    /** A safe way to get an instance of the Camera object. */
    private static Camera getCameraInstance(){
        Camera c = null;
        try {
            c = Camera.open(); // attempt to get a Camera instance
        } catch (Exception e){
            // Camera is not available (in use or does not exist)
            Log.d("BarcodeScanner", "ERROR: " + e.getMessage());
        }
        return c; // returns null if camera is unavailable
    }

    private void releaseCamera(){
        if (mCamera != null){
            // Cleared first so that a pending doAutoFocus run sees false and does not call
            // autoFocus on the camera that is set to null below.
            previewing = false;
            // The frame callback is detached before release so no further frames reach the
            // scanner.
            mCamera.setPreviewCallback(null);
            mCamera.release();        // release the camera for other applications
            mCamera = null;
        }
    }

    private void restartCamera() {
        // Does nothing while the camera is still held, as on the first resume after onCreate
        // opened it.
        if(mCamera != null)
            return;
        mCamera = getCameraInstance();
        if(mCamera == null)
            return;
        // mPreview is the view from the previous resume, rebound to the new camera before the new
        // view is built; there is none yet when the camera was busy in onCreate.
        if (mPreview != null)
            mPreview.setCamera(mCamera);
        mCamera.setPreviewCallback(previewCb);
        mCamera.startPreview();
        previewing = true;
        mCamera.autoFocus(autoFocusCB);
    }

    /**
     * Re-arms focusing only while previewing, which ends the loop after a decode or release.
     */
    private Runnable doAutoFocus = new Runnable() {
        public void run() {
            if (previewing)
                mCamera.autoFocus(autoFocusCB);
        }
    };

    Camera.PreviewCallback previewCb = new Camera.PreviewCallback() {
        public void onPreviewFrame(byte[] data, Camera camera) {
            Camera.Parameters parameters = camera.getParameters();
            Camera.Size size = parameters.getPreviewSize();

            // Y800 reads the buffer as 8-bit grayscale of the preview size, so each frame is
            // decoded from its luminance bytes only.
            Image barcode = new Image(size.width, size.height, "Y800");
            barcode.setData(data);

            // A nonzero return means at least one enabled symbology was decoded in this frame.
            int result = scanner.scanImage(barcode);

            if (result != 0) {
                // Frames are stopped before results are read so the callback does not fire again
                // while the result is handled.
                previewing = false;
                mCamera.setPreviewCallback(null);
                mCamera.stopPreview();

                SymbolSet syms = scanner.getResults();
                // Only the first symbol is used; the break ignores any others found in the same
                // frame.
                for (Symbol sym : syms) {
                    Log.w("XCHost", "scanned: "+sym.getData());
                    resultText.setText(sym.getData());
                    break;
                }

                // Without auto-close the activity stays open showing the text, and the OK button
                // returns it.
                if(autoClose == true) {
                    Intent result2 = new Intent();
                    result2.putExtra(XCBarcodeScannerHandler.PARAM_RESULT, resultText.getText().toString());
                    setResult(RESULT_OK, result2);
                    finish();
                }
            }
        }
    };

    // Mimic continuous auto-focusing
    Camera.AutoFocusCallback autoFocusCB = new Camera.AutoFocusCallback() {
        public void onAutoFocus(boolean success, Camera camera) {
            // Each finished focus cycle schedules the next one 1000 ms later on the UI handler,
            // whether or not focusing succeeded.
            autoFocusHandler.postDelayed(doAutoFocus, 1000);
        }
    };

}
