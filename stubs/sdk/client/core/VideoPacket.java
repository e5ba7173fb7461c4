// Stand-in for the cloud SDK's media frame: one encoded (26) or raw (100) video frame, or an audio block.
package sdk.client.core;

public class VideoPacket {
    public static final int JPEG = 26, RAW = 100, AUDIO_PCM = 0;
    private final String ssrc;
    private final int type;
    private final byte[] data;
    private final int[] pixels;
    private final long timestamp;
    private final int width, height, frameCount;
    private final boolean modeFlag;
    private String status;

    public VideoPacket(String ssrc, int type, byte[] data, int[] pixels, long timestamp, int width, int height,
                       int frameCount, boolean modeFlag, String status) {
        this.ssrc = ssrc;
        this.type = type;
        this.data = data;
        this.pixels = pixels;
        this.timestamp = timestamp;
        this.width = width;
        this.height = height;
        this.frameCount = frameCount;
        this.modeFlag = modeFlag;
        this.status = status;
    }

    /** The uid of the source (camera agent uid, or the recorded camera). */
    public String getSsrc() { return ssrc; }

    /** 26 = JPEG frame, 100 = raw ARGB frame, 0/102/116/117 = audio. */
    public int getType() { return type; }

    public byte[] getData() { return data; }

    /** Raw frames: the ARGB pixels (width x height); null otherwise. */
    public int[] getPixels() { return pixels; }

    /** Milliseconds from the start of the stream or clip. */
    public long getTimestamp() { return timestamp; }

    public int getWidth() { return width; }

    public int getHeight() { return height; }

    /** True when the frame came over the direct (peer) path, false when relayed. */
    public boolean getModeFlag() { return modeFlag; }

    public int getFrameCount() { return frameCount; }

    /** File playback: "buffering" when received, "decoding" once accepted for decoding. */
    public String getStatus() { return status; }

    public void setStatus(String status) { this.status = status; }

    public boolean isAudio() { return type == AUDIO_PCM || type == 102 || type == 116 || type == 117; }
}
