/*
 * Builds the home header's ViewPager pages from a list of OPU records, creating each page from
 * scratch in instantiateItem. setOpuList notifies the pager, and because getItemPosition returns
 * POSITION_NONE, the new list replaces every page. An OPU whose uid is null or "-1" becomes a
 * placeholder page that shows the no-OPU text.
 */
package com.ralvovo.dragon.replay;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.ralvovo.dragon.R;
import com.ralvovo.model.CameraInfo;

import java.util.ArrayList;

/** The home header's pages, one per OPU: its name, its cameras and sensors, and its service plan. */
public class OpuPagerAdapter extends PagerAdapter {
    private final Context context;
    /**
     * Never null once constructed; a null list becomes empty, giving zero pages.
     */
    private ArrayList<CameraInfo> opuList = new ArrayList<>();

    public OpuPagerAdapter(Context context, ArrayList<CameraInfo> opuList) {
        this.context = context;
        setOpuList(opuList);
    }

    public void setOpuList(ArrayList<CameraInfo> opuList) {
        this.opuList = opuList != null ? opuList : new ArrayList<CameraInfo>();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return opuList.size();
    }

    /** Every page is rebuilt on a change, so a redraw shows the OPUs' current values. */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        CameraInfo opu = opuList.get(position);
        View page = LayoutInflater.from(context).inflate(R.layout.opu_page, container, false);
        boolean placeholder = opu.getUid() == null || "-1".equals(opu.getUid());
        ((TextView) page.findViewById(R.id.opu_name)).setText(placeholder ? context.getString(R.string.home_no_opu) : opu.getName());
        TextView devices = page.findViewById(R.id.opu_devices);
        TextView plan = page.findViewById(R.id.opu_plan);
        // On a placeholder page, the devices and plan views keep whatever text the layout gives
        // them, and no counts or plan status are read.
        if (!placeholder) {
            // For example, 3 cameras and 2 sensors are passed as the two format arguments of
            // home_opu_devices.
            devices.setText(context.getString(R.string.home_opu_devices, opu.getCameras().size(), opu.getSensors().size()));
            // Only a plan status of exactly "1" counts as active; null or any other value shows no
            // plan.
            plan.setText("1".equals(opu.getPlanStatus()) ? R.string.home_plan_active : R.string.home_plan_none);
        }
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
