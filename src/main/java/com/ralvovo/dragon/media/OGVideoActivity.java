/*
 * Shows the live stream of one camera at a time and lets the user swipe between devices in a
 * ViewPager, with controls for listening, talking, recording, pan and tilt, and device settings
 * panels. SDK channels call update() with event headers, packets and decoders. handleVideoPacket
 * decodes each frame onto the current page's VideoTextureView and, while recording, passes it to
 * VideoRecorder or ReplayFileWriter. onStart registers every observer and callback and starts the
 * connection, or waits for a policy header when not yet connected; onStop removes them and tears
 * down audio and media. agentUid names the device on screen, and most view lookups find the page
 * whose tag equals it.
 */
package com.ralvovo.dragon.media;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;
import android.widget.VideoView;

import androidx.viewpager.widget.ViewPager;

import app.logging.AppLogger;

import com.ralvovo.dragon.BaseActivity;
import com.ralvovo.dragon.DialogUtils;
import com.ralvovo.dragon.OGApplication;
import com.ralvovo.dragon.R;
import com.ralvovo.dragon.actionbar.ActionBar;
import com.ralvovo.dragon.actionbar.ActionBarItem;
import com.ralvovo.dragon.conference.ConferenceManager;
import com.ralvovo.dragon.lock.RefreshTimer;
import com.ralvovo.dragon.media.ad.AdLifecycleObserver;
import com.ralvovo.dragon.media.recorder.FrameSink;
import com.ralvovo.dragon.media.recorder.VideoRecorder;
import com.ralvovo.dragon.replay.PlaybackTask;
import com.ralvovo.dragon.replay.VideoPagerAdapter;
import com.ralvovo.dragon.replay.snapshot.SnapshotClickListener;
import com.ralvovo.dragon.service.ServiceClient;
import com.ralvovo.dragon.service.ServiceManager;
import com.ralvovo.dragon.ui.CirclePageIndicator;
import com.ralvovo.dragon.util.UiUtils;
import com.ralvovo.model.AccessControl;
import com.ralvovo.model.CameraInfo2;
import com.ralvovo.model.ConnectionStatus;
import com.ralvovo.model.DeviceSettings;
import com.ralvovo.model.DeviceState;
import com.ralvovo.model.PermissionManager;
import com.ralvovo.nettouch.NettouchManager;
import com.ralvovo.utils.AppSession;
import com.ralvovo.utils.MediaUtils;
import com.ralvovo.utils.NetworkState;
import com.ralvovo.utils.NetworkUtils;
import com.ralvovo.utils.PermissionUtils;
import com.ralvovo.utils.ResolutionMap;
import com.ralvovo.utils.StringUtils;

import sdk.client.core.AppConfig;
import sdk.client.core.DeviceCommands;
import sdk.client.core.DeviceInfoCache;
import sdk.client.core.DeviceManager;
import sdk.client.core.LiveSession;
import sdk.client.core.ServiceLocator;
import sdk.client.core.StreamCallback;
import sdk.client.core.WifiConfigManager;
import sdk.client.core.StatusMessages;
import sdk.client.core.StreamConfig;
import sdk.client.core.FrameListener;
import sdk.client.core.PlaybackControl;
import sdk.client.core.ActivationMessage;
import sdk.client.core.VideoPacket;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

/**
 * Implements many listener interfaces so the SDK, the pager, the recorder, the texture view and
 * the seek bars all call back into this one object; most callbacks first check that the uid they
 * carry matches agentUid.
 */
public class OGVideoActivity extends BaseActivity implements Observer, ViewPager.OnPageChangeListener,
        ServiceClient.Listener, VideoEventListener, FrameSink, VideoTextureView.LayoutListener,
        SeekBar.OnSeekBarChangeListener {
    /**
     * Message codes handled by uiHandler; handleMessage also handles the codes 11, 12, 14, 15 and
     * 16, which are sent as bare numbers.
     */
    private static final int HANDLER_MSG_LOGIN_KICKOUT = 1;
    private static final int HANDLER_MSG_RECORDING_FILE_SAVED = 5;
    private static final int HANDLER_MSG_SHOW_SHARE = 6;
    private static final int HANDLER_MSG_SHOW_RELOAD_BTN = 8;
    private static final int HANDLER_MSG_CAMERA_REGISTER_NUL = 9;
    private static final int HANDLER_MSG_SDCARD_NOT_FOUND = 10;
    private static final int HANDLER_MSG_DISPLAY_STATISTICS = 13;
    private static final int HANDLER_MSG_SHOW_FUNC_SELECT = 17;
    /**
     * Key under which streamCallback is registered with ServiceLocator in onStart and removed in
     * onStop.
     */
    private static String TAG = "AVERRHANDLER";
    /**
     * Device list from DeviceManager that backs the pager adapter; page positions index into it in
     * getPagePosition and updateIntentForPage.
     */
    private ArrayList<CameraInfo2> devices;
    private RelativeLayout callBtnLayout;
    private DisplayMetrics displayMetrics;
    private CirclePageIndicator pageIndicator;
    /**
     * Uid of the device on screen, read from the "agentUid" intent extra; it is also the tag of
     * that device's page view, which findVideoChild uses to find overlays.
     */
    protected String agentUid;
    private ImageView wifiImage;
    private String displayName;
    private ImageView panLeftButton;
    /**
     * scaledWidth and scaledHeight hold the video size fitted to the screen, as computed by
     * recomputeScale and updateVideoLayout.
     */
    private int scaledWidth;
    private ImageView tiltUpButton;
    private int scaledHeight;
    private ImageView tiltDownButton;
    /**
     * Set by sendPtzCommand to the direction button that sent a command and cleared on ACTION_UP
     * or ACTION_CANCEL; PTZ_CONTROL_ACK resends a command only while it is non-null.
     */
    private View ptzPressedView;
    private ToggleButton audioToggle;
    private ImageView panRightButton;
    private ToggleButton micToggle;
    protected ActionBar actionBar;
    private View actionBarUnderline;
    private Button switchButton;
    private LinearLayout wdrLayout;
    private SeekBar wdrSeekBar;
    private TextView wdrValueText;
    private LinearLayout sensitivityLayout;
    private SeekBar sensitivitySeekBar;
    private TextView sensitivityValueText;
    private LinearLayout resolutionLayout;
    private LinearLayout impactLayout;
    private ToggleButton recordToggle;
    private SeekBar impactSeekBar;
    private ImageView recIndicator;
    private TextView impactValueText;
    private ImageView networkIndicator;
    private ImageView broadcastIndicator;
    private ListView singleSelectList;
    private TextView debugText;
    /**
     * functionLabels and functionCodes are parallel arrays built by loadFunctionOptions;
     * selectedFunctionIndex indexes both and marks the checked list row.
     */
    private String[] functionLabels;
    private String[] functionCodes;
    private int selectedFunctionIndex;
    private SeekBar soundSensitivitySeekBar;
    private ImageButton settingsButton;
    private TextView soundSensitivityText;
    private LinearLayout soundSensitivityLayout;
    /**
     * Decoders handed over through update() as PlaybackControl objects; each one gets a frame
     * listener and this activity as its sink.
     */
    private PlaybackControl videoDecoder;
    private ReplayFileWriter replayWriter;
    private PlaybackControl audioDecoder;
    private VideoRecorder videoRecorder;
    private String recordPath;
    /**
     * Checked state of the listen toggle at its last click; when the mic is switched off it
     * decides whether listening is restored.
     */
    private boolean listenRequested;
    /**
     * Content uri returned by the media scan of the last recording; shareVideoFile attaches it as
     * the shared stream.
     */
    private Uri shareUri;
    private AdLifecycleObserver adLifecycleObserver;
    private TextView recTimeText;
    /**
     * Ssrc of the most recent packet as a decimal string; refreshTask compares it with agentUid so
     * that only frames from the device on screen change the overlays.
     */
    private String eventAgentUid;
    public View videoBtnLayout;
    private TextView serviceTimeText;
    private TextView statisticsText;
    private TextView audioStatusText;
    private PlaybackTask serviceTimer;
    /**
     * True when VideoRecorder is supported; onRecorderError sets it false, after which every
     * recording uses ReplayFileWriter.
     */
    private boolean nativeRecorder;
    private LinearLayout panTiltLayout;
    private SnapshotClickListener snapshotHelper;
    private LinearLayout wifiLayout;
    /**
     * Becomes true once a received audio packet is written while the listen toggle is checked;
     * while it is false, each recorded video frame is paired with the silent audioBuffer.
     */
    private boolean audioRecorded;
    private RelativeLayout switchBtnLayout;
    private SingleVideoViewPager videoPager;
    private RelativeLayout micBtnLayout;
    /**
     * Set when the user opens the resolution panel and reset on every page change;
     * showFunctionSelector opens the panel only while it is set.
     */
    private boolean functionsShown;
    private VideoPagerAdapter pagerAdapter;
    private RelativeLayout audioBtnLayout;
    private View tabBar;
    /**
     * fullDuplex, audioSend and audioReceive come from the "function" extra; readIntentExtras sets
     * audioReceive and fullDuplex only when both "audiosend" and "audioreceive" are listed.
     */
    private boolean fullDuplex = false;
    private boolean audioSend = false;
    private boolean audioReceive = false;
    /**
     * Feature flags parsed from the "function" extra; SettingsClickListener passes them to
     * SettingsDialog, and ptzEnabled and panEnabled decide which direction buttons are shown.
     */
    private boolean ptzEnabled = false;
    private boolean panEnabled = false;
    private boolean lightModeEnabled = false;
    private boolean wdrEnabled = false;
    private boolean pirEnabled = false;
    private boolean soundDetectEnabled = false;
    private boolean impactEnabled = false;
    private boolean switchCamEnabled = false;
    private boolean irEnabled = false;
    /**
     * Latest mode flags seen on audio and video packets, kept only in debug mode to build
     * qualityLabel.
     */
    private boolean audioModeFlag = true;
    private boolean videoModeFlag = true;
    /**
     * Debug label shown in debugText; setQualityMode rebuilds it from the video flag, the frame
     * type and the audio flag.
     */
    private String qualityLabel = "Sm/S";
    /**
     * Size of the last decoded frame, 640x480 until the first frame arrives; it drives the scaling
     * and sets the size of a new VideoRecorder.
     */
    private int videoWidth = 640;
    private int videoHeight = 480;
    /**
     * Guards the ReplayFileWriter branch of setRecordMode.
     */
    private final Object recordLock = new Object();
    /**
     * True while a recording is running; renderVideoPacket, decodeRawFrame and handleAudioPacket
     * check it to pass frames to the recorder or writer.
     */
    private boolean recording = false;
    // 3 = encoded image frames, 1 = raw pixel frames
    private int frameType = 3;
    private Paint debugPaint = new Paint();
    /**
     * True between onStart and onStop; delayed work such as resuming listening or restarting the
     * stream checks it so that nothing starts after the screen has stopped.
     */
    private boolean resumed = false;
    /**
     * Copied from NetworkState.isDebugMode() in onCreate; it gates error dialogs, the quality
     * label and debug-only status text.
     */
    private boolean debugEnabled = false;
    /**
     * Set when the user leaves through back or home and cleared in onStart; onStop uses it to
     * decide whether to stop the media stream.
     */
    private boolean exitedByUser = false;
    private final Object talkLock = new Object();
    // Set under talkLock when onTalkStatus reports "1", so a report before the wait is not missed.
    private boolean talkFreed = false;
    /**
     * Set once by startVideoRendering and cleared when the stream stops or the page changes; it
     * keeps the rendering start-up from running twice and ends the statistics loop.
     */
    private boolean videoRendering = false;
    /**
     * The lock delay is 10 s by default. Choosing a function on a wired device sets it to 5 s, and
     * on another device back to 10 s.
     */
    private RefreshTimer lockTimer = new RefreshTimer(this, 10000);
    /**
     * From the "EXTRA_START_FROM_HOME" extra; when true, onStop stops the media stream even if the
     * user left on purpose.
     */
    private boolean startedFromHome = false;
    /**
     * Receives service timer state changes for the device; the timer is restarted from inside this
     * callback, so the new timer reports back to it too.
     */
    private PlaybackTask.Callback serviceTimeCallback = new PlaybackTask.Callback() {
        @Override
        public void onStateChanged(String agentId, int state) {
            try {
                // State 0 stops recording (without the share prompt) and all audio, pauses the
                // device, and restarts the timer with type 1; state 1 marks the device prepared
                // and shows the reload button.
                if (state == 0) {
                    OGVideoActivity.this.setRecordMode(false, true);
                    OGVideoActivity.this.stopTalkCapture();
                    OGVideoActivity.this.stopAudioTalking(OGVideoActivity.this.agentUid);
                    OGVideoActivity.this.stopAudioPlaying();
                    OGVideoActivity.this.stopAudioListening();
                    OGVideoActivity.this.stopAudio(OGVideoActivity.this.agentUid);
                    MediaUtils.stopMedia(OGVideoActivity.this.agentUid);
                    DeviceManager.getInstance().setPlayState(agentId, DeviceState.PlayState.PAUSED);
                    MediaUtils.cancelTask(OGVideoActivity.this.serviceTimer);
                    OGVideoActivity.this.serviceTimer = new PlaybackTask(agentId);
                    // Here "this" is the callback object itself, so the new timer keeps reporting
                    // to this same callback.
                    OGVideoActivity.this.serviceTimer.start(
                            PermissionUtils.PlanChecker.getServiceTime(OGVideoActivity.this.getDeviceId(agentId)),
                            OGVideoActivity.this.serviceTimeText, this, 1);
                    // Message 11 leads to the shared subscribe state in handleMessage: the
                    // subscribe button is shown and the controls are hidden.
                    OGVideoActivity.this.uiHandler.sendEmptyMessage(11);
                    OGVideoActivity.this.videoRendering = false;
                } else if (state == 1) {
                    DeviceManager.getInstance().setPlayState(agentId, DeviceState.PlayState.PREPARED);
                    OGVideoActivity.this.uiHandler.sendEmptyMessage(HANDLER_MSG_SHOW_RELOAD_BTN);
                    OGVideoActivity.this.setSubscribeVisible(false);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Latest talk status from onTalkStatus, true when the device reported "1".
     */
    private boolean talkAllowed = true;
    /**
     * True between startAudioTalking and stopAudioTalking; while set, onTalkStatus ignores reports
     * so the mic is not disabled in the middle of a talk.
     */
    private boolean talking = false;
    /**
     * True between startAudioPlaying and stopAudioPlaying; stopAudioPlaying does nothing when it
     * is false.
     */
    private boolean audioPlaying = false;
    /**
     * When set, the next audio packet in handleAudioPacket starts talking; it defers talk until
     * the audio socket is actually delivering data.
     */
    private boolean pendingTalk = false;
    /**
     * Registered with the audio channel in onStart and cleared in onStop.
     */
    private StreamConfig.TalkCallback talkCallback = new StreamConfig.TalkCallback() {
        @Override
        public void onTalkAck(boolean success) {
            try {
                AppLogger.log("*********** talkAck()=%s", success);
                if (!success) {
                    OGVideoActivity.this.stopTalkCapture();
                    OGVideoActivity.this.stopAudioTalking(OGVideoActivity.this.agentUid);
                    OGVideoActivity.this.startAudioListening();
                    OGVideoActivity.this.startAudioPlaying();
                } else {
                    OGVideoActivity.this.startTalkCapture();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onTalkStatus(String agentId, String status) {
            // Reports for other devices are ignored; the value is copied so that a change to
            // agentUid during the check has no effect.
            String current = OGVideoActivity.this.agentUid;
            if (current != null && current.equals(agentId)) {
                if (OGVideoActivity.this.talking) {
                    return;
                }
                OGVideoActivity.this.talkAllowed = "1".equals(status);
                AppLogger.log(OGVideoActivity.this.talkAllowed ? "available to talk" : "cannot talk now");
                if (OGVideoActivity.this.talkAllowed) {
                    synchronized (OGVideoActivity.this.talkLock) {
                        OGVideoActivity.this.talkFreed = true;
                        OGVideoActivity.this.talkLock.notifyAll();
                    }
                }
                // Copied to a local so the UI lambda applies this report's value even if a later
                // report changes talkAllowed first.
                boolean allowed = OGVideoActivity.this.talkAllowed;
                OGVideoActivity.this.runOnUiThread(() -> {
                    try {
                        OGVideoActivity.this.micToggle.setEnabled(allowed);
                        if (!allowed) {
                            OGVideoActivity.this.audioToggle.setEnabled(false);
                            OGVideoActivity.this.setAudioStatusText(true, true,
                                    OGVideoActivity.this.getString(R.string.audio_channel_is_occupied));
                        } else {
                            if (!OGVideoActivity.this.audioToggle.isEnabled()) {
                                OGVideoActivity.this.audioToggle.setEnabled(true);
                            }
                            OGVideoActivity.this.setAudioStatusText(false, false, null);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
            }
        }
    };
    /**
     * Stream-level callbacks registered under TAG in onStart; each one hops to the UI thread
     * before touching views.
     */
    private StreamCallback streamCallback = new StreamCallback() {
        @Override
        public void onError(String agentId, int code) {
            // Error dialogs appear only in debug mode and never while the session is busy.
            if (AppSession.getInstance().isBusy()) {
                return;
            }
            if (!OGVideoActivity.this.debugEnabled) {
                return;
            }
            OGVideoActivity.this.runOnUiThread(
                    () -> DialogUtils.showMessage(OGVideoActivity.this, StatusMessages.getMessage(code), false));
        }

        // The measured speed only updates the network indicator.
        @Override
        public void onSpeed(long speed) {
            OGVideoActivity.this.runOnUiThread(
                    () -> MediaUtils.updateNetworkIndicator(OGVideoActivity.this.networkIndicator, speed));
        }

        // Handles only the device on screen; it stops the media, stops the service timer and
        // chooses an overlay from the error code.
        @Override
        public void onVideoStopped(String agentId, String errorCode) {
            if (agentId != null && agentId.equals(OGVideoActivity.this.agentUid)) {
                int messageId = R.string.video_conn_err;
                // An unparseable code stays 0 and falls to the default branch below.
                int code = 0;
                try {
                    code = Integer.parseInt(errorCode);
                } catch (Exception e) {
                    // keep code 0
                }
                try {
                    // A code with no entry makes the unboxing of a null Integer throw, which is
                    // caught, so messageId keeps the generic video_conn_err text.
                    messageId = ResolutionMap.errorTexts.get(code).intValue();
                } catch (Exception e) {
                    // keep the default message
                }
                AppLogger.log("Single video::stopped: " + OGVideoActivity.this.agentUid + " err code: " + code);
                MediaUtils.stopMedia(agentId);
                OGVideoActivity.this.stopServiceTimer();
                // Routing by code: 5314 sends message 16 and 5435 sends 15; 311 sends 12; 312 and
                // 313 send 14; any other code shows a toast and the reload button. For example
                // "313" parses to 313 and leads to the ack error overlay tagged 312.
                if (code == 5314) {
                    OGVideoActivity.this.uiHandler.sendEmptyMessage(16);
                } else if (code == 5435) {
                    OGVideoActivity.this.uiHandler.sendEmptyMessage(15);
                } else {
                    switch (code) {
                        case 311:
                            OGVideoActivity.this.uiHandler.sendEmptyMessage(12);
                            break;
                        case 312:
                        case 313:
                            OGVideoActivity.this.uiHandler.sendEmptyMessage(14);
                            break;
                        default: {
                            // Copied to an effectively final local because the lambda captures it.
                            int message = messageId;
                            OGVideoActivity.this.runOnUiThread(() -> {
                                Activity activity = OGVideoActivity.this;
                                DialogUtils.showLongToast(activity, activity.getString(message), true);
                                OGVideoActivity.this.setLoadingVisible(false);
                                OGVideoActivity.this.setAckErrorVisible(false);
                                OGVideoActivity.this.setReloadVisible(true);
                                OGVideoActivity.this.drawFrame(null, OGVideoActivity.this.firstFrameShown);
                            });
                            break;
                        }
                    }
                }
            }
        }

        // Stops talk, playback, listening and the socket for the device on screen, in the same
        // order used elsewhere, and then shows a toast.
        @Override
        public void onAudioStopped(String agentId, String reason) {
            if (agentId != null && agentId.equals(OGVideoActivity.this.agentUid)) {
                OGVideoActivity.this.stopTalkCapture();
                OGVideoActivity.this.stopAudioTalking(OGVideoActivity.this.agentUid);
                OGVideoActivity.this.stopAudioPlaying();
                OGVideoActivity.this.stopAudioListening();
                OGVideoActivity.this.stopAudio(OGVideoActivity.this.agentUid);
                OGVideoActivity.this.runOnUiThread(() -> {
                    Activity activity = OGVideoActivity.this;
                    DialogUtils.showLongToast(activity, activity.getString(R.string.audio_conn_err), true);
                });
            }
        }

        @Override
        public void onStarted() {
        }

        @Override
        public void onStateChanged(int state) {
        }
    };
    /**
     * Runs once a second on timerHandler while a recording is running; each run counts a second,
     * updates the m:ss label and blinks the indicator.
     */
    private Runnable recordTimerTask = new Runnable() {
        @Override
        public void run() {
            if (OGVideoActivity.this.isFinishing()) {
                return;
            }
            // Worked example: after 9 runs elapsedSeconds is 9, so minutes is 0, seconds is 9 and
            // the label reads "00:09".
            OGVideoActivity.this.elapsedSeconds++;
            int minutes = OGVideoActivity.this.elapsedSeconds / 60;
            int seconds = OGVideoActivity.this.elapsedSeconds % 60;
            // Minutes stay 0 because the recording stops at 30 s, so the single "0" prefix always
            // gives two minute digits.
            String prefix = "0" + minutes + ":";
            String text = seconds < 10 ? prefix + "0" + seconds : prefix + seconds;
            OGVideoActivity.this.recTimeText.setText(text);
            // The indicator shows on even seconds and hides on odd seconds, which makes it blink.
            OGVideoActivity.this.recIndicator.setVisibility(
                    OGVideoActivity.this.elapsedSeconds % 2 == 0 ? View.VISIBLE : View.INVISIBLE);
            // recordings stop after 30 seconds
            if (OGVideoActivity.this.elapsedSeconds >= 30) {
                // performClick flips the record toggle to unchecked and runs RecordClickListener,
                // which stops with the share prompt; with no recording running, the timer and
                // toggle are just reset without a prompt. Not reposting the task ends the loop.
                if (OGVideoActivity.this.recording) {
                    OGVideoActivity.this.recordToggle.performClick();
                } else {
                    OGVideoActivity.this.setRecordMode(false, false);
                }
            } else {
                OGVideoActivity.this.timerHandler.postDelayed(this, 1000L);
            }
        }
    };
    /**
     * Created without a looper argument, so it runs its tasks on the thread that builds the
     * activity.
     */
    private Handler timerHandler = new Handler();
    private int elapsedSeconds = 0;
    /**
     * Bound to the main looper so background callbacks can post UI changes by message code.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            try {
                // Cases that return handle their message fully; cases that break (11, 12 and 15)
                // fall through to the shared subscribe state after the switch.
                switch (message.what) {
                    case HANDLER_MSG_LOGIN_KICKOUT:
                        DialogUtils.showMessage(OGVideoActivity.this,
                                OGVideoActivity.this.getString(R.string.loginerr_kickout), false);
                        return;
                    case HANDLER_MSG_RECORDING_FILE_SAVED:
                        DialogUtils.showMessage(OGVideoActivity.this,
                                OGVideoActivity.this.getString(R.string.recording_file_saved), false);
                        return;
                    case HANDLER_MSG_SHOW_SHARE:
                        OGVideoActivity.this.showShareDialog();
                        DialogUtils.showLongToast(OGVideoActivity.this, OGVideoActivity.this.recordPath, false);
                        return;
                    case HANDLER_MSG_SHOW_RELOAD_BTN:
                        OGVideoActivity.this.setLoadingVisible(false);
                        OGVideoActivity.this.drawFrame(null, OGVideoActivity.this.firstFrameShown);
                        OGVideoActivity.this.setSubscribeVisible(false);
                        OGVideoActivity.this.setAckErrorVisible(false);
                        OGVideoActivity.this.setReloadVisible(true);
                        return;
                    case HANDLER_MSG_CAMERA_REGISTER_NUL:
                        DialogUtils.showMessage(OGVideoActivity.this, "Not receiving CAMERA_REGISTER for a long time",
                                false);
                        return;
                    case HANDLER_MSG_SDCARD_NOT_FOUND:
                        DialogUtils.showMessage(OGVideoActivity.this,
                                OGVideoActivity.this.getString(R.string.no_external_storage_on_phone), false);
                        return;
                    // Messages 11 and 15 need nothing beyond the shared subscribe state.
                    case 11:
                    case 15:
                        break;
                    // Message 12 also hides the service timer before the subscribe state.
                    case 12:
                        OGVideoActivity.this.setTimerVisible(false);
                        break;
                    // Reschedules itself every second while rendering in debug mode; it stops on
                    // its own once videoRendering turns false.
                    case HANDLER_MSG_DISPLAY_STATISTICS:
                        if (OGVideoActivity.this.videoRendering && NetworkState.isDebugMode()) {
                            MediaUtils.showStatistics(OGVideoActivity.this.statisticsText, OGVideoActivity.this.agentUid);
                            OGVideoActivity.this.uiHandler.sendEmptyMessageDelayed(HANDLER_MSG_DISPLAY_STATISTICS, 1000L);
                        }
                        return;
                    // Messages 14 and 16 show the ack error overlay and store 312 or 5314 in the
                    // button's tag, so the button keeps which case produced it.
                    case 14:
                    case 16:
                        OGVideoActivity.this.setLoadingVisible(false);
                        OGVideoActivity.this.drawFrame(null, OGVideoActivity.this.firstFrameShown);
                        OGVideoActivity.this.setControlsVisible(false);
                        OGVideoActivity.this.setSubscribeVisible(false);
                        OGVideoActivity.this.setReloadVisible(false);
                        OGVideoActivity.this.setAckErrorVisible(true);
                        if (message.what == 14) {
                            OGVideoActivity.this.setAckErrorTag(312);
                            return;
                        }
                        if (message.what == 16) {
                            OGVideoActivity.this.setAckErrorTag(5314);
                        }
                        return;
                    case HANDLER_MSG_SHOW_FUNC_SELECT:
                        OGVideoActivity.this.showFunctionSelector();
                        return;
                    default:
                        return;
                }
                // messages 11, 12 and 15 end in the subscribe state
                OGVideoActivity.this.setLoadingVisible(false);
                OGVideoActivity.this.drawFrame(null, OGVideoActivity.this.firstFrameShown);
                OGVideoActivity.this.setControlsVisible(false);
                OGVideoActivity.this.setSubscribeVisible(true);
                OGVideoActivity.this.setReloadVisible(false);
                OGVideoActivity.this.setAckErrorVisible(false);
                OGVideoActivity.this.setWifiVisible(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    // silent audio fed to the recorder while no audio is received
    private byte[] audioBuffer = new byte[1600];
    /**
     * Both rationale strings are loaded from resources on first use; onRequestPermissionsResult
     * passes the matching one back by request code.
     */
    private String micPermissionRationale = "";
    private String storagePermissionRationale = "";
    /**
     * The audio channel taken at construction; onStart registers the same channel as an observer
     * and sets its talk callback.
     */
    private StreamConfig audioClient = ServiceLocator.getInstance().getAudioChannel();
    /**
     * Posted after every shown frame; it clears the loading, reload and ack error overlays and
     * starts rendering, but only for frames from the device on screen.
     */
    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            try {
                // eventAgentUid is set by handleVideoPacket before the frame is drawn, so this
                // check refers to the packet that posted the task.
                if (!eventAgentUid.equals(agentUid)) {
                    return;
                }

                if (isLoadingVisible()) {
                    setLoadingVisible(false);
                }

                if (isReloadButtonVisible()) {
                    setReloadVisible(false);
                }

                if (isAckErrorVisible()) {
                    setAckErrorVisible(false);
                }

                // While the subscribe button is visible, frames are not rendered; drawFrame(null,
                // …) is called instead.
                if (isSubscribeButtonVisible()) {
                    drawFrame(null, firstFrameShown);
                } else {
                    startVideoRendering();
                }

                if (debugEnabled) {
                    debugText.setText(qualityLabel);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * A press sends one PTZ command and records the view. Any further commands come from
     * PTZ_CONTROL_ACK. Returning true keeps the gesture so that ACTION_UP or ACTION_CANCEL
     * arrives here.
     */
    View.OnTouchListener ptzTouchListener = new View.OnTouchListener() {

        // A press sends one command and keeps the view for ACK-driven repeats; any other action
        // returns false so other touch handling is not blocked.
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    v.setPressed(true);
                    sendPtzCommand(v);
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    v.setPressed(false);
                    ptzPressedView = null;
                    return true;
                default:
                    return false;
            }
        }
    };

    /**
     * While it equals 2, onBackPressed ignores the back key.
     */
    int backState = 0;

    /**
     * Receives mic samples from AudioCapture as a short array, converts them to bytes and sends
     * them to the device on screen over the audio channel.
     */
    private Observer audioDataObserver = new Observer() {
        @Override
        public void update(Observable o, Object arg) {
            // The cast expects short[]; StringUtils.toBytes does the conversion, and the byte
            // count sent is the converted length.
            byte[] bytes = StringUtils.toBytes((short[]) arg);
            audioClient.sendAudio(agentUid, bytes, bytes.length);
        }
    };

    /**
     * Three worker threads send PTZ commands away from the UI thread; onDestroy shuts the pool
     * down.
     */
    private ExecutorService ptzExecutor = Executors.newFixedThreadPool(3);

    /**
     * Per-device frame and picture sizes for portrait, stored by onLayoutChanged as {frameW,
     * frameH, picW, picH} and reused by onPageSelected.
     */
    private HashMap<String, Integer[]> portraitSizes = new HashMap<>();

    /**
     * The same size cache for landscape; keeping orientations apart means a rotation never reuses
     * the wrong layout.
     */
    private HashMap<String, Integer[]> landscapeSizes = new HashMap<>();

    /**
     * Attached to the audio decoder; audio packets go through handleVideoPacket, which sorts them
     * by type.
     */
    private FrameListener audioFrameListener = new FrameListener() {
        @Override
        public void onAudioPacket(VideoPacket packet) {
            OGVideoActivity.this.handleVideoPacket(packet);
        }

        @Override
        public void onProgress(long time) {
        }

        @Override
        public void onVideoPacket(VideoPacket packet) {
        }
    };

    /**
     * Becomes true with the first video frame from the decoder and false again in onStop; every
     * drawFrame call passes it as the second argument.
     */
    private boolean firstFrameShown = false;

    /**
     * Attached to the video decoder; it routes each packet into handleVideoPacket and marks the
     * first frame as shown.
     */
    private FrameListener videoFrameListener = new FrameListener() {
        @Override
        public void onVideoPacket(VideoPacket packet) {
            OGVideoActivity.this.handleVideoPacket(packet);
            if (!OGVideoActivity.this.firstFrameShown) {
                OGVideoActivity.this.firstFrameShown = true;
            }
        }

        @Override
        public void onProgress(long time) {
        }

        @Override
        public void onAudioPacket(VideoPacket packet) {
        }
    };

    /**
     * Finds the device's current function among functionCodes with a case-insensitive match; for
     * codes ["9","4","1"] and function "4" the result is 1, and no match or a null array gives 0.
     */
    private int findFunctionIndex(CameraInfo2 camera) {
        String fn = camera.getFunction();
        try {
            for (int i = 0; i < functionCodes.length; i++) {
                if (functionCodes[i].equalsIgnoreCase(fn)) {
                    return i;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * One PTZ command for the device on screen; sendPtzCommand chooses the direction number from
     * the pressed button.
     */
    private class PtzCommandTask implements Runnable {
        private int direction;

        PtzCommandTask(int direction) {
            this.direction = direction;
        }

        @Override
        public void run() {
            ServiceLocator.getInstance().sendPtz(agentUid, direction);
        }
    }

    /**
     * Mic toggle handler; turning the mic on starts talk and silences local playback, and turning
     * it off ends talk and may restore listening after the device frees the channel.
     */
    private class MicClickListener implements View.OnClickListener {
        private String[] permissions = {"android.permission.RECORD_AUDIO"};

        @Override
        public void onClick(View v) {
            // A blocked action leaves the mic off.
            if (AccessControl.isActionBlocked(OGVideoActivity.this)) {
                micToggle.setChecked(false);
                return;
            }

            // Only acts when a device is on screen and supports receiving talk.
            if (agentUid != null && audioReceive) {
                boolean checked = micToggle.isChecked();

                // The permission request happens only when switching on. After a grant,
                // performClick flips the toggle back to checked and runs this listener again with
                // the permission held.
                if (!PermissionManager.getInstance().hasPermissions(OGVideoActivity.this, permissions) && checked) {
                    if (micPermissionRationale.isEmpty()) {
                        micPermissionRationale = getString(R.string.need_permission_mic);
                    }

                    PermissionManager.getInstance().requestPermissions(OGVideoActivity.this, 1122, permissions,
                            micPermissionRationale, new PermissionManager.PermissionCallback() {

                        @Override
                        public void onGranted() {
                            OGVideoActivity.this.micToggle.performClick();
                        }

                        @Override
                        public void onDenied() {
                        }
                    });

                    // The toggle stays off while the permission request is pending.
                    micToggle.setChecked(false);
                    return;
                }

                // startAudioSocket returns true only when a socket already existed; a freshly
                // opened socket gives false.
                boolean started = false;
                if (checked) {
                    started = startAudioSocket();
                }

                // When the socket is new, pendingTalk defers talking until the first audio packet
                // arrives; listening and playback stop either way, so the mic does not pick up the
                // speaker.
                if (checked) {
                    if (!started) {
                        pendingTalk = true;
                    } else {
                        startAudioTalking();
                    }
                    stopAudioPlaying();
                    stopAudioListening();
                } else {
                    // Cleared before talk stops, so only a status report received from now on
                    // releases the waiting thread below.
                    synchronized (talkLock) {
                        talkFreed = false;
                    }
                    stopTalkCapture();
                    stopAudioTalking(agentUid);

                    stopAudio(agentUid);

                    // When listening was on before the mic, the listen toggle is re-checked and
                    // later clicked again to reopen the socket and playback.
                    if (listenRequested) {
                        audioToggle.setChecked(true);
                        new Thread(() -> {
                            try {
                                // Waits on its own thread, so the screen stays responsive, up to
                                // 3 seconds, or until onTalkStatus reports "1" (now or since the
                                // mic went off) and notifies talkLock, before listening resumes.
                                synchronized (talkLock) {
                                    if (!talkFreed) talkLock.wait(3 * 1000);
                                }
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            uiHandler.post(() -> {
                                // A screen left meanwhile does not start listening again.
                                if (!resumed) return;
                                // callOnClick runs the listener without toggling, so it sees the
                                // checked state set above; older APIs set unchecked and use
                                // performClick, which flips to checked before the listener runs.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                                    audioToggle.callOnClick();
                                } else {
                                    audioToggle.setChecked(false);
                                    audioToggle.performClick();
                                }
                            });
                        }).start();
                    }
                }

            }
        }
    }

    /**
     * Applies a resolution chosen from the single-choice list.
     */
    class SingleSelectItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Out-of-range positions and a tap on the option already selected are ignored.
            if (position >= 0 && position < functionCodes.length && position != selectedFunctionIndex) {
                CameraInfo2 dev = getDeviceConfig(agentUid);
                // Wired devices get a 5 s lock delay and others the 10 s delay lockTimer was built
                // with. A matching VIDEO_CONFIG_INFO or VIDEO_ABILITY_INFO cancels it.
                if (dev != null && dev.isWired()) {
                    lockTimer.setDelay(5000);
                } else {
                    lockTimer.setDelay(10000);
                }

                lockTimer.start();
                // The index is stored before applyFunctionSelection reads it from functionCodes.
                selectedFunctionIndex = position;
                applyFunctionSelection();
            }
        }
    }

    /**
     * Record toggle handler: unchecked stops with the share prompt; checked starts only when
     * storage permission is held.
     */
    private class RecordClickListener implements View.OnClickListener {
        private String[] permissions = {"android.permission.WRITE_EXTERNAL_STORAGE"};

        @Override
        public void onClick(View v) {
            // Mock devices cannot be recorded.
            if (AccessControl.isMockDevice(agentUid)) {
                return;
            }

            ToggleButton recordBtn = (ToggleButton) v;
            boolean checking = recordBtn.isChecked();
            // The toggle has already flipped when this runs, so the checked state is the one the
            // user asked for.
            if (!checking) {
                setRecordMode(false, true);
            } else if (PermissionManager.getInstance().hasPermissions(OGVideoActivity.this, permissions)) {
                setRecordMode(true, true);
            } else {
                // The toggle is reset until the request ends; after a grant, performClick flips it
                // back on and runs this listener again.
                recordBtn.setChecked(false);

                if (storagePermissionRationale.isEmpty()) {
                    storagePermissionRationale = getString(R.string.need_permission_write_storage);
                }

                PermissionManager.getInstance().requestPermissions(OGVideoActivity.this, 1123, permissions,
                        storagePermissionRationale, new PermissionManager.PermissionCallback() {
                    @Override
                    public void onGranted() {
                        OGVideoActivity.this.recordToggle.performClick();
                    }

                    @Override
                    public void onDenied() {
                    }
                });
            }
        }
    }

    /**
     * Closes any open panel, then opens SettingsDialog for the device on screen with the feature
     * flags read from the intent.
     */
    class SettingsClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            try {
                prepareSettings();
                SettingsDialog dialog = new SettingsDialog(OGVideoActivity.this);
                dialog.setAgentUid(agentUid);
                dialog.setPtz(ptzEnabled);
                dialog.setPan(panEnabled);
                dialog.setLightMode(lightModeEnabled);
                dialog.setWdr(wdrEnabled);
                dialog.setImpact(impactEnabled);
                dialog.setSwitchCam(switchCamEnabled);
                dialog.setPir(pirEnabled);
                dialog.setSoundDetect(soundDetectEnabled);
                dialog.setIr(irEnabled);
                dialog.show();

                // Showing the dialog can leave full screen, so it is entered again in landscape.
                fixOrientation();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Listen toggle handler; it opens or closes the audio socket and local playback, and in full
     * duplex it also starts or ends talk.
     */
    private class AudioClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            String uid = agentUid;
            if (uid == null || AccessControl.isMockDevice(uid)) {
                return;
            }

            // Kept so the mic handler knows later whether to restore listening.
            listenRequested = audioToggle.isChecked();

            // Turning listening off during a recording clears audioRecorded, so silent audio fills
            // the recording again.
            if (recording) {
                if (!audioToggle.isChecked()) {
                    audioRecorded = false;
                }
            }

            // Without full duplex, listening and talking exclude each other, so any talk ends
            // first.
            if (listenRequested) {
                if (!fullDuplex) {
                    stopTalkCapture();
                    stopAudioTalking(agentUid);
                }
                startAudioSocket();

                // In full duplex, listening also arms talk through pendingTalk; setting talking
                // early also makes onTalkStatus ignore status reports from now on.
                if (fullDuplex && audioReceive) {
                    pendingTalk = true;
                    talking = true;
                }

                startAudioListening();
                startAudioPlaying();
            } else {
                // Mirror of the start path: playback and listening stop, talk stops in full
                // duplex, and then the socket closes.
                stopAudioPlaying();
                stopAudioListening();
                if (fullDuplex && audioReceive) {
                    stopTalkCapture();
                    stopAudioTalking(agentUid);
                }
                stopAudio(agentUid);
                // In half duplex the listen toggle is then enabled only while the device reports
                // talk status "1".
                String status = DeviceManager.getInstance().getTalkStatus(agentUid);
                if (status != null && !fullDuplex) {
                    audioToggle.setEnabled("1".equals(status));
                }
            }
        }
    }

    /**
     * Maps the four direction buttons to direction numbers for PtzCommandTask; any other view
     * returns early and leaves ptzPressedView unchanged.
     */
    public void sendPtzCommand(View view) {
        switch (view.getId()) {
            case R.id.pan_left:
                ptzExecutor.execute(new PtzCommandTask(4));
                break;
            case R.id.pan_right:
                ptzExecutor.execute(new PtzCommandTask(5));
                break;
            case R.id.tilt_down:
                ptzExecutor.execute(new PtzCommandTask(3));
                break;
            case R.id.tilt_up:
                ptzExecutor.execute(new PtzCommandTask(2));
                break;
            default:
                return;
        }
        // Kept so that each PTZ_CONTROL_ACK sends the same direction again until the button is
        // released.
        ptzPressedView = view;
    }

    /**
     * A back press during a recording only stops the recording (performClick unchecks the toggle,
     * which stops with the share prompt); another press is needed to leave.
     */
    @Override
    public void onBackPressed() {
        if (recording) {
            recordToggle.performClick();
            return;
        }

        // While backState is 2 back presses are ignored.
        if (backState == 2) {
            return;
        }

        // The result is set before super.onBackPressed finishes the activity, so the caller
        // receives AGENT_UID.
        returnResult();
        if (!isFinishing()) {
            super.onBackPressed();
        }

        // Marks the exit as the user's, so onStop leaves the media stream running unless the
        // screen started from home.
        exitedByUser = true;
    }

    /**
     * A rotation refits the video and switches between the full-screen landscape chrome and the
     * portrait chrome.
     */
    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        updateVideoLayout();
        updateOrientationUi();
    }

    /**
     * Binds views and listeners, loads the device list and pager, reads the intent and moves the
     * pager to the device on screen; streaming itself starts later in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.video);
        this.debugPaint.setStyle(Paint.Style.FILL);
        this.debugPaint.setColor(Color.RED);
        this.debugPaint.setTextSize(14.0F);
        this.debugPaint.setAntiAlias(true);
        this.debugPaint.setTypeface(Typeface.MONOSPACE);
        this.debugPaint.setTextAlign(Paint.Align.CENTER);

        // The overlay panels are bound before their close buttons get listeners that hide them.
        this.sensitivityLayout = this.findViewById(R.id.sensitivity_layout);
        this.resolutionLayout = this.findViewById(R.id.resolution_layout);
        this.impactLayout = this.findViewById(R.id.impact_layout);
        singleSelectList = this.findViewById(R.id.single_select_list);

        this.findViewById(R.id.close_resolution).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resolutionLayout.setVisibility(View.GONE);
            }
        });

        this.findViewById(R.id.close_motion_detection).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sensitivityLayout.setVisibility(View.GONE);
            }
        });

        RelativeLayout btnLayout = this.findViewById(R.id.setBtn_layout);
        this.switchBtnLayout = this.findViewById(R.id.switchBtn_layout);
        this.micBtnLayout = this.findViewById(R.id.micBtn_layout);
        this.audioBtnLayout = this.findViewById(R.id.audioBtn_layout);
        RelativeLayout recordBtnLayout = this.findViewById(R.id.recordBtn_layout);
        this.callBtnLayout = this.findViewById(R.id.callBtn_layout);
        RelativeLayout panTiltParentLayout = this.findViewById(R.id.pan_tilt_control_parent_layout);
        this.wifiLayout = this.findViewById(R.id.wifi_layout);
        this.wifiImage = this.wifiLayout.findViewById(R.id.wifi_img);
        this.panTiltLayout = this.findViewById(R.id.pan_tilt_control_layout);
        this.panLeftButton = this.panTiltLayout.findViewById(R.id.pan_left);
        this.panRightButton = this.panTiltLayout.findViewById(R.id.pan_right);
        this.tiltUpButton = this.panTiltLayout.findViewById(R.id.tilt_up);
        this.tiltDownButton = this.panTiltLayout.findViewById(R.id.tilt_down);
        // The device list must be loaded before the adapter is built and before
        // updatePagerPosition looks up the page.
        this.devices = this.getDeviceList();
        this.videoPager = this.findViewById(R.id.single_video_view_pager);
        this.pageIndicator = this.findViewById(R.id.page_indicator);
        // The activity is passed as two of the adapter's listeners.
        this.pagerAdapter = new VideoPagerAdapter(this, this.devices, this, this);
        this.videoPager.setAdapter(this.pagerAdapter);
        this.pageIndicator.setViewPager(this.videoPager);

        this.networkIndicator = this.findViewById(R.id.network_indicator);
        this.broadcastIndicator = this.findViewById(R.id.broadcast_indicator);

        this.wdrLayout = this.findViewById(R.id.wdr_layout);
        this.wdrSeekBar = this.findViewById(R.id.wdr_seek_bar);
        this.wdrSeekBar.setOnSeekBarChangeListener(this);
        this.wdrValueText = this.findViewById(R.id.wdr_value);
        this.findViewById(R.id.wdr_close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setWdrPanelVisible(false);
            }
        });

        this.sensitivitySeekBar = this.findViewById(R.id.sensitivity_seek_bar);
        this.sensitivitySeekBar.setOnSeekBarChangeListener(this);
        this.singleSelectList.setOnItemClickListener(new SingleSelectItemClickListener());
        this.sensitivityValueText = this.findViewById(R.id.sensitivity_value);

        this.soundSensitivityLayout = this.findViewById(R.id.sound_sensitivity_layout);
        this.soundSensitivitySeekBar = this.findViewById(R.id.sound_sensitivity_seek_bar);
        this.soundSensitivitySeekBar.setOnSeekBarChangeListener(this);
        this.soundSensitivityText = this.findViewById(R.id.sound_sensitivity);
        this.tabBar = this.findViewById(R.id.tab_bar);

        this.impactSeekBar = this.findViewById(R.id.impact_seek_bar);
        this.impactSeekBar.setOnSeekBarChangeListener(this);
        this.impactValueText = this.findViewById(R.id.impact_value);
        this.findViewById(R.id.close_impact).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                impactLayout.setVisibility(View.GONE);
            }
        });
        // Extras are read here so agentUid is known before the pager is positioned and before the
        // ad observer gets its device id.
        this.readIntentExtras();
        this.findViewById(R.id.close_sound_sensitivity).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (soundSensitivityLayout.getVisibility() == View.VISIBLE) {
                    setPanelVisible(soundSensitivityLayout, false);
                } else {
                    setPanelVisible(soundSensitivityLayout, true);
                    CameraInfo2 deviceInfo = getDeviceConfig(agentUid);

                    if (deviceInfo != null) {
                        soundSensitivitySeekBar.setProgress(deviceInfo.getSoundSensitivity());
                    }
                }
            }
        });

        // Finishes the activity when the device from the intent is not in the list.
        this.updatePagerPosition();

        this.actionBar = this.findViewById(R.id.action_bar);
        // The siren item is added only outside public access; in public access item 0 is disabled
        // instead.
        if (!AccessControl.isPublicAccess()) {
            this.actionBar.addItem(ActionBarItem.ActionBarIcon.Siren, R.id.action_bar_siren);
        }
        this.actionBarUnderline = this.findViewById(R.id.action_bar_underline);
        // The statistics text exists and is shown only in debug mode; the statistics message loop
        // writes to it.
        if (NetworkState.isDebugMode()) {
            this.statisticsText = this.findViewById(R.id.video_statistics_text);
            this.statisticsText.setVisibility(View.VISIBLE);
        }

        this.audioStatusText = this.findViewById(R.id.audio_status_text);
        this.debugEnabled = NetworkState.isDebugMode();
        this.serviceTimeText = this.findViewById(R.id.serviceTime);
        this.settingsButton = this.findViewById(R.id.setBtn);
        this.settingsButton.setOnClickListener(new SettingsClickListener());
        this.recordToggle = this.findViewById(R.id.recordBtn);
        this.recordToggle.setOnClickListener(new RecordClickListener());
        this.videoBtnLayout = this.findViewById(R.id.videoBtnLayout);

        audioToggle = findViewById(R.id.audioBtn);
        audioToggle.setOnClickListener(new AudioClickListener());

        micToggle = findViewById(R.id.micBtn);
        micToggle.setOnClickListener(new MicClickListener());

        this.switchButton = this.findViewById(R.id.switchBtn);
        this.recTimeText = this.findViewById(R.id.videoRecTimeText);
        this.recTimeText.setVisibility(View.INVISIBLE);
        this.recIndicator = this.findViewById(R.id.videoRecIndicator);
        this.recIndicator.setVisibility(View.INVISIBLE);
        this.debugText = this.findViewById(R.id.debugText);
        this.debugText.setVisibility(this.debugEnabled ? View.VISIBLE : View.INVISIBLE);
        Button callButton = this.findViewById(R.id.callBtn);
        callButton.setOnClickListener(DialogUtils.createCallClickListener(this, callButton));
        // Item -1 stops a recording if one is running, and otherwise returns the result and
        // finishes; the siren item takes a snapshot of the device.
        this.actionBar.setOnActionBarListener((item) -> {
                // -1 is the home item
                if (item == -1) {
                    if (recording) {
                        setRecordMode(false, true);
                        return;
                    }
                    exitedByUser = true;
                    returnResult();
                    finish();
                    return;
                }
                if (actionBar.getItem(item).getId() == R.id.action_bar_siren) {
                    captureSnapshot(getDeviceId(agentUid));
                }
            }
        );

        // Public access starts with item 0 disabled; setControlsVisible enables it along with the
        // controls.
        if (AccessControl.isPublicAccess()) {
            actionBar.setItemEnabled(0, false);
        }

        this.displayMetrics = new DisplayMetrics();
        // Checked once here; onRecorderError can later turn it off.
        this.nativeRecorder = VideoRecorder.isSupported(this);
        // Registers for app-wide notifications, which arrive in update(); onDestroy removes the
        // registration.
        OGApplication.getInstance().getObservable().addObserver(this);
        DialogUtils.setTabIcon(this, R.drawable.tab_multi);
        // Runs after readIntentExtras so the observer receives the device id of the device on
        // screen.
        this.initAdObserver();
    }

    /**
     * Hides every settings panel before the settings dialog opens.
     */
    public void prepareSettings() {
        setSensitivityPanelVisible(false);
        setResolutionPanelVisible(false);
        setSoundSensitivityPanelVisible(false);
        setWdrPanelVisible(false);
    }

    /**
     * Attaches the ad observer to the activity lifecycle and gives it the current device.
     */
    private void initAdObserver() {
        AppLogger.log("initAdLifecycleObserver");
        adLifecycleObserver = new AdLifecycleObserver(this);
        this.getLifecycle().addObserver(adLifecycleObserver);
        notifyAdDeviceChanged();
    }

    /**
     * Requires adLifecycleObserver to exist; it is called again whenever the device on screen
     * changes.
     */
    private void notifyAdDeviceChanged() {
        adLifecycleObserver.setDeviceId(getDeviceId(agentUid));
    }

    /**
     * Removes the app observer, shuts down the PTZ pool and drops references; with agentUid null,
     * late callbacks no longer match any device.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        OGApplication.getInstance().getObservable().deleteObserver(this);
        // shutdown lets tasks already queued finish but refuses new ones.
        ptzExecutor.shutdown();
        this.videoDecoder = null;
        this.audioDecoder = null;
        agentUid = null;
        videoRendering = false;
        this.recordToggle = null;
        this.audioToggle = null;
        this.micToggle = null;
        this.recTimeText = null;
        this.recIndicator = null;
        this.recIndicator = null;
        this.debugText = null;
        this.settingsButton = null;
        this.replayWriter = null;
        this.recTimeText = null;
        this.videoBtnLayout = null;
        this.serviceTimeText = null;
    }

    /**
     * Replaces the intent so readIntentExtras, and later updateIntentForPage, work on the new
     * extras.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        AppLogger.log("onNewIntent()");
        // setIntent must come first because readIntentExtras reads getIntent().
        this.setIntent(intent);
        this.readIntentExtras();
    }

    /**
     * Updates only the percentage label while dragging; the value reaches the device in
     * onStopTrackingTouch.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        switch (seekBar.getId()) {
            case R.id.impact_seek_bar: {
                this.impactValueText.setText(this.formatPercent(progress));
                break;
            }
            case R.id.sensitivity_seek_bar: {
                this.sensitivityValueText.setText(this.formatPercent(progress));
                break;
            }
            case R.id.sound_sensitivity_seek_bar: {
                this.soundSensitivityText.setText(this.formatPercent(progress));
                break;
            }
            case R.id.wdr_seek_bar: {
                this.wdrValueText.setText(this.formatPercent(progress));
                break;
            }
            default:
                break;
        }
    }

    /**
     * Request codes 1123 (storage) and 1122 (mic) match the requests made by the record and mic
     * listeners; the matching rationale is passed on with the result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        String reason = "";
        switch (requestCode) {
            case 1123:
                reason = storagePermissionRationale;
                break;

            case 1122:
                reason = micPermissionRationale;
                break;

            default:
                break;
        }

        PermissionManager.getInstance().handleResult(this, requestCode, permissions, grantResults, reason, false);
    }

    /**
     * Registers every observer and callback before starting streaming, so no header or packet sent
     * after the connection starts is missed.
     */
    @Override
    public void onStart() {
        super.onStart();
        OGApplication.getInstance().getSession().pendingCount = 0;
        this.resumed = true;
        this.exitedByUser = false;
        this.recomputeScale();
        this.updateOrientationUi();
        // Wifi, audio and video channels and DeviceManager all report into update().
        WifiConfigManager.getInstance().addObserver(this);
        ServiceLocator serviceLocator = ServiceLocator.getInstance();
        serviceLocator.getAudioChannel().addObserver(this);
        serviceLocator.getVideoChannel().addObserver(this);

        // Both channels reset their state before a new connection begins.
        serviceLocator.getAudioChannel().resetState();

        serviceLocator.getVideoChannel().resetState();

        DeviceManager.getInstance().addObserver(this);
        // Stream callbacks are registered under TAG; onStop unregisters under the same key.
        serviceLocator.registerCallback(OGVideoActivity.TAG, this.streamCallback);
        serviceLocator.getAudioChannel().setTalkCallback(talkCallback);
        ServiceManager.getInstance().setListener(this);

        Bundle bundle = this.getIntent().getExtras();
        // Only logs and removes the CALL_DONE flag, so it is handled once.
        if (bundle != null && bundle.getBoolean("CALL_DONE")) {
            AppLogger.log("Call just ended ... resume this Act");
            bundle.remove("CALL_DONE");
        }
        broadcastIndicator.setVisibility(View.GONE);
        networkIndicator.setVisibility(View.GONE);

        // When connected, streaming starts at once; a mock device replays the page selection so
        // that its video starts.
        if (AppConfig.isConnected()) {
            if (AccessControl.isMockDevice(agentUid)) {
                // Posted so the pager has its pages before onPageSelected looks them up.
                videoPager.post(() -> onPageSelected(videoPager.getCurrentItem()));
            } else {
                startVideoConnection();
            }
        } else {
            // Streaming waits for the policy. An IPDLIST_CACHE header, or a SERVICE_POLICY header
            // for this device, clears pendingRefresh and starts the connection through
            // refreshDevices.
            pendingRefresh = true;
            setControlsVisible(false);
        }
    }

    /**
     * Reverses onStart: recording stops without the share prompt, overlays are cleared,
     * registrations are removed and audio is torn down.
     */
    @Override
    public void onStop() {
        super.onStop();
        this.resumed = false;
        this.firstFrameShown = false;
        // Stops any recording before the callbacks that feed it are removed.
        this.setRecordMode(false, false);
        this.drawFrame(null, this.firstFrameShown);

        try {
            WifiConfigManager.getInstance().deleteObserver(this);
            ServiceLocator serviceLocator = ServiceLocator.getInstance();
            serviceLocator.getVideoChannel().deleteObserver(this);
            serviceLocator.getAudioChannel().deleteObserver(this);
            serviceLocator.unregisterCallback(OGVideoActivity.TAG);
            serviceLocator.getAudioChannel().setTalkCallback(null);
            ServiceManager.getInstance().setListener(null);
            DeviceManager.getInstance().deleteObserver(this);
            this.setLoadingVisible(false);
            this.setReloadVisible(false);
            if (this.agentUid != null) {
                try {
                    this.stopTalkCapture();
                    this.stopAudioTalking(this.agentUid);
                    this.stopAudioPlaying();
                    this.stopAudioListening();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            stopAudio(agentUid);

            // The media stream stops when the screen was left without the user's back or home
            // action, or whenever it started from home.
            if (!exitedByUser || startedFromHome) {
                MediaUtils.stopMedia(agentUid);
                serviceLocator.getVideoChannel().closeAll();
            }

            stopServiceTimer();
            drawFrame(null, firstFrameShown);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The snapshot helper is created in updateControlVisibility and released here.
        if (snapshotHelper != null) {
            snapshotHelper.release();
        }
    }

    /**
     * Sends the final slider value to the device and mirrors it in the cached CameraInfo2.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Clamps to 0..100; a progress of 105 would send 100.
        int progress = Math.min(100, Math.max(0, seekBar.getProgress()));
        switch (seekBar.getId()) {
            case R.id.impact_seek_bar: {
                DeviceSettings deviceSettings = new DeviceSettings();
                deviceSettings.setImpact(progress + "");
                // The cached value changes only when the device is known, but the command is sent
                // either way.
                if (getDeviceConfig(agentUid) != null) getDeviceConfig(agentUid).setImpact(progress);
                DeviceCommands.getInstance().setSettings(agentUid, deviceSettings);
                break;
            }
            case R.id.sensitivity_seek_bar: {
                // The cache is updated before the command, the same as in the other branches.
                setMotionSensitivity(progress);
                DeviceSettings deviceSettings = new DeviceSettings();
                deviceSettings.setSensitivity(progress + "");
                DeviceCommands.getInstance().setSettings(agentUid, deviceSettings);
                break;
            }
            case R.id.sound_sensitivity_seek_bar: {
                this.setSoundSensitivity(progress);
                DeviceCommands.getInstance().setSoundSensitivity(agentUid, progress);
                break;
            }
            case R.id.wdr_seek_bar: {
                setWdrValue(progress);
                DeviceCommands.getInstance().setWdr(agentUid, progress);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Synchronized and idempotent; the first frame after a connection shows the controls, starts
     * the service timer and begins the debug statistics loop.
     */
    public synchronized void startVideoRendering() {
        if (videoRendering) {
            return;
        }

        // The views may have been nulled by onDestroy, so they are looked up again.
        if (videoBtnLayout == null) {
            videoBtnLayout = findViewById(R.id.videoBtnLayout);
        }

        if (panTiltLayout == null) {
            panTiltLayout = this.findViewById(R.id.pan_tilt_control_layout);
        }

        // Set before the other steps so a second call returns early.
        videoRendering = true;
        setControlsVisible(true);
        startServiceTimer();
        // The statistics loop starts one second later and repeats itself while rendering.
        uiHandler.sendEmptyMessageDelayed(HANDLER_MSG_DISPLAY_STATISTICS, 1000L);
    }

    /**
     * Does nothing unless playback was started, so it can be called freely in teardown chains.
     */
    protected void stopAudioPlaying() {
        try {
            AppLogger.log("stopAudioPlaying ");
            if (!this.audioPlaying) {
                return;
            }

            this.audioPlaying = false;
            AudioEngine.Player.getInstance().stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the UI thread: reloads the devices, rebinds the adapter, repositions the pager
     * (which finishes the activity if the device is gone) and restarts the connection.
     */
    public void refreshDevices() {
        this.runOnUiThread(() -> {
            devices = getDeviceList();
            pagerAdapter.setDevices(devices);
            pagerAdapter.notifyDataSetChanged();
            // Repositioning detaches the page listener, so onPageSelected does not run here.
            updatePagerPosition();
            startVideoConnection();
        });
    }

    /**
     * Dispatches SDK notifications by payload type: event headers, packets, decoders, connection
     * status, and an Integer that ends the stream and any conference.
     */
    @Override
    public void update(Observable observable, Object data) {

        try {
            if (data instanceof ActivationMessage) {
                this.handleEventHeader(data);
                AppLogger.log("header:%s", data.toString());
            } else if (data instanceof VideoPacket) {
                this.handleVideoPacket(data);
            } else if (data instanceof Integer) {
                // An Integer payload stops the media for the device on screen and leaves an active
                // meeting.
                MediaUtils.stopMedia(agentUid);
                endNettouchMeeting();
            } else if (data instanceof ConnectionStatus) {
                ConnectionStatus status = (ConnectionStatus) data;
                AppLogger.log("hbrConnected %s", status.toString());
            } else if (data instanceof PlaybackControl) {
                handleDecoderArrived(data);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starting resets the counter and label and schedules the first tick one second later;
     * stopping cancels the tick and hides the label and indicator.
     */
    @SuppressLint("SetTextI18n")
    private void setRecordingTimer(boolean enable) {
        if (enable) {
            this.elapsedSeconds = 0;
            this.recTimeText.setText("00:00");
            // Pending ticks are removed first so two timer loops never run at once.
            this.timerHandler.removeCallbacks(this.recordTimerTask);
            this.timerHandler.postDelayed(this.recordTimerTask, 1000L);
            this.recTimeText.setVisibility(View.VISIBLE);
            this.recIndicator.setVisibility(View.VISIBLE);
        } else {
            this.timerHandler.removeCallbacks(this.recordTimerTask);
            this.recTimeText.setVisibility(View.INVISIBLE);
            this.recIndicator.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Acts only when a socket exists for that device; the socket closes before the client resets.
     */
    private void stopAudio(String agentId) {
        try {
            // A null client or a missing socket returns at once, so repeated calls cost nothing.
            if (audioClient == null || !audioClient.hasSocket(agentId)) return;
            AppLogger.log("Single::stopAudio: %s", agentId);
            audioClient.closeSocket(null, agentId);
            audioClient.reset();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Always unchecks the mic toggle, but calls stopTalk only when a talk is active.
     */
    private void stopAudioTalking(String agentUid) {
        try {
            AppLogger.log("stopAudioTalking ");

            // The toggle changes on the UI thread because this can run from SDK threads.
            if (micToggle.isChecked()) {
                runOnUiThread(() -> micToggle.setChecked(false));
            }

            // Without an active talk there is no stopTalk to send.
            if (!this.talking) {
                return;
            }

            this.talking = false;
            this.pendingTalk = false;
            this.audioClient.stopTalk(agentUid);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops everything for the given device: mock video, talk, playback, listening, audio socket
     * and media.
     */
    private void stopVideo(String deviceId) {
        try {
            // A mock device's page video is paused directly because it has no network stream.
            if (AccessControl.isMockDevice(deviceId)) {
                FrameLayout frameLayout = (FrameLayout) videoPager.findViewWithTag(deviceId);
                if (frameLayout != null) {
                    VideoView video = frameLayout.findViewById(R.id.video_image_mock_video);
                    if (video != null) {
                        AccessControl.setMockPlaying(deviceId, video, false);
                    }
                }
            }
            stopTalkCapture();
            stopAudioTalking(deviceId);
            stopAudioPlaying();
            stopAudioListening();
            stopAudio(deviceId);
            AppLogger.log("Try to STOP " + deviceId + " video connection.");
            MediaUtils.stopMedia(deviceId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the countdown for paid plans on supported cameras; it starts from the device's service
     * end time with type 0.
     */
    private void startServiceTimer() {
        // No timer is shown on a free plan, nor for a camera outside the service plans.
        if (PermissionUtils.PlanChecker.isFreePlan(agentUid) || !PermissionUtils.PlanChecker.isPlanSupported(getDeviceConfig(agentUid))) {
            return;
        }

        setTimerVisible(true);
        // restartServiceTimer cancels any previous timer first, so only one timer writes
        // serviceTimeText.
        restartServiceTimer(DeviceManager.getInstance().getServiceEndTime(agentUid), 0);
    }

    /**
     * Formats a value with the percentage string resource, as used by every slider label.
     */
    private String formatPercent(int percent) {
        return this.getString(R.string.percentage, new Object[]{percent});
    }

    /**
     * Stores the error code on the ack error button of the current page.
     */
    private void setAckErrorTag(int error) {
        View view = findVideoChild(R.id.mediaAckErrorBtn);
        if (UiUtils.isValid(view) && view instanceof Button) {
            view.setTag(R.id.media_ack_error, error);
        }
    }

    /**
     * Asks the media scanner to index the recording; on success the uri is kept for sharing and
     * the share prompt or a saved notice is posted.
     */
    private void scanRecordedFile(final boolean share) {
        MediaScannerConnection.scanFile(this, new String[]{new File(this.recordPath).getPath()}, null,
                new MediaScannerConnection.OnScanCompletedListener() {
            @Override
            public synchronized void onScanCompleted(String path, Uri uri) {
                AppLogger.log("Scan completed, path " + path + " uri " + uri);
                // The scanner calls back off the UI thread, so the result goes through uiHandler;
                // a null uri posts nothing.
                if (uri != null) {
                    int msg;
                    if (share) {
                        msg = HANDLER_MSG_SHOW_SHARE;
                    } else {
                        msg = HANDLER_MSG_RECORDING_FILE_SAVED;
                    }

                    shareUri = uri;
                    uiHandler.sendEmptyMessage(msg);
                }
            }
        });
    }

    /**
     * A tap toggles the control bar, but a tap inside the visible bar leaves it shown; until the
     * start media command has gone out, the bar stays hidden, except for mock devices.
     */
    private void toggleVideoControls(boolean insideControls) {
        try {
            if (videoBtnLayout == null) {
                videoBtnLayout = findViewById(R.id.videoBtnLayout);
            }

            if (panTiltLayout == null) {
                panTiltLayout = this.findViewById(R.id.pan_tilt_control_layout);
            }

            boolean shown = videoBtnLayout.getVisibility() == View.VISIBLE;
            // Hidden while no stream was requested, because the controls need a live device.
            if (!MediaUtils.isStartMediaCommandSent(this.agentUid) && !AccessControl.isMockDevice(agentUid)) {
                videoBtnLayout.setVisibility(View.GONE);
                return;
            }

            // A tap on the visible bar itself keeps it shown.
            if (shown && insideControls) {
                return;
            }

            videoBtnLayout.setVisibility(shown ? View.GONE : View.VISIBLE);
            soundSensitivityLayout.setVisibility(View.GONE);
            setPanTiltVisible(true);
            fixOrientation();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps landscape in full screen after UI changes that may leave it.
     */
    private void fixOrientation() {
        if (Configuration.ORIENTATION_LANDSCAPE == getResources().getConfiguration().orientation) {
            DialogUtils.enterFullScreen(this);
        }
    }

    /**
     * Mirrors the WDR value in the cached device entry; an unknown device is skipped.
     */
    private void setWdrValue(int percent) {
        CameraInfo2 device = getDeviceConfig(agentUid);
        if (device != null) {
            device.setWdr(percent);
        }
    }

    /**
     * Overlay setters like this one find the view on the current page and change it only when it
     * has the expected type, so they are no-ops before the page exists.
     */
    private void setLoadingVisible(boolean visible) {
        View loadingImage = findVideoChild(R.id.loading_spinner);
        if (UiUtils.isValid(loadingImage) && loadingImage instanceof ProgressBar) {
            loadingImage.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    private void setAckErrorVisible(boolean visible) {
        View view = findVideoChild(R.id.mediaAckErrorBtn);
        if (UiUtils.isValid(view) && view instanceof Button) {
            view.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    private void setSubscribeVisible(boolean visible) {
        View view = findVideoChild(R.id.subscribe_button);
        if (UiUtils.isValid(view) && view instanceof Button) {
            view.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Maps an agent uid to the device id used by snapshots, ads and service policy headers.
     */
    private String getDeviceId(String uid) {
        return DeviceManager.getInstance().getDeviceId(uid);
    }

    /**
     * A device counts as streamable only when it is known and online; a null uid gives false.
     */
    private boolean isVideoSupported(String deviceId) {
        if (deviceId == null) {
            return false;
        }

        CameraInfo2 device = getDeviceConfig(deviceId);
        return device != null && device.isOnline();
    }

    /**
     * Fits the video into the screen while keeping its aspect ratio. Example: screen 1080x1920,
     * video 640x480; 0.5625 is below 1.333, so the result is 1080x810 (480*1080/640).
     */
    public void recomputeScale() {
        int screenWidth = getScreenWidth();
        int screenHeight = getScreenHeight();
        int videoWidth = this.videoWidth;
        int videoHeight = this.videoHeight;
        // Landscape example: 1920x1080 gives 1.78 > 1.33, so the height is 1080 and the width is
        // 640*1080/480 = 1440.
        if ((float) screenWidth / (float) screenHeight > (float) videoWidth / (float) videoHeight) {
            this.scaledWidth = videoWidth * screenHeight / videoHeight;
            this.scaledHeight = screenHeight;
        } else {
            this.scaledWidth = screenWidth;
            this.scaledHeight = videoHeight * screenWidth / videoWidth;
        }
    }

    /**
     * Index of the device on screen in the list; -1 when it is absent, which updatePagerPosition
     * answers by finishing.
     */
    protected int getPagePosition() {
        return devices.indexOf(DeviceManager.getInstance().getDevice(agentUid));
    }

    /**
     * Overridable source of the pager's device list.
     */
    protected ArrayList<CameraInfo2> getDeviceList() {
        return DeviceManager.getInstance().getDevices();
    }

    /**
     * Shows or hides the control bar and the pan and tilt buttons together; exceptions, for
     * example after onDestroy nulled the bar, are caught.
     */
    protected void setControlsVisible(boolean visible) {
        try {
            videoBtnLayout.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            this.setPanTiltVisible(visible);

            // In public access, action item 0 is enabled only while the controls are shown.
            if (AccessControl.isPublicAccess()) {
                actionBar.setItemEnabled(0, visible);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks for wifi info for the device; WIFI_CONFIG_INFO headers for the device on screen update
     * the signal icon through updateSignal.
     */
    protected void setWifiStatusSignal(String uid) {
        MediaUtils.requestWifiInfo(uid, false);
    }

    /**
     * Shows the reload button when the stream does not start in time, but only for the online
     * device on screen while no other overlay is already up.
     */
    @Override
    public void onStartMediaTimeout(String deviceId) {
        AppLogger.log("onStartMediaTimeout for %s", deviceId);
        String current = this.agentUid;
        // Any visible reload, subscribe or ack error overlay means another state already explains
        // the stall.
        if (current != null && current.equals(deviceId) &&
            isVideoSupported(deviceId) &&
            !isReloadButtonVisible() &&
            !isSubscribeButtonVisible() &&
            !isAckErrorVisible()) {
            AppLogger.log("onStartMediaTimeout, SHOW_RELOAD_BTN");
            uiHandler.sendEmptyMessage(HANDLER_MSG_SHOW_RELOAD_BTN);
        }
    }

    /**
     * Entry point for every packet: it drops packets for other devices, renders video types 26 and
     * 100, plays the audio types, and refreshes the debug quality label.
     */
    private void handleVideoPacket(Object data) {

        VideoPacket packet = (VideoPacket) data;
        // The ssrc is stored even for other devices, so refreshTask can filter by the packet that
        // posted it.
        eventAgentUid = String.valueOf(packet.getSsrc());
        if (!eventAgentUid.equals(agentUid)) {
            return;
        }

        int type = packet.getType();
        // Read before rendering, because renderVideoPacket and decodeRawFrame overwrite frameType;
        // for example, a previous raw frame (1) followed by an encoded one makes 1 != 3, so the
        // label is rebuilt.
        int oldFrameType = frameType;

        switch (type) {
            // encoded image frame
            case 26: {
                renderVideoPacket(packet);
                // In debug mode the label changes when the mode flag or the frame type changed.
                if (debugEnabled && (videoModeFlag != packet.getModeFlag() || oldFrameType != 3)) {
                    setQualityMode(packet.getModeFlag(), true);
                }
                break;
            }

            // raw pixel frame
            case 100: {
                decodeRawFrame(packet);
                if (debugEnabled && (videoModeFlag != packet.getModeFlag() || oldFrameType != 1)) {
                    setQualityMode(packet.getModeFlag(), true);
                }
                break;
            }

            // audio frames
            case 0:
            case 102:
            case 116:
            case 117: {
                handleAudioPacket(packet);
                // Audio packets update only the audio half of the label.
                if (debugEnabled && audioModeFlag != packet.getModeFlag()) {
                    setQualityMode(packet.getModeFlag(), false);
                }
                // With these arguments the "Listening" text is visible only in debug mode,
                // according to setAudioStatusText.
                setAudioStatus(false, true, "Listening");
                break;
            }

            // Other packet types are only logged.
            default:
                AppLogger.log("Arrived pkt : %s", type);
                break;
        }
    }

    /**
     * Captures the pager view for the given device id; failures are only logged.
     */
    protected void captureSnapshot(String agentId) {
        try {
            View view = findViewById(R.id.single_video_view_pager);
            new SnapshotRenderer(this).capture(agentId, view);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Mirrors the motion sensitivity in the cached device entry; an unknown device is skipped.
     */
    private void setMotionSensitivity(int percent) {
        CameraInfo2 device = getDeviceConfig(agentUid);
        if (device != null) {
            device.setMotionSensitivity(percent);
        }
    }

    /**
     * Shows or hides the wifi signal row, if it has been bound.
     */
    private void setWifiVisible(boolean visible) {
        if (wifiLayout != null) {
            wifiLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Called when the stream starts for a device: shows the spinner, clears the frame, requests
     * wifi info, and marks plan-supported devices as playing.
     */
    @Override
    public void onStartMedia(String agentID) {
        this.setLoadingVisible(true);

        drawFrame(null, firstFrameShown);
        this.setWifiStatusSignal(agentID);
        CameraInfo2 device = this.getDeviceConfig(agentID);

        // Devices outside the service plans keep their play state.
        if (device != null && PermissionUtils.PlanChecker.isPlanSupported(device)) {
            DeviceManager.getInstance().setPlayState(agentID, DeviceState.PlayState.PLAYING);
        }
    }

    /**
     * Overridable lookup of the cached device entry; null for an unknown uid.
     */
    protected CameraInfo2 getDeviceConfig(String agentUid) {
        return DeviceManager.getInstance().getDevice(agentUid);
    }

    /**
     * Leaves an active meeting, both in ConferenceManager and in NettouchManager.
     */
    void endNettouchMeeting() {
        if (NettouchManager.hasInstance()) {
            NettouchManager nettouch = NettouchManager.getInstance();
            if (nettouch != null && nettouch.isMeetingOn()) {
                ConferenceManager.getInstance().leave();
                nettouch.quitMeeting();
            }
        }
    }

    /**
     * Draws the frame and posts refreshTask to the pager, so overlays change on the UI thread;
     * Throwable is caught so a failed draw does not break the decoder thread.
     */
    private void showFrame(Bitmap bitmap) {
        try {
            this.drawFrame(bitmap, this.firstFrameShown);
            if (NetworkState.isDebugMode()) {
                MediaUtils.countFrame(this.agentUid);
            }

            // Posting once per frame keeps the overlay logic in step with the frames actually
            // drawn.
            videoPager.post(refreshTask);

        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only when a socket for the device already exists; opening a new socket returns
     * false, so the caller defers talk until audio flows.
     */
    private boolean startAudioSocket() {
        try {
            if (this.audioClient.hasSocket(this.agentUid)) {
                AppLogger.log("audio socket already exists");
                return true;
            }

            // audioReceive is passed when the socket opens.
            audioClient.openSocket(agentUid, audioReceive);
            return false;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Routes an arriving decoder to the audio or the video slot by its own flags.
     */
    private void handleDecoderArrived(Object object) {
        PlaybackControl decoder = (PlaybackControl) object;
        if (UiUtils.isValid(decoder)) {
            if (decoder.isAudio()) {
                setAudioDecoder(decoder);
            } else if (decoder.isVideo()) {
                setVideoDecoder(decoder);
            }
        }
        AppLogger.log("decoder arrived " + decoder.getName() + " isAudio:" + decoder.isAudio());
    }

    /**
     * Rescales only when the frame size actually changes, so steady streams cost nothing here.
     */
    private void onVideoSizeChanged(int newWidth, int newHeight) {
        if (this.videoWidth != newWidth || this.videoHeight != newHeight) {
            this.videoWidth = newWidth;
            this.videoHeight = newHeight;

            if (!AppConfig.quietLog) {
                AppLogger.log("changeScale the bitmap " + this.videoWidth + "x" + this.videoHeight + " by checking with " + newWidth + "x" + newHeight);
            }

            this.recomputeScale();
        }
    }

    /**
     * Stores the flag for video or audio and rebuilds qualityLabel.
     */
    private void setQualityMode(boolean on, boolean video) {
        if (video) {
            videoModeFlag = on;
        } else {
            audioModeFlag = on;
        }

        // Example: video flag true, frameType 3 and audio flag false give "Sm/P"; video false with
        // raw frames gives "Ph/..."
        qualityLabel = "" + (videoModeFlag ? "S" : "P");
        qualityLabel += (frameType == 3 ? "m" : "h");
        qualityLabel += "/" + (audioModeFlag ? "S" : "P");
    }

    /**
     * Starts mic capture at the device's sample rate; samples go through audioDataObserver to the
     * device.
     */
    private void startTalkCapture() {
        int sampleRate = audioClient.getSampleRate(agentUid);
        AudioCapture.Recorder.getInstance().start(audioDataObserver, sampleRate);
        setAudioStatus(false, true, "Talking");
    }

    /**
     * Only checks the listen toggle on the UI thread; setChecked does not fire the click listener,
     * so no socket is opened here.
     */
    private void startAudioListening() {
        try {
            AppLogger.log("startAudioListening ");
            // posted via runOnUiThread because this is also called from SDK callbacks.
            this.runOnUiThread(() -> audioToggle.setChecked(true));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unchecks the listen toggle; the null check covers calls after onDestroy.
     */
    private void stopAudioListening() {
        AppLogger.log("stopAudioListening ");
        this.runOnUiThread(() -> {
            if (audioToggle != null) audioToggle.setChecked(false);
        });
    }

    private void updateStatus(String status) {
        AppLogger.log(status);
    }

    /**
     * Prepares the player at the device's sample rate and starts it; the audio packets are written
     * in handleAudioPacket.
     */
    private void startAudioPlaying() {
        try {
            AppLogger.log("startAudioPlaying ");
            audioPlaying = true;
            int sampleRate = audioClient.getSampleRate(agentUid);
            AudioEngine.Player.getInstance().init(getApplicationContext(), sampleRate);
            AudioEngine.Player.getInstance().start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks talking before asking the device; onTalkAck later starts capture or falls back to
     * listening.
     */
    private void startAudioTalking() {
        try {
            AppLogger.log("startAudioTalking ");
            // Set first, so a status report arriving meanwhile is ignored by onTalkStatus.
            this.talking = true;
            audioClient.startTalk(agentUid);
            if (!micToggle.isChecked()) {
                this.runOnUiThread(() -> micToggle.setChecked(true));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps the video decoder, enables it and attaches videoFrameListener and this activity as its
     * sink.
     */
    public void setVideoDecoder(PlaybackControl decoder) {
        AppLogger.log("setVideoDecoder:%s", this.videoFrameListener);
        this.videoDecoder = decoder;
        this.videoDecoder.setEnabled(true);

        if (UiUtils.isValid(this.videoDecoder)) {
            this.videoDecoder.setFrameListener(this.videoFrameListener, decoder.isAudio());
        }

        this.videoDecoder.setFrameSink(this);
    }

    /**
     * The audio counterpart of setVideoDecoder, using audioFrameListener.
     */
    public void setAudioDecoder(PlaybackControl decoder) {
        AppLogger.log("setAudioDecoder:%s", this.audioFrameListener);
        this.audioDecoder = decoder;
        this.audioDecoder.setEnabled(true);

        if (UiUtils.isValid(this.audioDecoder)) {
            this.audioDecoder.setFrameListener(this.audioFrameListener, decoder.isAudio());
        }

        this.audioDecoder.setFrameSink(this);
    }

    /**
     * Cancels the old timer before starting a new one so only one timer drives serviceTimeText and
     * serviceTimeCallback.
     */
    private void restartServiceTimer(long timestamp, int type) {
        MediaUtils.cancelTask(serviceTimer);
        serviceTimer = null;

        serviceTimer = new PlaybackTask(agentUid);
        serviceTimer.start(timestamp, serviceTimeText, serviceTimeCallback, type);
    }

    /**
     * Draws on the current page's texture view; callers pass null on every state change, and
     * nothing happens when the page view is not found.
     */
    private void drawFrame(Bitmap bitmap, boolean keyFrame) {

        final View videoChild = findVideoChild(R.id.video_image);
        if (UiUtils.isValid(videoChild) && videoChild instanceof VideoTextureView) {
            VideoTextureView textureView = (VideoTextureView) videoChild;
            textureView.drawFrame(bitmap, keyFrame);
        }
    }

    /**
     * Decodes an encoded image packet into a bitmap, updates the scale, shows it and passes it on
     * when recording.
     */
    private void renderVideoPacket(VideoPacket packet) {

        byte[] block = packet.getData();
        // frameType is updated even when the frame is dropped below.
        frameType = 3;

        // Frames that arrive before the start media command was sent are dropped.
        if (!MediaUtils.isStartMediaCommandSent(agentUid)) {
            AppLogger.log("isStartMediaCommandSent failed: %s", agentUid);
            return;
        }

        // Decode options come from MediaUtils for this data and device; a null bitmap means the
        // data did not decode and is skipped.
        BitmapFactory.Options options = MediaUtils.getDecodeOptions(block, agentUid);
        Bitmap bitmap = BitmapFactory.decodeByteArray(block, 0, block.length, options);

        if (bitmap == null) {
            return;
        }

        this.onVideoSizeChanged(bitmap.getWidth(), bitmap.getHeight());

        showFrame(bitmap);

        // The native recorder takes the decoded bitmap; otherwise the writer takes the raw packet
        // and builds the file when finished.
        if (recording) {
            if (nativeRecorder) {
                onVideoFrame(bitmap, packet.getTimestamp());
            } else {
                replayWriter.addVideoFrame(packet);
            }
        }
    }

    /**
     * Fills a cached bitmap for the device with the cached pixel buffer at the packet's size, then
     * shows and records it like an encoded frame.
     */
    private void decodeRawFrame(VideoPacket pkt) {

        try {
            frameType = 1;
            if (!MediaUtils.isStartMediaCommandSent(agentUid)) {
                AppLogger.log("isStartMediaCommandSent failed: %s", agentUid);
                return;
            }

            int width = pkt.getWidth();
            int height = pkt.getHeight();
            // Both the pixel array and the bitmap come from PixelCache keyed by device and size; a
            // null bitmap drops the frame.
            int[] pixels = PixelCache.getInstance().getPixels(agentUid, width, height);
            Bitmap bitmap = PixelCache.getInstance().getBitmap(agentUid, width, height);
            if (bitmap == null) {
                return;
            }

            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);

            onVideoSizeChanged(bitmap.getWidth(), bitmap.getHeight());

            showFrame(bitmap);
            if (recording) {
                if (nativeRecorder) {
                    onVideoFrame(bitmap, pkt.getTimestamp());
                } else {
                    replayWriter.addVideoFrame(pkt);
                }
            }

        } catch (Throwable th) {
            th.printStackTrace();
        }
    }

    /**
     * Plays one audio packet, starts a deferred talk, and passes the audio to the recorder when
     * recording.
     */
    protected void handleAudioPacket(VideoPacket packet) {
        byte[] data = packet.getData();
        // pendingTalk is consumed here, so talk starts once the socket is known to be delivering
        // audio.
        if (pendingTalk) {
            pendingTalk = false;
            startAudioTalking();
        }
        // Every audio packet is written to the player.
        AudioEngine.Player.getInstance().write(data);
        if (recording) {
            if (nativeRecorder) {
                // Audio counts as recorded only while the listen toggle is checked; until then
                // onVideoFrame keeps writing silence.
                if (audioToggle.isChecked()) {
                    audioRecorded = true;
                }
                onAudioFrame(data, packet.getTimestamp());
            } else {
                replayWriter.addAudioFrame(packet);
            }
        }
    }

    /**
     * Stops mic capture for audioDataObserver and hides the audio status text.
     */
    private void stopTalkCapture() {
        AudioCapture.Recorder.getInstance().stop(audioDataObserver);
        this.setAudioStatus(false, false, null);
    }

    /**
     * Shows the wifi signal icon for an all-digit strength; any other value hides the row.
     */
    private void updateSignal(String ssid, String rssi) {
        this.runOnUiThread(() -> {
            Pattern pattern = Pattern.compile("[0-9]+");
            // Example: "75" matches and maps to an icon level; "-60" does not match, so the row is
            // hidden.
            boolean matched = pattern.matcher(rssi).matches();
            if (matched) {
                boolean visible = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
                this.setWifiVisible(visible);
                // getSignalLevel scales the strength to an index below the icon count.
                int index = NetworkUtils.getSignalLevel(Integer.valueOf(rssi).intValue(), WifiConfigManager.SIGNAL_ICONS.length);
                wifiImage.setImageResource(WifiConfigManager.SIGNAL_ICONS[index]);
            } else {
                this.setWifiVisible(false);
            }
        });
    }

    /**
     * Posts the video write to the UI thread, where the silent audio for the same timestamp is
     * also written, keeping the two in order.
     */
    @Override
    public void onVideoFrame(Bitmap frame, long timestamp) {
        runOnUiThread(() -> {
            VideoRecorder recorder = this.videoRecorder;
            if (recorder != null && recorder.isRecording()) {
                this.videoRecorder.writeVideo(frame, timestamp);
                // While no real audio was recorded, each frame gets a silent buffer at the same
                // timestamp.
                if (!audioRecorded) {
                    onAudioFrame(audioBuffer, timestamp);
                }
            }
        });
    }

    /**
     * Writes audio straight to the recorder on the calling thread, but only while it is recording.
     */
    @Override
    public void onAudioFrame(byte[] audio, long timestamp) {
        VideoRecorder recorder = this.videoRecorder;
        if (recorder != null && recorder.isRecording()) {
            this.videoRecorder.writeAudio(audio, timestamp);
        }
    }

    /**
     * Reads the device, title and features for the page from the intent extras.
     */
    private void readIntentExtras() {

        // Clears the feature flags first so a previous device's features never carry over;
        // agentUid and displayName keep their values when the extras lack them.
        resetFlags();

        try {
            Intent intent = this.getIntent();
            if (intent != null) {
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    // A missing extra reads as false.
                    startedFromHome = bundle.getBoolean("EXTRA_START_FROM_HOME");
                    String agentId = bundle.getString("agentUid");
                    AppLogger.log("getIntentBundle agentUid=%s", agentId);
                    // A null uid leaves the previous device in place.
                    if (agentId != null) {
                        agentUid = agentId;
                    }

                    String title = bundle.getString("dispname");
                    if (title != null) {
                        displayName = title;
                    }

                    // Example: "ptz,audiosend,audioreceive,full-duplex" sets ptzEnabled,
                    // audioSend, audioReceive and fullDuplex; "audioreceive" alone leaves
                    // audioReceive false.
                    String function = bundle.getString("function");
                    if (function != null) {
                        String[] functions = function.split(",");
                        int len = functions.length;
                        boolean receive = false;
                        boolean full = false;
                        for (int i = 0; i < len; i++) {
                            switch (functions[i]) {
                                case "wdr":
                                    this.wdrEnabled = true;
                                    break;
                                case "ptz":
                                    this.ptzEnabled = true;
                                    break;
                                case "pan":
                                    this.panEnabled = true;
                                    break;
                                case "lightmode":
                                    this.lightModeEnabled = true;
                                    break;
                                case "pir":
                                    this.pirEnabled = true;
                                    break;
                                case "sound_detect":
                                    this.soundDetectEnabled = true;
                                    break;
                                case "impact":
                                    this.impactEnabled = true;
                                    break;
                                case "switch_cam":
                                    this.switchCamEnabled = true;
                                    break;
                                case "ir":
                                    this.irEnabled = true;
                                    break;
                                case "audiosend":
                                    this.audioSend = true;
                                    break;
                                case "audioreceive":
                                    receive = true;
                                    break;
                                case "mirror":
                                    break;
                                case "full-duplex":
                                    full = true;
                                    break;
                                default:
                                    break;
                            }
                        }

                        // Receive and full duplex count only when sending is also listed.
                        if (audioSend && receive) {
                            this.audioReceive = true;
                            this.fullDuplex = full;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores frame and picture sizes for a device in the map for the given orientation; a null or
     * empty id and other orientations are ignored.
     */
    private void storeSize(String deviceId, int orientationMode, int fw, int fh, int pw, int ph) {
        if (deviceId == null || deviceId.isEmpty()) {
            return;
        }

        Integer[] sizes = new Integer[] {fw, fh, pw, ph};
        switch (orientationMode) {
            case Configuration.ORIENTATION_PORTRAIT:
                portraitSizes.put(deviceId, sizes);
                break;

            case Configuration.ORIENTATION_LANDSCAPE:
                landscapeSizes.put(deviceId, sizes);
                break;

            default:
                break;
        }
    }

    /**
     * Returns {frameW, frameH, picW, picH} cached for the device and orientation, or null.
     */
    private Integer[] loadSize(String deviceId, int orientationMode) {
        if (deviceId == null || deviceId.isEmpty()) {
            return null;
        }

        switch (orientationMode) {
            case Configuration.ORIENTATION_PORTRAIT:
                return portraitSizes.get(deviceId);
            case Configuration.ORIENTATION_LANDSCAPE:
                return landscapeSizes.get(deviceId);
            default:
                return null;
        }
    }

    /**
     * Moves a setAudioStatusText call to the UI thread.
     */
    private void setAudioStatus(boolean listening, boolean canTalk, String text) {
        runOnUiThread(() -> {
            setAudioStatusText(listening, canTalk, text);
        });
    }

    /**
     * Sizes the control bar to the picture width and sets the pan and tilt area height from the
     * free space above and below the picture.
     */
    private void layoutVideo(int frameWidth, int frameHeight, int pictureWidth, int pictureHeight) {

        if (videoBtnLayout == null) {
            videoBtnLayout = findViewById(R.id.videoBtnLayout);
        }

        if (panTiltLayout == null) {
            panTiltLayout = this.findViewById(R.id.pan_tilt_control_layout);
        }

        // Example: screen height 1920 and picture height 810 give pad = 555.
        int pad = (getScreenHeight() - pictureHeight) / 2;

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) videoBtnLayout.getLayoutParams();
        RelativeLayout.LayoutParams panTiltLayoutParams = (RelativeLayout.LayoutParams) panTiltLayout.getLayoutParams();

        layoutParams.width = pictureWidth;
        // When the bar is taller than the gap, the pan and tilt area grows by pad and the padding
        // views are shown.
        if (pad < videoBtnLayout.getMeasuredHeight()) {
            panTiltLayoutParams.height = pictureHeight + pad;
            setPaddingVisible(true);
        } else {
            panTiltLayoutParams.height = pictureHeight;
            setPaddingVisible(false);
        }

        videoBtnLayout.setLayoutParams(layoutParams);
        panTiltLayout.setLayoutParams(panTiltLayoutParams);
    }

    /**
     * Resets the page for a new connection: spinner on, other overlays off, buttons matched to the
     * features, plan and snapshot state applied and PTZ touch handlers attached; it does nothing
     * while the screen is stopped.
     */
    private void updateControlVisibility() {

        // Skipped while stopped, so a refresh in the background changes no views.
        if (!resumed) {
            return;
        }

        setLoadingVisible(true);
        setReloadVisible(false);
        setSubscribeVisible(false);
        setAckErrorVisible(false);
        setTimerVisible(false);
        drawFrame(null, firstFrameShown);

        boolean wifiVisible = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        setWifiVisible(wifiVisible);

        // The listen button follows audioSend and the mic button follows audioReceive; full duplex
        // hides the mic because listening then controls talk too.
        if (this.audioBtnLayout != null) {
            this.audioBtnLayout.setVisibility(this.audioSend ? View.VISIBLE : View.GONE);
        }
        if (this.micBtnLayout != null) {
            this.micBtnLayout.setVisibility(this.audioReceive ? View.VISIBLE : View.GONE);
        }

        // In full duplex the mic button stays hidden.
        if (fullDuplex && micBtnLayout != null) {
            micBtnLayout.setVisibility(View.GONE);
        }

        if (this.wdrLayout != null) {
            this.wdrLayout.setVisibility(View.GONE);
        }
        if (this.sensitivityLayout != null) {
            this.sensitivityLayout.setVisibility(View.GONE);
        }
        if (this.resolutionLayout != null) {
            this.resolutionLayout.setVisibility(View.GONE);
        }
        if (this.soundSensitivityLayout != null) {
            this.soundSensitivityLayout.setVisibility(View.GONE);
        }
        if (this.impactLayout != null) {
            this.impactLayout.setVisibility(View.GONE);
        }

        // In half duplex both toggles start unchecked and are enabled only when the device's talk
        // status is "1".
        String status = DeviceManager.getInstance().getTalkStatus(agentUid);
        if (status != null && !fullDuplex) {
            if (micToggle != null) {
                micToggle.setEnabled("1".equals(status));
                micToggle.setChecked(false);
            }
            if (audioToggle != null) {
                audioToggle.setEnabled("1".equals(status));
                audioToggle.setChecked(false);
            }
        }

        // During a meeting with audio on, both audio buttons hide.
        if (NettouchManager.hasInstance()) {
            NettouchManager manager = NettouchManager.getInstance();
            if (manager != null && manager.isMeetingOn() && manager.isAudioOn()) {
                if (this.audioBtnLayout != null && micBtnLayout != null) {
                    this.audioBtnLayout.setVisibility(View.GONE);
                    micBtnLayout.setVisibility(View.GONE);
                }
            }
        }

        // Falls back to the uid when no display name was given.
        actionBar.setTitle(displayName == null ? agentUid : displayName);

        CameraInfo2 deviceInfo = this.getDeviceConfig(agentUid);
        // Plan states 1 and 0 hide the reload button; -1 shows the subscribe state and starts the
        // countdown with type 1, the same as serviceTimeCallback does.
        if (deviceInfo != null && PermissionUtils.PlanChecker.isPlanSupported(deviceInfo)) {
            int planState = DeviceManager.getInstance().getPlanState(agentUid);
            if (planState == 1 || planState == 0) {
                this.setReloadVisible(false);
            } else if (planState == -1) {
                this.uiHandler.sendEmptyMessage(11);
                long serviceEndTime = DeviceManager.getInstance().getServiceEndTime(agentUid);
                MediaUtils.cancelTask(serviceTimer);
                this.setTimerVisible(true);
                serviceTimer = new PlaybackTask(deviceInfo.getAgentUid());
                serviceTimer.start(serviceEndTime, serviceTimeText, serviceTimeCallback, 1);
            }
        }

        if (deviceInfo != null) {
            broadcastIndicator.setVisibility(deviceInfo.isBroadcasting() ? View.VISIBLE : View.GONE);
        }

        // A failed lookup counts as 0 snapshots, which disables the switch button.
        int snapTimes;
        try {
            snapTimes = DeviceInfoCache.getInstance().getSnapshotCount(getDeviceId(agentUid));
        } catch (Exception e) {
            e.printStackTrace();
            snapTimes = 0;
        }

        // With snapshots present, a new SnapshotClickListener is loaded and attached; onStop
        // releases it.
        if (this.switchBtnLayout != null) {
            this.switchBtnLayout.setVisibility(View.GONE);
            this.switchBtnLayout.setVisibility(View.VISIBLE);
            if (snapTimes > 0) {
                switchButton.setEnabled(true);
                snapshotHelper = new SnapshotClickListener(this, getDeviceId(agentUid));
                snapshotHelper.load();
                switchButton.setOnClickListener(snapshotHelper);
            } else {
                switchButton.setEnabled(false);
            }
        }

        // The PTZ touch listener is attached to all four buttons; setPanTiltVisible decides which
        // of them are visible.
        this.setControlsVisible(true);
        this.panLeftButton.setOnTouchListener(this.ptzTouchListener);
        this.panRightButton.setOnTouchListener(this.ptzTouchListener);
        this.tiltUpButton.setOnTouchListener(this.ptzTouchListener);
        this.tiltDownButton.setOnTouchListener(this.ptzTouchListener);

        new CameraSession(this, agentUid);
        // Wireless devices show the wifi row and wired ones hide it, which replaces the choice
        // made by orientation above.
        if (deviceInfo != null && !deviceInfo.isWired()) {
            this.setWifiVisible(true);
        } else {
            this.setWifiVisible(false);
        }
    }

    /**
     * Clears every feature flag that readIntentExtras can set.
     */
    private void resetFlags() {
        audioSend = false;
        ptzEnabled = false;
        panEnabled = false;
        lightModeEnabled = false;
        wdrEnabled = false;
        pirEnabled = false;
        soundDetectEnabled = false;
        impactEnabled = false;
        switchCamEnabled = false;
        irEnabled = false;
        audioReceive = false;
        fullDuplex = false;
    }

    /**
     * Asks the device for its WDR state only when the feature is listed.
     */
    private void requestWdrState() {
        if (wdrEnabled) {
            DeviceCommands.getInstance().requestWdr(agentUid);
        }
    }

    /**
     * Opens a live session for the device on screen.
     */
    private void openLiveSession() {
        LiveSession.getInstance().open(agentUid);
    }

    /**
     * Prepares the page view and, for an online device, requests the stream; an offline or unknown
     * device gets the empty state.
     */
    private void startVideoConnection() {
        // The page view part is posted so the pager has created its pages; in public access it
        // switches between the mock video and the texture view.
        videoPager.post(() -> {
            if (AccessControl.isPublicAccess()) {
                View videoChild = videoPager.findViewWithTag(agentUid);
                if (videoChild == null || isFinishing()) {
                    return;
                }

                TextureView videoImage = videoChild.findViewById(R.id.video_image);
                VideoView videoImageMockVideo = videoChild.findViewById(R.id.video_image_mock_video);

                if (AccessControl.isMockDevice(agentUid)) {
                    videoImage.setVisibility(View.GONE);
                    videoImageMockVideo.setVisibility(View.VISIBLE);
                    setLoadingVisible(false);

                    AccessControl.loadMockVideo(agentUid, videoImageMockVideo);
                    AccessControl.setMockPlaying(agentUid, videoImageMockVideo, true);
                    AccessControl.attachMockVideo(videoChild, videoImageMockVideo);

                } else {
                    videoImage.setVisibility(View.VISIBLE);
                    videoImageMockVideo.setVisibility(View.GONE);
                    AccessControl.hideMockVideo(videoImageMockVideo);
                }
            }
        });

        // For an online device: WDR state, a live session for wireless devices, the control reset
        // and then the stream requests.
        if (isVideoSupported(agentUid)) {
            AppLogger.log("Try to START " + agentUid + " video connection.");
            requestWdrState();

            CameraInfo2 info = getDeviceConfig(agentUid);
            // Wired devices skip the live session.
            if (info != null && !info.isWired()) {
                openLiveSession();
            }

            updateControlVisibility();
            this.resetStreamState();

        } else {
            // An offline or unknown device shows no controls, overlays or panels.
            showEmptyState();
        }
    }

    /**
     * Hides every control, overlay and panel and shows only the title.
     */
    private void showEmptyState() {

        if (actionBar != null) {
            actionBar.setTitle(displayName == null ? "" : displayName);
        }

        setControlsVisible(false);
        setLoadingVisible(false);
        setReloadVisible(false);
        setSubscribeVisible(false);
        setAckErrorVisible(false);
        setTimerVisible(false);
        setWifiVisible(false);

        this.sensitivityLayout.setVisibility(View.GONE);
        this.resolutionLayout.setVisibility(View.GONE);
        this.soundSensitivityLayout.setVisibility(View.GONE);
        this.impactLayout.setVisibility(View.GONE);
    }

    /**
     * Requests wifi info and sends stream requests "0" and "1" in that order; it also runs again
     * after a ReplayFileWriter recording is saved.
     */
    private void resetStreamState() {
        setWifiStatusSignal(agentUid);

        // Both request types are sent for each connection.
        sendVideoCommand("0");
        sendVideoCommand("1");
    }

    /**
     * Sends one stream request for the device on screen; failures are only logged.
     */
    private void sendVideoCommand(String type) {
        try {
            DeviceCommands.getInstance().requestStream(this.agentUid, type);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hidden when state is false and either talk is not allowed or debug mode is off. Examples:
     * (true, true, text) is always shown; (false, true, "Talking") only in debug mode; (false,
     * false, null) always hidden.
     */
    private void setAudioStatusText(boolean state, boolean talkAllowed, String text) {
        // The first flag forces the text visible, which onTalkStatus uses for the busy channel
        // notice.
        if ((!state) && (!talkAllowed || !NetworkState.isDebugMode())) {
            this.audioStatusText.setVisibility(View.INVISIBLE);
        } else {
            this.audioStatusText.setText(text);
            this.audioStatusText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * PTZ shows all four direction buttons; pan-only shows left and right; with neither, the whole
     * area stays hidden.
     */
    private void setPanTiltVisible(boolean visible) {
        if (ptzEnabled) {
            panTiltLayout.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            panLeftButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            panRightButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            tiltDownButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            tiltUpButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);

        } else if (panEnabled) {
            panTiltLayout.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            panLeftButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            panRightButton.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            tiltDownButton.setVisibility(View.INVISIBLE);
            tiltUpButton.setVisibility(View.INVISIBLE);

        } else {
            panTiltLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Shows or hides the four padding views used when the picture leaves too little room.
     */
    private void setPaddingVisible(boolean visible) {
        View paddingLeft = videoBtnLayout.findViewById(R.id.padding_left);
        View paddingTop = panTiltLayout.findViewById(R.id.padding_top);
        View paddingRight = videoBtnLayout.findViewById(R.id.padding_right);
        View paddingBottom = panTiltLayout.findViewById(R.id.padding_bottom);

        paddingLeft.setVisibility(visible ? View.VISIBLE : View.GONE);
        paddingTop.setVisibility(visible ? View.VISIBLE : View.GONE);
        paddingRight.setVisibility(visible ? View.VISIBLE : View.GONE);
        paddingBottom.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Runs when the device sends its video options; it rebuilds the option list and opens the
     * panel only if the user asked for it, otherwise it keeps the panel hidden.
     */
    private void showFunctionSelector() {

        loadFunctionOptions();

        if (functionLabels == null || functionLabels.length <= 0) {
            return;
        }

        singleSelectList.setAdapter(new ArrayAdapter<>(this, R.layout.simple_list_item_single_choice, android.R.id.text1, functionLabels));
        singleSelectList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        singleSelectList.setItemChecked(selectedFunctionIndex, true);

        // functionsShown decides between showing and hiding.
        setPanelVisible(resolutionLayout, functionsShown);
    }

    /**
     * Opening shows the known options; if there are none yet, the device is asked for them, and
     * the reply header opens the panel through showFunctionSelector because functionsShown is now
     * set.
     */
    public void setResolutionPanelVisible(boolean visible) {
        if (visible) {
            loadFunctionOptions();
            functionsShown = true;
            if (functionLabels != null && functionLabels.length > 0) {
                singleSelectList.setAdapter(new ArrayAdapter<>(this, R.layout.simple_list_item_single_choice, android.R.id.text1, functionLabels));
                singleSelectList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
                singleSelectList.setItemChecked(selectedFunctionIndex, true);
                setPanelVisible(resolutionLayout, true);
            } else {
                // The list is filled when VIDEO_CONFIG_INFO or VIDEO_ABILITY_INFO arrives.
                DeviceCommands.getInstance().requestFunctions(agentUid, "0");
            }
        } else {
            setPanelVisible(resolutionLayout, false);
        }
    }

    /**
     * Hiding uses GONE; showing sets a right margin for the slider panels and makes the panel
     * visible.
     */
    public void setPanelVisible(LinearLayout linearLayout, boolean visible) {
        if (linearLayout == null) {
            return;
        }

        if (!visible) {
            linearLayout.setVisibility(View.GONE);
            return;
        }

        // The default margin is the tab spacing; in landscape with the pan and tilt column
        // visible, the margin is that column's width.
        int px = (int) getResources().getDimension(R.dimen.tab_space);
        switch (linearLayout.getId()) {
            case R.id.wdr_layout: {
                linearLayout.setVisibility(View.VISIBLE);
                break;
            }

            case R.id.sensitivity_layout:
            case R.id.sound_sensitivity_layout:
            case R.id.resolution_layout:
            case R.id.impact_layout:
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) linearLayout.getLayoutParams();
                // The wider margin applies only in landscape while the column is shown.
                if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    if (panTiltLayout != null && panTiltLayout.getVisibility() == View.VISIBLE) {
                        px = (int) getResources().getDimension(R.dimen.single_video_pan_tilt_width);
                    }
                }

                lp.rightMargin = px;
                linearLayout.setLayoutParams(lp);
                linearLayout.setVisibility(View.VISIBLE);
                break;

            default:
                break;
        }
    }

    /**
     * Opening presets the slider and label from the cached motion sensitivity; an unknown device
     * shows the panel without presets.
     */
    public void setSensitivityPanelVisible(boolean visible) {
        if (visible) {
            setPanelVisible(sensitivityLayout, true);
            CameraInfo2 deviceInfo = getDeviceConfig(agentUid);
            if (deviceInfo == null) return;
            sensitivitySeekBar.setProgress(deviceInfo.getMotionSensitivity());
            sensitivityValueText.setText(formatPercent(deviceInfo.getMotionSensitivity()));

        } else {
            setPanelVisible(sensitivityLayout, false);
        }
    }

    /**
     * Same as the sensitivity panel, using the cached sound sensitivity.
     */
    public void setSoundSensitivityPanelVisible(boolean visible) {
        if (visible) {
            setPanelVisible(soundSensitivityLayout, true);
            CameraInfo2 deviceInfo = getDeviceConfig(agentUid);
            if (deviceInfo == null) return;
            soundSensitivitySeekBar.setProgress(deviceInfo.getSoundSensitivity());
            soundSensitivityText.setText(formatPercent(deviceInfo.getSoundSensitivity()));
        } else {
            setPanelVisible(soundSensitivityLayout, false);
        }
    }

    /**
     * Same as the sensitivity panel, using the cached impact value.
     */
    public void setImpactPanelVisible(boolean visible) {
        if (visible) {
            setPanelVisible(impactLayout, true);
            CameraInfo2 deviceInfo = getDeviceConfig(agentUid);
            if (deviceInfo == null) return;
            impactSeekBar.setProgress(deviceInfo.getImpact());
            impactValueText.setText(formatPercent(deviceInfo.getImpact()));
        } else {
            setPanelVisible(impactLayout, false);
        }
    }

    /**
     * The record flag starts or stops a recording. The share flag picks, after the file is
     * scanned, between the share prompt (true) and a plain saved toast (false). The native
     * recorder takes decoded bitmaps. Otherwise ReplayFileWriter takes raw packets and builds the
     * file on finish.
     */
    private void setRecordMode(boolean record, boolean share) {
        // Any stop unchecks the record toggle first, so the UI matches whichever path runs.
        if (!record) {
            recordToggle.setChecked(false);
        }

        // Native path: VideoRecorder writes a file at the current video size from decoded bitmaps.
        if (nativeRecorder) {
            if (record) {
                recording = true;
                audioRecorded = false;
                recordPath = StringUtils.createMediaPath(MediaUtils.MediaType.Video);
                String path = recordPath;
                // A null media path means no external storage; the alert is shown and recording
                // never starts.
                if (path != null) {
                    try {
                        videoRecorder = new VideoRecorder(this, videoWidth, videoHeight, path);
                    } catch (IOException e) {
                        e.printStackTrace();
                        videoRecorder = null;
                    }
                } else {
                    DialogUtils.showAlert(this, R.string.notice, R.string.no_external_storage_on_phone);
                    recording = false;
                    recordToggle.setChecked(false);
                    setRecordingTimer(false);
                    return;
                }

                // If construction failed, videoRecorder is null, so start throws and the catch
                // resets everything the same way as a failed start.
                try {
                    videoRecorder.start(agentUid, true);
                } catch (IOException | RuntimeException ex) {
                    ex.printStackTrace();
                    recording = false;
                    if (videoRecorder != null) videoRecorder.release();
                    videoRecorder = null;
                    recordToggle.setChecked(false);
                    return;
                }

                // The on-screen timer starts only after the recorder has started.
                setRecordingTimer(true);
            } else {
                recording = false;
                VideoRecorder recorder = this.videoRecorder;
                if (recorder == null) {
                    return;
                }

                // The recorder is released in its own stop completion.
                recorder.stop(() -> {
                    this.videoRecorder.release();
                    this.videoRecorder = null;
                });
                setRecordingTimer(false);
                // The file is handed to the media scanner right after stopping; the share flag
                // chooses between the prompt and the notice.
                scanRecordedFile(share);
            }
            return;
        }

        // Writer path: ReplayFileWriter collects raw packets and builds the file on finish.
        synchronized (recordLock) {
            try {
                if (record) {
                    setRecordingTimer(true);

                    // An existing writer is reset and reused; otherwise a new one is created.
                    if (replayWriter != null) {
                        replayWriter.reset();
                    } else {
                        replayWriter = new ReplayFileWriter(this);
                    }

                    // Once the file is saved, the stream is requested again if the screen is still
                    // started, and the file is scanned.
                    replayWriter.setOnSavedListener(savedPath -> {
                        runOnUiThread(() -> { if (resumed) resetStreamState(); });
                        scanRecordedFile(share);
                    });

                    // Without storage the alert shows and the timer and toggle are reset;
                    // recording stays false.
                    recordPath = StringUtils.createMediaPath(MediaUtils.MediaType.Video);
                    if (recordPath == null) {
                        DialogUtils.showAlert(this, R.string.notice, R.string.no_external_storage_on_phone);
                        recording = false;
                        recordToggle.setChecked(false);
                        setRecordingTimer(false);
                        return;
                    }
                } else if (recording) {
                    setRecordingTimer(false);
                    // While finishing, the stream and audio are left alone and the writer is not
                    // finished.
                    if (!isFinishing()) {
                        onDeviceStatus(agentUid);
                        stopTalkCapture();
                        stopAudioTalking(agentUid);
                        stopAudioPlaying();
                        stopAudioListening();
                        stopAudio(agentUid);
                        if (replayWriter != null) {
                            replayWriter.finish(videoWidth, videoHeight, frameType, agentUid, recordPath);
                        }
                    }
                }
                // recording follows the request only after all the steps above succeeded.
                recording = record;
            } catch (Exception ex) {
                // Any failure ends the recording and drops the writer, so the next start creates a
                // new one.
                recording = false;
                replayWriter = null;
                ex.printStackTrace();
            }
        }
    }

    /**
     * Opening presets the slider and label from the cached WDR value when the device is known.
     */
    public void setWdrPanelVisible(boolean visible) {
        if (visible) {
            CameraInfo2 deviceInfo = getDeviceConfig(agentUid);
            if (deviceInfo != null) {
                wdrSeekBar.setProgress(deviceInfo.getWdr());
                wdrValueText.setText(formatPercent(deviceInfo.getWdr()));
            }

            setPanelVisible(wdrLayout, true);
        } else {
            setPanelVisible(wdrLayout, false);
        }
    }

    /**
     * Overlay queries like this one are true only when the view on the current page exists, has
     * the expected type and is VISIBLE.
     */
    private boolean isLoadingVisible() {
        View view = findVideoChild(R.id.loading_spinner);
        return (UiUtils.isValid(view) && view instanceof ProgressBar) && view.getVisibility() == View.VISIBLE;
    }

    private boolean isAckErrorVisible() {
        View view = findVideoChild(R.id.mediaAckErrorBtn);
        return UiUtils.isValid(view) && view instanceof Button && view.getVisibility() == View.VISIBLE;
    }

    private boolean isReloadButtonVisible() {
        View view = findVideoChild(R.id.reload_button);
        return UiUtils.isValid(view) && view instanceof Button && view.getVisibility() == View.VISIBLE;
    }

    private boolean isSubscribeButtonVisible() {
        View view = findVideoChild(R.id.subscribe_button);
        return UiUtils.isValid(view) && view instanceof Button && view.getVisibility() == View.VISIBLE;
    }

    private void setReloadVisible(boolean visible) {
        View reloadView = findVideoChild(R.id.reload_button);
        if (UiUtils.isValid(reloadView) && reloadView instanceof Button) {
            reloadView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Each page's root is tagged with its device uid; null when that page is not created yet.
     */
    private View findVideoChild(int resId) {
        FrameLayout frameLayout = (FrameLayout) videoPager.findViewWithTag(agentUid);
        if (frameLayout != null) {
            return frameLayout.findViewById(resId);
        }

        return null;
    }

    /**
     * Landscape is full screen with a transparent bar, the call button visible and no tab bar or
     * wifi row; portrait restores them.
     */
    private void updateOrientationUi() {

        // Portrait uses background alpha 100.
        if (Configuration.ORIENTATION_LANDSCAPE == getResources().getConfiguration().orientation) {
            DialogUtils.enterFullScreen(this);
            this.actionBar.getBackground().setAlpha(0);
            this.actionBarUnderline.setVisibility(View.INVISIBLE);
            this.callBtnLayout.setVisibility(View.VISIBLE);
            tabBar.setVisibility(View.GONE);
            setWifiVisible(false);
        } else {
            DialogUtils.exitFullScreen(this);
            this.actionBar.getBackground().setAlpha(100);
            this.actionBarUnderline.setVisibility(View.VISIBLE);
            this.callBtnLayout.setVisibility(View.GONE);
            tabBar.setVisibility(View.VISIBLE);
            setWifiVisible(true);
        }
    }

    /**
     * Handles SDK event headers by type; most cases act only for the device on screen.
     */
    private void handleEventHeader(Object object) {
        ActivationMessage header = (ActivationMessage) object;
        switch (header.getType()) {

            // While waiting for a policy it refreshes on every cache header without clearing
            // pendingRefresh.
            case "IPDLIST_CACHE":
                if (pendingRefresh) {
                    refreshDevices();
                }
                break;

            case "SERVICE_POLICY": {

                AppLogger.log("SERVICE_POLICY");

                // The header's AGENT_UID is compared with the device id, not with the agent uid.
                String deviceId = getDeviceId(agentUid);
                String agentUID = header.getValue("AGENT_UID");
                // Only the policy for the device on screen ends the wait. Policies for other
                // devices leave pendingRefresh set.
                if (pendingRefresh && agentUID.equals(deviceId)) {

                    pendingRefresh = false;
                    refreshDevices();
                    notifyAdDeviceChanged();
                }
                break;
            }

            // Type "2" for the device on screen stops its media and reloads the device list.
            case "CONNECT_STATUS": {
                String duid = header.getValue("DUID");

                // The TYPE and DUID values must be present, because equals is called on them.
                if (header.getValue("TYPE").equals("2") && duid.equals(this.agentUid)) {
                    MediaUtils.stopMedia(duid);
                    refreshDevices();
                }
                break;
            }

            // Both headers confirm a resolution change for the device on screen: the lock timer
            // started on selection is cancelled and the option list refreshes.
            case "VIDEO_CONFIG_INFO":
            case "VIDEO_ABILITY_INFO": {
                if (header.getValue("AGENT_UID").equals(agentUid)) {
                    lockTimer.cancel();

                    // A delay of 0 still moves the work to the UI thread.
                    uiHandler.sendEmptyMessageDelayed(HANDLER_MSG_SHOW_FUNC_SELECT, 0L);
                }

                break;
            }

            // Updates the signal icon from the SSID and strength of the device on screen.
            case "WIFI_CONFIG_INFO": {
                if (header.getValue("AGENT_UID").equals(agentUid)) {
                    updateSignal(header.getValue("SSID"), header.getValue("WIFI_STRENGTH"));
                }
                break;
            }

            // repeat the command while the PTZ button stays pressed
            case "PTZ_CONTROL_ACK": {
                // Each acknowledgement sends the same command again while a direction button is
                // held. ACTION_UP or ACTION_CANCEL clears ptzPressedView, which ends the repetition.
                View pressed = ptzPressedView;
                if (pressed != null) {
                    sendPtzCommand(pressed);
                }
                break;
            }

            default:
                break;
        }
    }

    /**
     * Scroll progress is not used; only onPageSelected acts.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * Switches the screen to the device of the new page: reads its extras, stops the old stream,
     * starts the new one and restores or measures the layout.
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onPageSelected(int position) {
        AppLogger.log("Page switch to %s", position);

        // The old uid is saved because updateIntentForPage and readIntentExtras overwrite
        // agentUid.
        String old = agentUid;
        updateIntentForPage(position);
        // Extras for the new page are written into the intent and then read back, so page changes
        // and intents share one code path.
        readIntentExtras();
        functionsShown = false;

        // The old stream, recording and service timer stop only when the old device was online.
        if (isVideoSupported(old)) {
            stopServiceTimer();
            setRecordMode(false, false);
            stopVideo(old);
            videoRendering = false;
        }

        // The new connection starts before the layout work below.
        startVideoConnection();

        this.drawFrame(null, firstFrameShown);
        this.pageIndicator.setCurrentItem(position);
        FrameLayout frameLayout = (FrameLayout) this.videoPager.findViewWithTag(agentUid);
        if (frameLayout != null) {
            RelativeLayout outerLayout = frameLayout.findViewById(R.id.single_video_image_relativelayout);
            if (outerLayout != null) {
                // Cached sizes for this device and orientation restore the layout at once;
                // otherwise onLayoutChanged is called after 100 ms with the current video size and
                // screen size.
                Integer[] sizes = loadSize(agentUid, getResources().getConfiguration().orientation);
                Integer fw = null, fh = null, pw = null, ph = null;
                if (sizes != null) {
                    fw = sizes[0];
                    fh = sizes[1];
                    pw = sizes[2];
                    ph = sizes[3];
                }

                TextureView textureView = frameLayout.findViewById(R.id.video_image);
                AppLogger.log("Position: [" + position + "]," + "fw: [" + fw + "]," + "fh: [" + fh + "]" + "sw: [" + pw + "]," + "sh: [" + ph + "]");

                // All four cached values must be present to reuse the layout.
                if (fw != null && fh != null && pw != null && ph != null) {
                    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(pw.intValue(), ph.intValue());
                    layoutParams.gravity = Gravity.CENTER;
                    outerLayout.setLayoutParams(layoutParams);
                    frameLayout.setOnTouchListener(new VideoTouchListener(this, outerLayout, textureView, 1, videoPager));
                    layoutVideo(fw.intValue(), fh.intValue(), pw.intValue(), ph.intValue());
                } else {
                    // The delay gives the new page time to lay out before it is measured.
                    textureView.postDelayed(() -> onLayoutChanged(agentUid, videoWidth, videoHeight, getScreenWidth(), getScreenHeight()), 100L);
                }
            }
        }

        // The ad observer follows the device on screen.
        notifyAdDeviceChanged();
    }

    /**
     * Writes the device of the given page into the intent extras so readIntentExtras picks it up.
     */
    private void updateIntentForPage(int position) {
        Intent intent = getIntent();
        CameraInfo2 device = devices.get(position);
        if (intent != null && device != null) {
            intent.putExtra("agentUid", device.getAgentUid());
            // The display name is "name:channel".
            intent.putExtra("dispname", device.getName() + ":" + device.getChannelName());
            intent.putExtra("function", device.getFeatures());
        }
    }

    /**
     * Stores the measured sizes for the current device and, when the picture differs from the
     * frame by more than 5 px, resizes the picture container and the controls.
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onLayoutChanged(String uid, int width, int height, int widthOfImage, int heightOfImage) {

        // Layout reports for other devices are ignored.
        if (TextUtils.isEmpty(agentUid) || !agentUid.equals(uid)) {
            return;
        }

        updateStatus("onLayoutChanged: " + uid + " " + width + " " + height + " " + widthOfImage + " " + heightOfImage);
        // Stored before the size check, so onPageSelected can reuse it.
        storeSize(uid, getResources().getConfiguration().orientation, width, height, widthOfImage, heightOfImage);

        FrameLayout frameLayout = (FrameLayout) videoPager.findViewWithTag(agentUid);
        RelativeLayout outerLayout = frameLayout != null
                ? frameLayout.findViewById(R.id.single_video_image_relativelayout)
                : null;

        // && binds tighter than ||, so this reads width differs, or height differs with both frame
        // sides nonzero. Example: frame 1080x1920 and picture 1080x810 pass (height off by 1110);
        // a picture of 1083x1920 is off by only 3 and is skipped.
        if ((width != widthOfImage || height != heightOfImage && width != 0 && height != 0)
                && (Math.abs(widthOfImage - width) > 5 || Math.abs(heightOfImage - height) > 5)) {

            layoutVideo(width, height, widthOfImage, heightOfImage);

            if (outerLayout != null) {
                VideoTextureView v = frameLayout.findViewById(R.id.video_image);
                if (v != null) {
                    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(widthOfImage, heightOfImage);
                    lp.gravity = Gravity.CENTER;
                    outerLayout.setLayoutParams(lp);
                    frameLayout.setOnTouchListener(new VideoTouchListener(this, outerLayout, v, 1, videoPager));
                }
            }
        }
    }

    /**
     * Both screen size getters refresh displayMetrics from the default display on every call.
     */
    private int getScreenHeight() {
        this.getWindowManager().getDefaultDisplay().getMetrics(this.displayMetrics);
        return this.displayMetrics.heightPixels;
    }

    private int getScreenWidth() {
        this.getWindowManager().getDefaultDisplay().getMetrics(this.displayMetrics);
        return this.displayMetrics.widthPixels;
    }

    /**
     * Shows or hides the service time text when it has been bound.
     */
    private void setTimerVisible(boolean visible) {
        if (serviceTimeText != null) {
            serviceTimeText.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Dragging needs no start action; values are sent on release.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Opens a share chooser with the scanned mp4 uri and a text naming the app.
     */
    private void shareVideoFile() {

        Intent intent = new Intent("android.intent.action.SEND");
        intent.setType("video/mp4");
        intent.putExtra("android.intent.extra.STREAM", shareUri);

        // The app title fills the share text template.
        String text = String.format(getString(R.string.video_clip_is_shared_by), getString(R.string.app_title)) + " ";

        intent.putExtra("android.intent.extra.TEXT", Html.fromHtml(text));
        startActivity(Intent.createChooser(intent, getString(R.string.share)));
    }

    /**
     * Mirrors the sound sensitivity in the cached device entry; an unknown device is skipped.
     */
    private void setSoundSensitivity(int percent) {
        CameraInfo2 deviceInfo = getDeviceConfig(agentUid);
        if (deviceInfo != null) {
            deviceInfo.setSoundSensitivity(percent);
        }
    }

    /**
     * On a tap, toggles the control bar on the UI thread, passing whether the tap fell inside the
     * bar.
     */
    public void onSingleTapUp(final MotionEvent motionEvent) {

        runOnUiThread(() -> {
            // The tap is ignored when the device is offline, or when neither rendering has started
            // nor the device is a mock.
            if (!videoRendering && !AccessControl.isMockDevice(agentUid) || !isVideoSupported(agentUid)) {
                AppLogger.log(" WHY ---- onSingleTapUp mVideoRenderingStarted = " + videoRendering);
                return;
            }

            // The bar's hit rectangle decides whether the tap landed on the controls.
            Rect rect = new Rect();
            videoBtnLayout.getHitRect(rect);

            int x = (int) motionEvent.getX();
            int y = (int) motionEvent.getY();
            boolean visible = rect.contains(x, y);
            toggleVideoControls(visible);
        });
    }

    /**
     * Computes the same aspect fit as recomputeScale and applies it to the current page's picture
     * container and controls.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void updateVideoLayout() {
        int screenWidth = getScreenWidth();
        int screenHeight = getScreenHeight();
        int videoWidth = this.videoWidth;
        int videoHeight = this.videoHeight;

        // For example a 1920x1080 landscape screen with 640x480 video gives 1440x1080, centred.
        if (((float) screenWidth / (float) screenHeight) > ((float) videoWidth / (float) videoHeight)) {
            scaledWidth = videoWidth * screenHeight / videoHeight;
            scaledHeight = screenHeight;
        } else {
            scaledWidth = screenWidth;
            scaledHeight = videoHeight * screenWidth / videoWidth;
        }

        AppLogger.log("changeLayout: %s %s", scaledWidth, scaledHeight);
        FrameLayout frameLayout = (FrameLayout) videoPager.findViewWithTag(agentUid);
        if (frameLayout == null) {
            return;
        }

        RelativeLayout outerLayout = frameLayout.findViewById(R.id.single_video_image_relativelayout);
        if (outerLayout == null) {
            return;
        }

        // layoutVideo runs before the container is resized, with the whole screen as the frame.
        layoutVideo(screenWidth, screenHeight, scaledWidth, scaledHeight);
        VideoTextureView v = frameLayout.findViewById(R.id.video_image);
        if (v != null) {
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(scaledWidth, scaledHeight);
            lp.gravity = Gravity.CENTER;
            outerLayout.setLayoutParams(lp);
            frameLayout.setOnTouchListener(new VideoTouchListener(this, outerLayout, v, 1, videoPager));
        }
    }

    /**
     * Moves the pager and indicator to the device on screen, or finishes when it is not in the
     * list.
     */
    private void updatePagerPosition() {
        int pos;
        // The listener is detached while the page is set in code. This keeps the programmatic move
        // from running the page-switch logic in onPageSelected().
        pageIndicator.setOnPageChangeListener(null);

        // -1 means the device is missing from the list.
        pos = getPagePosition();
        if (pos >= 0) {
            videoPager.setCurrentItem(pos);
            pageIndicator.setCurrentItem(pos);
        } else {
            AppLogger.log("Oops, got invalid page index:%s", pos);
            // Without a page for the device, the screen cannot show it.
            finish();
        }

        pageIndicator.setOnPageChangeListener(this);
    }

    /**
     * Returns the uid of the device on screen to the caller.
     */
    private void returnResult() {
        Intent intent = new Intent();
        intent.putExtra("AGENT_UID", agentUid);
        setResult(RESULT_OK, intent);
    }

    /**
     * Stops the media stream for the given device; the writer path of setRecordMode calls it
     * before building the file.
     */
    @Override
    public void onDeviceStatus(String agentUid) {
        MediaUtils.stopMedia(agentUid);
    }

    /**
     * Switches to ReplayFileWriter for the rest of this screen's life; a running recorder is
     * stopped and the recording restarts through the writer path with the share prompt.
     */
    @Override
    public void onRecorderError() {
        // Cleared before the restart so setRecordMode takes the writer path.
        nativeRecorder = false;
        recording = false;
        VideoRecorder recorder = this.videoRecorder;
        if (recorder == null) {
            return;
        }

        // fall back to the file writer and restart the recording
        recorder.stop(() -> {
            this.videoRecorder.release();
            this.videoRecorder = null;
        });
        // The timer is reset here because setRecordMode restarts it.
        setRecordingTimer(false);
        setRecordMode(true, true);
    }

    @Override
    public void onMediaEvent(String agentId) {
    }

    /**
     * Builds the resolution options the device supports, in a fixed order, together with their
     * labels, and finds the current one.
     */
    private void loadFunctionOptions() {

        // An unknown device clears the options, so the panel asks the device for them.
        CameraInfo2 dev = getDeviceConfig(agentUid);
        if (dev == null) {
            functionLabels = null;
            functionCodes = null;
            selectedFunctionIndex = 0;
            return;
        }

        ArrayList<String> feature = new ArrayList<>();
        // The order is 9, 4, 1, 5, 2, 6, 3, 7, 8, and the list shows options in this order; for
        // example support for 4, 1 and 8 with the alternate gives ["4","1","8","8-"].
        if (dev.supportsResolution9()) {
            feature.add("9");
        }

        if (dev.supportsResolution4()) {
            feature.add("4");
        }

        if (dev.supportsResolution1()) {
            feature.add("1");
        }

        if (dev.supportsResolution5()) {
            feature.add("5");
        }

        if (dev.supportsResolution2()) {
            feature.add("2");
        }

        if (dev.supportsResolution6()) {
            feature.add("6");
        }

        if (dev.supportsResolution3()) {
            feature.add("3");
        }

        if (dev.supportsResolution7()) {
            feature.add("7");
        }

        if (dev.supportsResolution8()) {
            feature.add("8");
            // "8-" follows "8" only when the device has the alternate form of it.
            if (dev.hasAltResolution("8")) {
                feature.add("8-");
            }
        }

        // With no options both arrays are null and the index is 0.
        int optionCount = feature.size();
        if (optionCount <= 0) {
            functionLabels = null;
            functionCodes = null;
            selectedFunctionIndex = 0;
            return;
        }

        functionLabels = new String[optionCount];
        functionCodes = new String[optionCount];

        optionCount = 0;
        // Each label comes from ResolutionMap.resolutionLabels by option code.
        for (String option : feature) {
            try {
                functionLabels[optionCount] = getString(ResolutionMap.resolutionLabels.get(option).intValue());
                functionCodes[optionCount] = option;
                optionCount++;

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The current option is found only after both arrays are filled.
        selectedFunctionIndex = findFunctionIndex(dev);
    }

    /**
     * Hides the countdown and stops the timer if one exists.
     */
    private void stopServiceTimer() {
        setTimerVisible(false);
        if (serviceTimer != null) {
            serviceTimer.stop();
        }
    }

    /**
     * Asks before sharing; confirming opens the share chooser.
     */
    private void showShareDialog() {
        try {
            DialogUtils.createConfirmDialog(OGVideoActivity.this,
                R.string.share,
                R.string.oplink_video_sharing,
                R.string.share,
                R.string.no,
                (dialog, which) -> shareVideoFile()).show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sends the option chosen from the list to the device and updates the cached function.
     */
    private void applyFunctionSelection() {
        try {
            // The code is taken at the index stored by the click listener.
            String function = functionCodes[selectedFunctionIndex];
            if (StringUtils.isEmpty(function)) {
                return;
            }

            CameraInfo2 dev = getDeviceConfig(agentUid);
            if (dev == null) {
                return;
            }

            // Updated before the command, so the next list marks this option as current.
            dev.setFunction(function);
            // "8-" is sent as "8" with the extra flag
            boolean extra = false;
            String name = function;
            if ("8-".equals(function)) {
                extra = true;
                name = "8";
            }
            DeviceCommands.getInstance().setFunction(agentUid, name, extra);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
