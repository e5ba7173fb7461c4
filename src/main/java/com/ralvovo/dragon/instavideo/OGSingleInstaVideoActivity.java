/*
 * Viewer for a video another user shares, built on OGVideoActivity with its device list replaced
 * by InstaVideoManager's shared videos. getDeviceList refreshes instaVideos, which getDeviceConfig
 * and getPagePosition then search by agent uid. While resumed, it observes InstaVideoManager. A
 * SHARE_NOTICE that disables the share for the video on screen shows a non-cancelable dialog whose
 * button finishes the activity. Pausing stops the media for the current agent uid.
 */
package com.ralvovo.dragon.instavideo;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.AudioTrack;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.ralvovo.dragon.DialogUtils;
import com.ralvovo.dragon.R;
import com.ralvovo.dragon.media.OGVideoActivity;
import com.ralvovo.model.InstaVideo;
import com.ralvovo.model.CameraInfo2;
import com.ralvovo.utils.MediaUtils;

import sdk.client.core.InstaVideoManager;
import sdk.client.core.ActivationMessage;

import java.util.ArrayList;
import java.util.Observable;

public class OGSingleInstaVideoActivity extends OGVideoActivity {

	private final static String logTag = OGSingleInstaVideoActivity.class.getSimpleName();
	ArrayList<InstaVideo> instaVideos;
	
	private AudioTrack audioTrack;
	
	private void onShareEnded(String opuUid, String userUid) {
		CameraInfo2 info = getDeviceConfig(agentUid);
		// Acts only when the current agent uid resolves to a shared video whose camera id and user
		// uid both match the notice.
		if (!(info instanceof InstaVideo)) return ;

		InstaVideo video = (InstaVideo) info;
		if (!opuUid.equals(video.getOpuId()) || !userUid.equals(video.getUserUid())) return;

		// Posted with runOnUiThread so the dialog is shown on the UI thread, whichever thread
		// delivered the notice.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showShareEndedDialog();
			}
		});
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		actionBar.setItemVisible(0, false);
		
		RelativeLayout bottomControlLayout = findViewById(R.id.single_video_bottom_control_layout);
		bottomControlLayout.setVisibility(View.GONE);
		
		// initial UI
		RelativeLayout layoutHome = findViewById(R.id.home_layout);
		Button homeButton = findViewById(R.id.home_button);
		layoutHome.setVisibility(View.VISIBLE);
		homeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int id = v.getId();

				if (id == R.id.home_button) {
					finish();
				}
			}
		});
	}
	
	@Override
	public void onPause() {
		// agentUid is copied before super.onPause, so media is stopped for the uid that was
		// current on entry.
		String uid = agentUid;
		super.onPause();
		InstaVideoManager.getInstance().deleteObserver(this);
		
		Log.d(logTag, "MediaUtils.stopMedia:" + uid);
		MediaUtils.stopMedia(uid);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		InstaVideoManager.getInstance().addObserver(this);
	}
	  
	@Override
	protected void setControlsVisible(boolean visible) {
		// Ignores visible: action bar item 0 stays hidden whenever the base class toggles the
		// controls.
		actionBar.setItemVisible(0, false);
	}
	
	@Override
	protected int getPagePosition() {
		// Returns the video's index in instaVideos, or -1 when the uid has no match.
		CameraInfo2 info = getDeviceConfig(agentUid);
		if (instaVideos.contains(info)) {
			return instaVideos.indexOf(info);
		}
		return -1;
	}

	@Override
	protected void stopAudioPlaying() {
		super.stopAudioPlaying();
		if (audioTrack != null) {
			// Stop, flush and release happen only for a track in the playing state. A stop that
			// throws IllegalStateException is logged, and release still runs.
			if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
				try {
					audioTrack.stop();
				} catch (IllegalStateException ex) {
					ex.printStackTrace();
				}
				audioTrack.flush();
				audioTrack.release();
				audioTrack = null;
			}
		}
	}
	public void showShareEndedDialog() {
		AlertDialog alertDialog = DialogUtils.createAlertDialog(this, R.string.notice, R.string.sharing_session_end, R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				finish();
			}
		});

		// Not cancelable, so the only way out of the dialog is OK, which also finishes the
		// activity.
		alertDialog.setCancelable(false);
		alertDialog.show();
	}
	
	@Override
	protected ArrayList<CameraInfo2> getDeviceList() {
		// Refreshes the cached list each time the base class asks; the other lookups read this
		// cache.
		instaVideos = InstaVideoManager.getInstance().getInstaVideos();
		ArrayList<CameraInfo2> cams = new ArrayList<CameraInfo2>();
		for (InstaVideo instaVideo : instaVideos) {
			cams.add(instaVideo);
		}
		return cams;
	}
		
	@Override
	protected CameraInfo2 getDeviceConfig(String uid) {
		// Linear search by agent uid that returns the first match, or null. instaVideos must
		// already have been filled by getDeviceList.
		for (int i=0; i<instaVideos.size(); i++) {
			if (uid.equals(instaVideos.get(i).getAgentUid())) {
				return instaVideos.get(i);
			}
		}
		return null;
	}

	@Override
	protected void setWifiStatusSignal(String agentUid) {
		MediaUtils.requestWifiInfo(agentUid, false);
	}

	@Override
	public void update(Observable observable, Object data) {
		super.update(observable, data);
		if (data instanceof ActivationMessage) {
			ActivationMessage message = (ActivationMessage) data;
			String event = message.getType();
			if (event.equals("SHARE_NOTICE")) {
				String enableStr = message.getValue("ENABLE");
				String opuUid = message.getValue("OPU_UID");
				String userUid = message.getValue("USER_UID");
				// Only an ENABLE value of "0" ends the share; a missing value is ignored.
				if (enableStr != null && enableStr.equals("0")) {
					onShareEnded(opuUid, userUid);
				}
			}
		}
	}
}
