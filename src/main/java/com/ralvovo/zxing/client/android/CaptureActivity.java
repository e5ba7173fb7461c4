/*
 * Runs a barcode scan as an activity. onResume opens the phone camera and arms the optional
 * timeout. Each preview frame goes to a ZXing MultiFormatReader as a full-frame luminance source.
 * The first successful decode sets the decoded flag, cancels the timeout, closes the camera and
 * fills the screen from a ResultHandler. The decoded flag is shared by onResume and
 * onPreviewFrame, so a resume after a decode neither reopens the camera nor decodes again. onPause
 * always removes the timeout.
 */
package com.ralvovo.zxing.client.android;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.ralvovo.dragon.BaseActivity;
import com.ralvovo.dragon.R;
import com.ralvovo.zxing.client.android.result.ResultHandler;

import phone.camera.PhoneCamera;

/**
 * Decodes the camera's preview frames until a barcode is read, shows it through its ResultHandler and returns
 * SCAN_RESULT and SCAN_RESULT_FORMAT; after the "timeout" extra (ms) it returns result code 1; Back cancels.
 */
public class CaptureActivity extends BaseActivity implements PhoneCamera.PreviewCallback {
    public static final int RESULT_TIMEOUT = 1;
    /**
     * How long the decoded result stays on screen before the activity finishes by itself.
     */
    private static final long RESULT_DISPLAY_MS = 1500;

    /**
     * Main-looper handler, so the timeout and the delayed finish run on the UI thread and can be
     * cancelled with removeCallbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final MultiFormatReader reader = new MultiFormatReader();
    /**
     * Reports RESULT_TIMEOUT with no data intent, so the caller gets no scan text.
     */
    private final Runnable timeout = () -> {
        setResult(RESULT_TIMEOUT);
        finish();
    };
    private PhoneCamera camera;
    /**
     * Set once a barcode is read and never cleared, so later frames and later resumes are ignored.
     */
    private boolean decoded;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.capture);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (decoded) return;
        camera = PhoneCamera.open(this);
        try {
            // The extra is a string of milliseconds, e.g. "30000" finishes after 30 s. A missing
            // extra gives null, Long.parseLong(null) throws NumberFormatException, and no timeout
            // is posted.
            handler.postDelayed(timeout, Long.parseLong(getIntent().getStringExtra("timeout")));
        } catch (NumberFormatException e) {
            // no timeout
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removing the timeout here keeps a paused scan from timing out in the background; the
        // next onResume posts a fresh full delay.
        handler.removeCallbacks(timeout);
        if (camera != null) camera.close();
    }

    @Override
    public void onPreviewFrame(byte[] data, int width, int height) {
        if (decoded) return;
        try {
            // The crop area is the whole frame (left 0, top 0, full width and height) and is not
            // mirrored.
            handleDecode(reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(
                    new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false)))));
        } catch (ReaderException e) {
            // nothing readable in this frame
        } finally {
            // Runs after every frame, read or not, so no reader state carries into the next frame.
            reader.reset();
        }
    }

    private void handleDecode(Result rawResult) {
        // Set first so frames that still arrive are dropped by the guard in onPreviewFrame.
        decoded = true;
        handler.removeCallbacks(timeout);
        camera.close();
        final ResultHandler resultHandler = ResultHandler.of(this, rawResult);
        ((TextView) findViewById(R.id.capture_status)).setText(resultHandler.getDisplayTitle());
        ((TextView) findViewById(R.id.capture_contents)).setText(resultHandler.getDisplayContents());
        LinearLayout buttons = findViewById(R.id.capture_buttons);
        for (int i = 0; i < resultHandler.getButtonCount(); i++) {
            // Copied to a final local so each button's listener passes its own index.
            final int index = i;
            Button button = new Button(this);
            button.setText(resultHandler.getButtonText(i));
            button.setOnClickListener(v -> resultHandler.handleButtonPress(index));
            buttons.addView(button);
        }
        Intent data = new Intent();
        data.putExtra("SCAN_RESULT", rawResult.getText());
        data.putExtra("SCAN_RESULT_FORMAT", rawResult.getBarcodeFormat().toString());
        // The result is set before the delayed finish, so it is returned even if Back ends the
        // activity before the delay runs out.
        setResult(RESULT_OK, data);
        handler.postDelayed(this::finish, RESULT_DISPLAY_MS);
    }
}
