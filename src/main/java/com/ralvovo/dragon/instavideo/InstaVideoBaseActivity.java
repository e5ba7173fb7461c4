/*
 * Base screen that sends the device camera's live video and microphone audio to remote
 * participants. onCreate builds a Streamer bound to the camera surface. Surface creation starts
 * the preview, the configured preview starts the session, and the session callbacks re-enable the
 * share button. While resumed, the activity observes the session notifier: each SessionEvent whose
 * participant passes isParticipantAllowed starts sharing on the UI thread, or adds that
 * participant when sharing is already under way. Participant ids are kept in one list, which is
 * pushed to both the stream callback's ParticipantList and the AudioSender; subclasses decide what
 * the share, conference and home buttons do.
 */
package com.ralvovo.dragon.instavideo;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.ralvovo.dragon.BaseActivity;
import com.ralvovo.dragon.R;
import com.ralvovo.dragon.actionbar.ActionBar;
import com.ralvovo.dragon.actionbar.ActionBarItem;
import com.ralvovo.model.SessionEvent;
import com.ralvovo.utils.BitrateFormatter;
import com.ralvovo.utils.MediaUtils;

import sdk.client.core.ServiceLocator;

import net.majorkernelpanic.streaming.Streamer;
import net.majorkernelpanic.streaming.StreamerBuilder;
import net.majorkernelpanic.streaming.audio.AudioConfig;
import net.majorkernelpanic.streaming.video.VideoConfig;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import net.majorkernelpanic.streaming.gl.SurfaceView;

public abstract class InstaVideoBaseActivity extends BaseActivity implements
		ActionBar.OnActionBarListener, Streamer.Callback,
		SurfaceHolder.Callback, View.OnClickListener, Observer  {

	private final static String logTag = InstaVideoBaseActivity.class.getSimpleName();

	protected ArrayList<String> participantIds;
	private boolean isSharing;
	private Handler blinkHandler;

	private Streamer streamer;
	private AudioSender audioSender;
	private boolean audioActive;
	private ParticipantList participantList;

	private ActionBar actionBar;

	private RelativeLayout shareLayout;
	private RelativeLayout conferenceLayout;
	private RelativeLayout videoOnOffLayout;
	private RelativeLayout muteLayout;
	private RelativeLayout homeLayout;

	private Button shareButton;
	private ToggleButton conferenceButton;
	private Button muteButton;
	private Button homeButton;

	protected SurfaceView cameraSurface;
	private TextView statsText;
	private ImageView viewingIndicator;

	protected int sampleRate;

	private AudioManager audioManager;
	/**
	 * Volume stream in effect before call mode was entered, restored when call mode is left.
	 */
	int savedVolumeStream;

	/**
	 * In-call mode forces the speakerphone on and routes the volume keys to the voice-call stream;
	 * normal mode undoes both. The only callers are start/stopAudioSending, when the AudioSender
	 * is created or released, so each restore follows a save.
	 */
	private void setAudioMode(boolean inCall) {
		if (audioManager == null) {
			audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		}
		if (audioManager != null) {
			if (inCall) {
				audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
				if (!audioManager.isSpeakerphoneOn()) {
					audioManager.setSpeakerphoneOn(true);
				}
				savedVolumeStream = getVolumeControlStream();
				setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
			} else {
				audioManager.setMode(AudioManager.MODE_NORMAL);
				if (audioManager.isSpeakerphoneOn()) {
					audioManager.setSpeakerphoneOn(false);
				}
				setVolumeControlStream(savedVolumeStream);
			}
		} else {
			Log.d(logTag, "Could not set audio mode - no audio manager");
		}
	}

	@Override
	public void onSessionStarted() {
		Log.d(logTag, "Session started.");
		shareButton.setEnabled(true);
	}

	@Override
	public void onPreviewStarted() {
		Log.d(logTag, "Preview started.");
	}

	@Override
	public void onPreviewConfigured() {
		Log.d(logTag, "Preview configured.");
		// The session starts only once the preview is configured, and the preview itself follows
		// surfaceCreated's startPreview.
		streamer.startSession();
	}

	protected abstract void onConferenceClick();

	protected abstract void onHomeClick();

	protected abstract void onShareToggled(boolean shared);

	/**
	 * Hook for subclasses to filter incoming session events; the default accepts every
	 * participant.
	 */
	protected boolean isParticipantAllowed(String participant) {
		return true;
	}

	public ActionBar getCustomActionBar() {
		return actionBar;
	}

	public RelativeLayout getShareLayout() {
		return shareLayout;
	}

	public void applySurfaceTopMargin() {
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) cameraSurface.getLayoutParams();
		params.setMargins(0, (int)getResources().getDimension(R.dimen.top_participant_height), 0, 0);
		cameraSurface.setLayoutParams(params);
	}

	/**
	 * The sender and the call audio mode are set up together, once. Later calls only refresh the
	 * sender's participants and restart it, and updateMuteButton records that audio is active.
	 */
	protected void startAudioSending() {
		if (audioSender == null) {
			audioSender = new AudioSender(sampleRate);
			setAudioMode(true);
		}
		audioSender.setParticipants(participantIds);
		audioSender.start();

		updateMuteButton(true);
	}

	/**
	 * Releasing the sender is what restores normal audio mode, so a second call only refreshes the
	 * mute button.
	 */
	protected void stopAudioSending() {
		if (audioSender != null) {
			audioSender.stop();
			audioSender = null;
			setAudioMode(false);
		}

		updateMuteButton(false);
	}

	/**
	 * Clearing isSharing also ends the viewing indicator's blink loop on its next message.
	 */
	protected void stopSharing() {
		isSharing = false;
		streamer.stopSending();
		stopAudioSending();

		shareButton.setBackgroundResource(R.drawable.insta_video_share);
	}

	public void setConferenceVisible(boolean visible) {
		conferenceLayout.setVisibility(visible? View.VISIBLE : View.GONE);
	}

	public void setVideoOnOffVisible(boolean visible) {
		videoOnOffLayout.setVisibility(visible? View.VISIBLE : View.GONE);
	}

	public void setHomeVisible(boolean visible) {
		homeLayout.setVisibility(visible? View.VISIBLE : View.GONE);
	}

	public void setMuteVisible(boolean visible) {
		muteLayout.setVisibility(visible? View.VISIBLE : View.GONE);
	}

	public void setShareVisible(boolean visible) {
		shareLayout.setVisibility(visible? View.VISIBLE : View.GONE);
	}

	@Override
	public void onSessionStopped() {
		Log.d(logTag, "Session stopped.");
		shareButton.setEnabled(true);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();

		switch (id) {
			case R.id.share_button:
				// When already sending, sharing stops first and the subclass is passed true.
				// Otherwise it is passed false and decides how to start.
				boolean sending = streamer.isSending();
				if(sending) {
					stopSharing();
				}
				onShareToggled(sending);
				break;
			case R.id.conference_button:
				onConferenceClick();
				break;
			case R.id.mute_button:
				// Toggles on audioActive, which updateMuteButton keeps in step with the sender.
				if (!audioActive) {
					startAudioSending();
				} else {
					stopAudioSending();
				}
				break;
			case R.id.home_button:
				onHomeClick();
				break;
		}
	}

	/**
	 * Fires just after the Session is updated.
	 * Here, you can query the new streaming bitrate.
	 * @param bitrate
	 */
	@Override
	public void onBitrate(long bitrate) {
		Log.d(logTag, "Bitrate: " + bitrate);
		statsText.setText("Streaming bitrate: "
				+ BitrateFormatter.format((double) bitrate)
				+ "\nTo: " + participantIds);
	}

	@Override
	public void onError(int reference, int code, Exception e) {
		shareButton.setEnabled(true);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share_insta_video);

		MediaUtils.init();

		// Initialize views
		actionBar = findViewById(R.id.action_bar);
		actionBar.addItem(ActionBarItem.ActionBarIcon.SwitchCamera, R.id.action_bar_switch_camera);
		actionBar.setOnActionBarListener(this);

		cameraSurface = findViewById(R.id.camera_surface_view);
		shareLayout = findViewById(R.id.share_layout);
		conferenceLayout = findViewById(R.id.conference_layout);
		videoOnOffLayout = findViewById(R.id.video_on_off_layout);
		muteLayout = findViewById(R.id.mute_layout);
		homeLayout = findViewById(R.id.home_layout);

		shareButton = findViewById(R.id.share_button);
		conferenceButton = findViewById(R.id.conference_button);
		muteButton = findViewById(R.id.mute_button);
		homeButton = findViewById(R.id.home_button);

		statsText = findViewById(R.id.sent_stats);
		viewingIndicator = findViewById(R.id.viewing_indicator);

		// The preference is stored as a string and defaults to 96000. A stored value that is not
		// an integer makes Integer.valueOf throw here.
		int bitrate = Integer.valueOf(
						PreferenceManager.getDefaultSharedPreferences(this)
							.getString("video_encode_bitrate", "96000"));

		participantList = new ParticipantList();

		StreamerBuilder builder = StreamerBuilder.getInstance();
		builder.setCallback(this);
		builder.setSurfaceView(cameraSurface);
		builder.setPreviewOrientation(90);
		builder.setContext(getApplicationContext());
		builder.setCameraId(0);
		builder.setAudioConfig(new AudioConfig(8000, 16000));
		builder.setEncoder(1);
		builder.setVideoConfig(new VideoConfig(640, 480, 10, bitrate));
		// The stream callback holds the same ParticipantList that addParticipant updates, so later
		// participants reach the stream without rebuilding it.
		builder.setStreamCallback(new StreamCallback(participantList));
		streamer = builder.build();

		// Register surface updates
		cameraSurface.getHolder().addCallback(this);

		shareButton.setOnClickListener(this);
		conferenceButton.setOnClickListener(this);
		muteButton.setOnClickListener(this);
		homeButton.setOnClickListener(this);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Read only when the AudioSender is first created, so it must be set before any sharing
		// starts.
		sampleRate = 8000;

		participantIds = new ArrayList<String>();

		isSharing = false;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Observing only while resumed means session events that arrive while paused are not acted
		// on.
		ServiceLocator.getInstance().getSessionNotifier().deleteObserver(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		ServiceLocator.getInstance().getSessionNotifier().addObserver(this);
	}

	protected void updateMuteButton(boolean audioSending) {
		muteButton.setBackgroundResource(audioSending?
											R.drawable.insta_video_unmute :
											R.drawable.insta_video_mute);
		audioActive = audioSending;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		streamer.startPreview();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Losing the camera surface ends any sharing.
		stopSharing();
	}

	/**
	 * Blinks the viewing indicator while sharing. A visible indicator is hidden and the next
	 * toggle comes after 200 ms; a hidden one is shown and stays for 1000 ms. Once isSharing is
	 * false, it hides the indicator and stops rescheduling.
	 */
	private class BlinkHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				if (!isSharing) {
					viewingIndicator.setVisibility(ImageView.INVISIBLE);
				} else {
					boolean vis = viewingIndicator.getVisibility()
							== ImageView.VISIBLE;
					viewingIndicator.setVisibility(vis?
							ImageView.INVISIBLE : ImageView.VISIBLE);
					sendEmptyMessageDelayed(0, vis ? 200 : 1000);
				}
			}
		}
	}

	/**
	 * Ignores duplicates, then pushes the full list to both the stream and audio paths, so both
	 * address the same participants.
	 */
	protected synchronized void addParticipant(String pid) {
		if (participantIds != null && !participantIds.contains(pid)) {
			participantIds.add(pid);
		}

		if (participantList != null) {
			participantList.setParticipants(participantIds);
		}

		if (audioSender != null) {
			audioSender.setParticipants(participantIds);
		}
	}

	@Override
	public void update(Observable observable, Object data) {
		if (data instanceof SessionEvent) {
			final SessionEvent event = (SessionEvent) data;

			// The filter runs on the thread that delivered the notification. Only the sharing
			// itself is moved to the UI thread, because it touches views.
			if(!isParticipantAllowed(event.getParticipantId())) {
				return;
			}
			runOnUiThread(
					new Runnable() {
						public void run() {
							startSharing(event.getParticipantId());
					}
				}
			);
		}
	}

	/**
	 * The first participant after a stop replaces any earlier list, so a new share starts with
	 * just that id; later events only append. The blink loop begins 1500 ms after sharing starts,
	 * on the thread calling this method.
	 */
	protected synchronized void startSharing(String participant) {
		if (!isSharing) {
			participantIds.clear();
			addParticipant(participant);
			streamer.startSending();

			shareButton.setBackgroundResource(R.drawable.insta_video_recording);

			startAudioSending();

			blinkHandler = new BlinkHandler();
			blinkHandler.sendEmptyMessageDelayed(0, 1500);

			isSharing = true;
		} else {
			addParticipant(participant);
		}
	}

	@Override
	public void onActionBarItemClick(int actionBarButtonId) {
		// -1 stands for the back button
		if (actionBarButtonId == -1) {
			finish();
			return;
		}
		// Any other id is looked up in the action bar, and only the switch-camera item acts.
		int itemId = actionBar.getItem(actionBarButtonId).getId();

		if (itemId == R.id.action_bar_switch_camera) {
			streamer.switchCamera();
		}
	}
}
