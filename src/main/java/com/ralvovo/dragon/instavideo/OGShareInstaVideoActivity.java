/*
 * Sharing screen. When the share button starts sharing, it lets the user pick one of
 * DeviceManager's cameras and asks ShareManager to share to that camera's session. Pressing the
 * button while sending stops that share and closes the screen. The conference, video on/off and
 * home controls are hidden.
 */
package com.ralvovo.dragon.instavideo;

import android.os.Bundle;

import com.ralvovo.dragon.R;
import com.ralvovo.dragon.ui.ChoiceDialog;
import com.ralvovo.dragon.ui.ChoiceItem;
import com.ralvovo.model.CameraInfo;

import sdk.client.core.DeviceManager;
import sdk.client.core.ShareManager;

import java.util.ArrayList;

public class OGShareInstaVideoActivity extends InstaVideoBaseActivity implements ChoiceDialog.OnItemSelectedListener {
	private ArrayList<CameraInfo> sessions;

	private String selectedSessionId;

	private void showSharePicker() {
		ChoiceDialog choiceDialog = new ChoiceDialog(this, 1);

		int item = 0;
		for (CameraInfo camInfo : sessions) {
			// Item ids are the list positions, which onItemSelected uses to index sessions.
			ChoiceItem choiceItem = new ChoiceItem(item++, camInfo.getName(), null);
			choiceDialog.addItem(choiceItem);
		}

		choiceDialog.showAt(getShareLayout());
		choiceDialog.setOnItemSelectedListener(this);
	}

	@Override
	public void onItemSelected(ChoiceDialog dialog, int which, int item) {
		if (sessions != null && item >= 0 && item < sessions.size()) {
			CameraInfo camera = sessions.get(item);
			if (camera != null) {
				// Kept so the later stopShare call names the same session.
				selectedSessionId = camera.getSessionId();
				ShareManager.getInstance().startShare(selectedSessionId);
			}
		}
	}

	@Override
	protected void onShareToggled(boolean shared) {
		if (!shared) {
			sessions = DeviceManager.getInstance().getOpuList();

			if (sessions == null) {
				return;
			}
			showSharePicker();
		} else {
			ShareManager.getInstance().stopShare(selectedSessionId);
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getCustomActionBar().setTitle(getString(R.string.insta_video));

		setConferenceVisible(false);
		setVideoOnOffVisible(false);
		setHomeVisible(false);
	}

	@Override
	protected void onConferenceClick() {
		// Not used
	}

	@Override
	protected void onHomeClick() {

	}

}
