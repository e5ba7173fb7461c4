/*
 * Builds one live-video page per camera, wiring its texture view's layout listener, the touch
 * listener and the page's buttons. Each page is tagged with its camera's agent uid, and
 * getItemPosition looks that uid up in the current list. After setDevices and a
 * notifyDataSetChanged, pages of cameras still present move to their new index and pages of
 * removed cameras are destroyed. setDevices does not notify the pager itself.
 */
package com.ralvovo.dragon.replay;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;

import com.ralvovo.dragon.DialogUtils;
import com.ralvovo.dragon.R;
import com.ralvovo.dragon.media.VideoEventListener;
import com.ralvovo.dragon.media.VideoTextureView;
import com.ralvovo.dragon.media.VideoTouchListener;
import com.ralvovo.model.CameraInfo2;
import com.ralvovo.utils.MediaUtils;

import java.util.ArrayList;

import sdk.client.core.DeviceCommands;

/**
 * One live-video page per camera. Each page is tagged with the camera's agent uid. Reload and the
 * ack-error button ask the camera for its stream again; subscribe tells the user the service time
 * is over.
 */
public class VideoPagerAdapter extends PagerAdapter {
    private final Activity activity;
    private final VideoEventListener eventListener;
    private final VideoTextureView.LayoutListener layoutListener;
    /**
     * May be null, in which case getCount reports no pages.
     */
    private ArrayList<CameraInfo2> devices;

    public VideoPagerAdapter(Activity activity, ArrayList<CameraInfo2> devices, VideoEventListener eventListener,
                             VideoTextureView.LayoutListener layoutListener) {
        this.activity = activity;
        this.devices = devices;
        this.eventListener = eventListener;
        this.layoutListener = layoutListener;
    }

    public void setDevices(ArrayList<CameraInfo2> devices) {
        this.devices = devices;
    }

    @Override
    public int getCount() {
        return devices == null ? 0 : devices.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public int getItemPosition(Object object) {
        Object uid = ((View) object).getTag();
        for (int i = 0; i < getCount(); i++) {
            // Each camera's agent uid must be non-null, since equals is called on it. The tag
            // compared against is the uid instantiateItem set.
            if (devices.get(i).getAgentUid().equals(uid)) return i;
        }
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        String uid = devices.get(position).getAgentUid();
        View page = LayoutInflater.from(activity).inflate(R.layout.video_page, container, false);
        page.setTag(uid);
        VideoTextureView video = page.findViewById(R.id.video_image);
        video.setLayoutListener(uid, layoutListener);
        RelativeLayout outer = page.findViewById(R.id.single_video_image_relativelayout);
        page.setOnTouchListener(new VideoTouchListener(eventListener, outer, video, 1, null));
        // One handler serves both reload and ack-error. It hides the tapped button, shows the
        // spinner, stops this camera's media, and then calls requestStream twice, with "0" and
        // then "1".
        View.OnClickListener retry = v -> {
            v.setVisibility(View.INVISIBLE);
            page.findViewById(R.id.loading_spinner).setVisibility(View.VISIBLE);
            MediaUtils.stopMedia(uid);
            DeviceCommands.getInstance().requestStream(uid, "0");
            DeviceCommands.getInstance().requestStream(uid, "1");
        };
        page.findViewById(R.id.reload_button).setOnClickListener(retry);
        page.findViewById(R.id.mediaAckErrorBtn).setOnClickListener(retry);
        // Subscribe only shows the service-time-over notice; no command is sent.
        page.findViewById(R.id.subscribe_button).setOnClickListener(
                v -> DialogUtils.showAlert(activity, R.string.notice, R.string.video_service_time_over));
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
