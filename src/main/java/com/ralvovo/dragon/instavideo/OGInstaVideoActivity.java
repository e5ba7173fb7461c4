/*
 * Lists the available shared videos under a leading share entry. A tap goes either to the sharing
 * screen or to a viewer for the chosen video, and this activity finishes in both cases. When there
 * are no shared videos it opens the sharing screen directly. On resume it consumes a pending
 * session notice that can open one video straight away.
 */
package com.ralvovo.dragon.instavideo;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.ralvovo.dragon.OGApplication;
import com.ralvovo.dragon.R;
import com.ralvovo.dragon.ui.BaseListActivity;
import com.ralvovo.model.ListItem;
import com.ralvovo.model.InstaVideo;

import sdk.client.core.DeviceManager;
import sdk.client.core.InstaVideoManager;
import sdk.client.core.MessageCenter;
import sdk.client.core.ActivationMessage;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class OGInstaVideoActivity extends BaseListActivity implements Observer {
	ArrayList<InstaVideo> instaVideos;
	
	@Override
	public ArrayList<ListItem> buildItemList() {
		// Also kept in the field so onItemClick can map rows back to videos. Row 0 is the share
		// entry, so video i sits at row i + 1.
		instaVideos = InstaVideoManager.getInstance().getInstaVideos();
		ArrayList<ListItem> items = new ArrayList<>();
		items.add(new ListItem(R.drawable.insta_video_list_share, getString(R.string.share_live_video)));
		for (InstaVideo video : instaVideos) {
			String title = String.format(getString(R.string.view_insta_video), video.getSharerName());
			items.add(new ListItem(R.drawable.insta_video_list_view, title));
		}
		
		return items;
	}
	
	private void openSingleVideo(InstaVideo video) {
		Intent intent = new Intent(this, OGSingleInstaVideoActivity.class);
		intent.putExtra("agentUid", video.getAgentUid());
		intent.putExtra("dispname", video.getDisplayName());
		intent.putExtra("function", video.getFeatures());
		startActivity(intent);
		finish();
	}
	
	private void openShareActivity() {
		Intent intent = new Intent(this, OGShareInstaVideoActivity.class);
		startActivity(intent);
		finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getCustomActionBar().setTitle(getString(R.string.insta_video));
		// instaVideos is assigned only in buildItemList, so this check needs that method to have
		// run before this point.
		if (instaVideos.isEmpty()) {
			openShareActivity();
		}
	}	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		if (pos == 0) {
			openShareActivity();
		} else if (pos > 0 && pos <= instaVideos.size()){
			InstaVideo video = instaVideos.get(pos - 1);
			openSingleVideo(video);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MessageCenter.getInstance().deleteObserver(this);
		DeviceManager.getInstance().deleteObserver(this);
		InstaVideoManager.getInstance().deleteObserver(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MessageCenter.getInstance().addObserver(this);
		DeviceManager.getInstance().addObserver(this);
		InstaVideoManager.getInstance().addObserver(this);

		int action = OGApplication.getInstance().getSession().eventNotice;
		// The notice is cleared before it is handled, so it acts only once. For action 26, the
		// first video whose user uid equals noticeExtra is opened.
		OGApplication.getInstance().getSession().eventNotice = 0;
		if (action == 26) {
			String userUid = OGApplication.getInstance().getSession().noticeExtra;
			for(InstaVideo video : instaVideos) {
				if (video.getUserUid().equals(userUid)) {
					openSingleVideo(video);
					break;
				}
			}
		}
	}
		
	@Override
	public void update(Observable observable, Object data) {
		// The cast assumes every notification from the three observed sources is an
		// ActivationMessage.
		ActivationMessage message = (ActivationMessage) data;
		String eventType = message.getType();
		
		if(eventType.equals("SERVICE_POLICY")) {
			
		} else if(eventType.equals("SHARE_LIST")) {
			
		} else if(eventType.equals("SHARE_NOTICE")) {
			
		}
	}
}
