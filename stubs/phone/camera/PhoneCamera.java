// Stand-in for the phone's camera: while open it delivers NV21 preview frames, ten a second on the main looper,
// made from the image the run gives it (setImage); with no image it sees a plain grey scene.
package phone.camera;

import android.os.Handler;
import android.os.Looper;

public class PhoneCamera {
    public interface PreviewCallback { void onPreviewFrame(byte[] data, int width, int height); }

    private static int width = 320, height = 240;
    private static int[] image;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PreviewCallback callback;
    private boolean open = true;

    /** The scene in front of the camera, w x h ARGB pixels; null for a plain grey one. */
    public static synchronized void setImage(int w, int h, int[] argb) {
        width = w;
        height = h;
        image = argb;
    }

    private PhoneCamera(PreviewCallback callback) { this.callback = callback; }

    public static PhoneCamera open(PreviewCallback callback) {
        PhoneCamera c = new PhoneCamera(callback);
        c.handler.post(c.frame);
        return c;
    }

    public void close() {
        open = false;
        handler.removeCallbacks(frame);
    }

    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            if (!open) return;
            int w, h;
            byte[] nv21;
            synchronized (PhoneCamera.class) {
                w = width;
                h = height;
                nv21 = new byte[w * h * 3 / 2];
                java.util.Arrays.fill(nv21, (byte) 128);
                for (int i = 0; image != null && i < w * h; i++) {
                    int p = image[i];
                    nv21[i] = (byte) ((299 * ((p >> 16) & 255) + 587 * ((p >> 8) & 255) + 114 * (p & 255)) / 1000);
                }
            }
            callback.onPreviewFrame(nv21, w, h);
            handler.postDelayed(this, 100);
        }
    };
}
