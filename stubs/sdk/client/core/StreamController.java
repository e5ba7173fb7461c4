// Stand-in for the cloud SDK's recorded-clip player: plays an event clip's frames with their progress.
package sdk.client.core;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import org.json.simple.JSONObject;

public class StreamController extends CloudObservable {
    private ScheduledFuture<?> player;
    private volatile boolean streaming;
    private String ipcamId;
    private int frames, fps, width, height, type, next;

    StreamController() { }

    /**
     * Plays the clip the camera recorded for the event. START_FILE_MEDIA_ACK (STATUS, EVENT_ID, AGENT_UID) comes
     * first; then each frame is sent "buffering", and again "decoding" once an observer accepted it.
     */
    public void startFilePlayback(String opuId, String eventId, String ipcamId, String from, String to) {
        stopFileMedia();
        // A started request counts as streaming until stopped, whatever the hub answers.
        streaming = true;
        JSONObject clip = EventManager.getInstance().clip(eventId, ipcamId);
        String status = clip == null ? "" + StatusMessages.FILE_NOT_FOUND : CloudState.str(clip.get("status"));
        if (status == null) status = "200";
        if ("200".equals(status)) {
            synchronized (this) {
                this.ipcamId = ipcamId;
                fps = Math.max(1, LiveStream.num(clip, "fps", 10));
                frames = LiveStream.num(clip, "ms", 10000) * fps / 1000;
                width = LiveStream.num(clip, "width", 320);
                height = LiveStream.num(clip, "height", 240);
                type = LiveStream.num(clip, "frame", VideoPacket.JPEG);
                next = 0;
            }
            EventManager.getInstance().aveTime = LiveStream.num(clip, "ms", 10000);
        } else {
            int code = Integer.parseInt(status);
            ServiceLocator.worker().execute(() -> {
                for (StreamCallback cb : ServiceLocator.getInstance().callbacks()) cb.onError(ipcamId, code);
            });
        }
        // The ack is delivered first, then playback begins.
        final String st = status;
        handler().post(() -> {
            deliver(new ActivationMessage("START_FILE_MEDIA_ACK", "STATUS", st, "EVENT_ID", eventId, "AGENT_UID", ipcamId));
            synchronized (StreamController.this) {
                if (streaming && "200".equals(st) && player == null)
                    player = ServiceLocator.worker().scheduleAtFixedRate(this::tick, 0, 1000 / fps, TimeUnit.MILLISECONDS);
            }
        });
    }

    /** Stops sending frames. */
    public synchronized void stopFileMedia() {
        if (player != null) player.cancel(false);
        player = null;
    }

    /** Closes the playback stream. */
    public void stopStream() {
        stopFileMedia();
        streaming = false;
    }

    public boolean isStreaming() { return streaming; }

    private void tick() {
        int n;
        synchronized (this) {
            if (!streaming || next >= frames) {
                stopFileMedia();
                streaming = false;
                return;
            }
            n = next++;
        }
        try {
            VideoPacket p = LiveStream.frame(ipcamId, type, width, height, n * 1000L / fps, n, false,
                    ipcamId + String.format(java.util.Locale.US, "  %d:%02d", n / fps / 60, n / fps % 60),
                    new int[]{0, 0}, "buffering");
            deliver(p);
            if ("decoding".equalsIgnoreCase(p.getStatus()) && streaming) {
                if (p.getPixels() != null) PlaybackControl.putDecoded(p.getSsrc(), p.getPixels());
                deliver(p);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
