/*
 * Runs the home screen: a grid of feature tiles, a swipeable header pager with one page per OPU
 * from DeviceManager, and a sidebar menu, each of which opens another activity. Push-notification
 * intents are turned into numeric codes in the shared session (handleNotificationIntent) and later
 * turned into a screen to open (handleIntentExtras). The activity observes EventManager and
 * DeviceManager only between onResume and onPause, and their updates reach the views through the
 * static FamilyHandler. When there is no connection on resume, intent handling and sensor sync are
 * deferred through pendingRefresh until an IPDLIST update arrives. The OPU index shown in the
 * pager is kept in AppConfig.currentOpuIndex so that it survives pauses and recreation.
 */
package com.ralvovo.dragon;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.ViewPager;

import com.ralvovo.dragon.VoiceControl.OGVoiceControlActivity;
import com.ralvovo.dragon.account.OGMyProfileActivity;
import com.ralvovo.dragon.account.OGUsersActivity;
import com.ralvovo.dragon.activitytracker.OGActivityTrackerActivity;
import com.ralvovo.dragon.arm.OGArmActivity;
import com.ralvovo.dragon.automation.OGAutomationActivity;
import com.ralvovo.dragon.device.OGDeviceListActivity;
import com.ralvovo.dragon.device.OGDropboxActivity;
import com.ralvovo.dragon.dispenser.OGHealthActivity;
import com.ralvovo.dragon.historylog.OGHistoryLogActivity;
import com.ralvovo.dragon.innovateCda.InnovateCdaActivity;
import com.ralvovo.dragon.instavideo.OGInstaVideoActivity;
import com.ralvovo.dragon.integration.echo.EchoActivity;
import com.ralvovo.dragon.integration.google.GoogleAssistantActivity;
import com.ralvovo.dragon.replay.OpuPagerAdapter;
import com.ralvovo.dragon.replay.TileAdapter;
import com.ralvovo.dragon.locator.OGLRGLocatorActivity;
import com.ralvovo.dragon.media.OGFlipMultiVideoActivity;
import com.ralvovo.dragon.media.OGVideoActivity;
import com.ralvovo.dragon.media.MediaHelper;
import com.ralvovo.dragon.meeting.OGMeetingActivity;
import com.ralvovo.dragon.notification.OGNotificationActivity;
import com.ralvovo.dragon.rules.view.RuleListActivity;
import com.ralvovo.dragon.scene.SceneActivity;
import com.ralvovo.dragon.temperature.OGTemperatureActivity;
import com.ralvovo.dragon.ui.CirclePageIndicator;
import com.ralvovo.dragon.ui.OpuListDialog;
import com.ralvovo.dragon.ui.WaterfallGridView;
import com.ralvovo.dragon.util.Logger;
import com.ralvovo.dragon.util.UiUtils;
import com.ralvovo.model.AccessControl;
import com.ralvovo.model.CameraInfo;
import com.ralvovo.model.CameraInfo2;
import com.ralvovo.model.SensorInfo;
import com.ralvovo.model.SidebarItem;
import com.ralvovo.model.Tile;
import com.ralvovo.utils.AlertToneUtils;
import com.ralvovo.utils.AppVariant;
import com.ralvovo.utils.PermissionUtils;
import com.ralvovo.utils.StringUtils;

import sdk.client.core.ProfileManager;
import sdk.client.core.ActivationManager;
import sdk.client.core.AppConfig;
import sdk.client.core.DeviceCommands;
import sdk.client.core.DeviceManager;
import sdk.client.core.EventManager;
import sdk.client.core.MessageBody;
import sdk.client.core.ActivationMessage;
import sdk.client.core.PushRegistrar;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

/**
 * Serves as both the observer of the device and event managers and the click target of the tile
 * grid, so update() and onTileClick() are called from outside this class.
 */
public class OGFamilyAppActivity extends SidebarActivity implements Observer, TileAdapter.OnTileClickListener {
    private static Logger logger;
    /**
     * Static, so one handler outlives each activity instance; onCreate either creates it or points
     * it at the new instance, and queued messages then act on whichever activity is current.
     */
    private static FamilyHandler handler;
    private static final String TAG;

    private WaterfallGridView gridView;
    private TileAdapter tileAdapter;
    private ImageButton publicAccessButton;
    private RelativeLayout opuHeader;
    private RelativeLayout opuHeaderCover;
    private ImageView headerView;
    private ImageView footerView;
    private RelativeLayout familyHeader;
    private View headerContent;
    /**
     * -1 means not yet read; the first call to getScreenHeight or getScreenWidth fills both this
     * field and screenWidth at once.
     */
    private int screenHeight = -1;
    /**
     * Set only between onResume and onPause; refreshPager, refreshAccessButton and
     * sendRefreshMessage do nothing while it is false, so no view work happens on a paused screen.
     */
    private boolean resumed = false;
    /**
     * Ensures the announcement dialog is requested at most once per activity instance, even though
     * startAnnouncementCheck runs on every connected resume and on deferred IPDLIST updates.
     */
    private boolean announcementShown = false;
    private int screenWidth = -1;
    /**
     * The current page index is written back to AppConfig.currentOpuIndex in onPause and restored
     * in setupPager and refreshPager.
     */
    ViewPager viewPager;
    CirclePageIndicator pageIndicator;
    /**
     * Starts at 0 and is set by layoutHeaderSizes; the space under the brand header, shared
     * between the OPU header and the tile grid.
     */
    private int gridAreaHeight;
    OpuPagerAdapter pagerAdapter;

    public OGFamilyAppActivity() {
        Logger.attach(this);
    }

    /**
     * Holds the activity only through a WeakReference, so a message still queued after the
     * activity is destroyed finds null and does nothing instead of keeping the old screen alive.
     */
    private static class FamilyHandler extends Handler {
        private WeakReference<OGFamilyAppActivity> activityRef;

        FamilyHandler(OGFamilyAppActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        /**
         * Clears the old reference before replacing it, so a message cannot reach the previous,
         * destroyed activity.
         */
        public void setActivity(OGFamilyAppActivity activity) {
            this.activityRef.clear();
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message m) {
            // What 0 is the delayed post-login check sent from handleIntentExtras and update();
            // what 1 is a pager refresh sent by sendRefreshMessage, carrying a Boolean in obj.
            switch (m.what) {
                case 0:
                    // Acts only when no notification screen is pending, so a notification launch
                    // takes priority over the post-login navigation.
                    if (OGApplication.getInstance().getSession().eventNotice == 0) {
                        // A login already handled elsewhere only has its flags reset here; no
                        // screen is opened.
                        if (OGApplication.getInstance().getSession().loginHandled) {
                            OGApplication.getInstance().getSession().loginHandled = false;
                            OGApplication.getInstance().getSession().loginResult = 0;
                        } else if (OGApplication.getInstance().getSession().loginResult == 1 &&
                                !OGApplication.getInstance().getSession().loginHandled) {
                            OGFamilyAppActivity activity = this.activityRef.get();
                            if (activity != null) {
                                // After a successful login, ActivationManager decides between the
                                // CDA screen and the device list.
                                if (ActivationManager.getInstance().shouldOpenCda(activity)) {
                                    activity.openInnovateCda();
                                } else {
                                    activity.openDeviceList();
                                }
                                // Reset only when an activity was present, so with a cleared
                                // reference loginResult stays 1 and a later message 0 can still
                                // act on it.
                                OGApplication.getInstance().getSession().loginResult = 0;
                            }
                        }
                    }
                    break;
                case 1:
                    // true rebuilds the OPU list in the pager and also refreshes the public-access
                    // button; false only redraws the existing pages.
                    boolean refreshPagerInfo = (boolean)m.obj;
                    OGFamilyAppActivity activity = this.activityRef.get();
                    if(activity != null) {
                        activity.refreshPager(refreshPagerInfo);
                        if(refreshPagerInfo) {
                            activity.refreshAccessButton();
                        }
                    }
                    break;
            }
        }
    }

    static {
        // TAG must be set before the logger is created, because Logger.create takes it.
        TAG = OGFamilyAppActivity.class.getSimpleName();
        logger = Logger.create(TAG, Log.DEBUG);
    }

    private void layoutHeaderSizes() {
        // Runs only when gridAreaHeight is not yet accepted by UiUtils.isValid and the family
        // header exists and has been measured; onCreateView calls it on every inflated view, so
        // this guard keeps it from running before the header is measured and from resizing views
        // again once the grid area is set.
        if (!UiUtils.isValid(Integer.valueOf(this.gridAreaHeight)) && UiUtils.isValid(this.familyHeader) &&
                UiUtils.isValid(Integer.valueOf(this.familyHeader.getMeasuredHeight()))) {
            int totalSpace = UiUtils.getContentHeight(this);
            // The brand header takes a fixed share of the content height, and the rest becomes
            // gridAreaHeight.
            int sidebarHeaderHeight = (int)((float)totalSpace * UiUtils.getRatio(this, R.dimen.home_brand_height));
            this.gridAreaHeight = totalSpace - sidebarHeaderHeight;
            // This part is scaled from the full screen height, not from the content height used
            // above.
            int topHeaderHeight = (int)((float)this.getScreenHeight() * UiUtils.getRatio(this, R.dimen.home_header_height));
            // grid height is kept a multiple of 3 rows
            int gridHeight = (this.gridAreaHeight - topHeaderHeight) / 3 * 3;
            UiUtils.setSize(this.gridView, UiUtils.getDisplayWidth(this), gridHeight, 0, 0, 0, 0);
            // The header takes whatever the rounded grid leaves, so no pixels are lost: with
            // gridAreaHeight 1620 and topHeaderHeight 575, the grid gets (1045 / 3) * 3 = 1044 and
            // the header gets 1620 - 1044 = 576.
            int headerHeight = this.gridAreaHeight - gridHeight;
            UiUtils.setSize(this.opuHeader, UiUtils.getDisplayWidth(this), headerHeight, 0, 0, 0, 0);
            UiUtils.setSize(this.opuHeaderCover, UiUtils.getDisplayWidth(this), headerHeight, 0, 0, 0, 0);
            UiUtils.setSize(this.familyHeader, UiUtils.getDisplayWidth(this), sidebarHeaderHeight, 0, 0, 0, 0);
            View v = this.familyHeader.findViewById(R.id.sidebar_toggle_button);
            // Width and height get the same value, so the toggle button is square and sized from
            // the screen width.
            v.getLayoutParams().width = v.getLayoutParams().height = (int) ((float)this.getScreenWidth() *
                    UiUtils.getRatio(this, R.dimen.home_brand_menu_height));
        }
    }

    /**
     * Rebuilds the tile list from scratch, because which tiles buildTiles returns depends on
     * public access, the app variant and a feature flag, all of which can change while the screen
     * exists.
     */
    private void refreshTiles() {
        this.tileAdapter.clear();
        this.tileAdapter.addAll(this.buildTiles());
        this.tileAdapter.notifyDataSetChanged();
    }

    /**
     * Walks every device of every OPU and, for each SensorInfo whose needsSync() is true, sends a
     * sync command and then a sensor refresh for that OPU; devices of other types are skipped.
     */
    private void syncPendingSensors() {
        try {
            Iterator opuIterator = DeviceManager.getInstance().getOpuList().iterator();

            while(opuIterator.hasNext()) {
                CameraInfo camera = (CameraInfo)opuIterator.next();
                Iterator deviceIterator = camera.getDevices().iterator();

                while(deviceIterator.hasNext()) {
                    Object obj = deviceIterator.next();
                    boolean needToSync = false;
                    String serialId = "";
                    if(obj instanceof SensorInfo) {
                        SensorInfo curSensor = (SensorInfo)obj;
                        serialId = curSensor.getSerialNumber();
                        needToSync = curSensor.needsSync();
                    }

                    // needToSync is set only for sensors, so serialId is never sent as its empty
                    // default.
                    if(needToSync) {
                        DeviceCommands.getInstance().syncSensor(camera.getUid(), serialId);
                        DeviceCommands.getInstance().refreshSensors(camera.getUid());
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Phone layout means not a tablet; it decides whether the scroll listener and the header and
     * footer fades are used.
     */
    private boolean isPhoneLayout() {
        return !FeatureFlags.FeatureChecker.isTablet();
    }

    /**
     * Shown from onCreate in public-access mode; OK just closes the dialog.
     */
    private void showWelcomeTour() {
        AlertDialog welcomeTourDialog = DialogUtils.createAlertDialog(this, -1, R.string.tour_welcome, R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(dialog != null) {
                            dialog.dismiss();
                        }

                    }
                });
        welcomeTourDialog.show();
    }

    /**
     * Its result is not used by onCreate; the side effects matter: a notification launch clears
     * the stored sign-out mark, and a launch that only brings an existing task to the front
     * finishes this instance.
     */
    private boolean skipEntryActivityIfNecessary() {
        boolean ret = false;
        // handleNotificationIntent runs first and always cancels all notifications and resets the
        // session notice, even when the intent turns out not to come from a notification.
        if (this.handleNotificationIntent()) {
            Log.i(TAG, "FamilyAct::skipEntryActivityIfNecessary() from notification");
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            Editor editor = sharedPreferences.edit();
            editor.putBoolean("signout", false);
            editor.apply();
        } else if (this.isBroughtToFront()) {
            Log.i(TAG, "FamilyAct::skipEntryActivityIfNecessary() isBroughtToFront and finish current Login instance");
            finish();
            ret = true;
        }

        return ret;
    }

    /**
     * Skipped in public-access mode. The callback shows the dialog only for an announcement type
     * other than 3 with a positive count, and only once per activity instance.
     */
    private void startAnnouncementCheck() {
        if (!AccessControl.isPublicAccess()) {
            try {
                // A failure while starting the load is only printed; the home screen goes on
                // without an announcement.
                OGApplication.getInstance().getSession().loadAnnouncement(this, new AppConfig.AnnouncementCallback() {
                    @Override
                    public void onLoaded() {
                        if (OGApplication.getInstance().getSession().announcementType != 3
                                && OGApplication.getInstance().getSession().announcementCount > 0
                                && !OGFamilyAppActivity.this.announcementShown) {
                            showAnnouncementDialog(OGFamilyAppActivity.this);
                            OGFamilyAppActivity.this.announcementShown = true;
                        }

                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

    }

    /**
     * Called from onPostResume, after resumed is true and setupPager has built a fresh adapter, so
     * the guards in refreshPager and refreshAccessButton let the work through.
     */
    private void refreshOnResume() {
        try {
            this.refreshPager(true);
            this.refreshAccessButton();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * The button signs out of public-access mode and is visible only in that mode; the tiles are
     * rebuilt too because public access removes some tiles.
     */
    private void refreshAccessButton() {
        if (!this.resumed) {
            return;
        }

        boolean justPublicAccess = AccessControl.isPublicAccess();
        this.publicAccessButton.setVisibility(justPublicAccess ? View.VISIBLE : View.GONE);
        // A new listener is set on each call, replacing the previous one.
        this.publicAccessButton.setOnClickListener(view -> OGFamilyAppActivity.this.signOut());

        if (justPublicAccess) {
            this.refreshTiles();
        }
    }

    /**
     * Decides which screen to open for a pending notice code and clears the code once it is used;
     * runs on a connected resume or on the first IPDLIST update after an offline resume.
     */
    private void handleIntentExtras() {
        logger.setLevel(0);
        logger.debug("getIntent:" + this.getIntent() + " extra:" + this.getIntent().getExtras()
                + " flags:" + this.describeFlags(this.getIntent().getFlags()));
        Intent intent = this.getIntent();
        Bundle extras = intent.getExtras();
        int eventNoticeType = 0;
        if(extras != null) {
            // Bundle.getInt returns 0 when the key is missing, so an intent without EVENT_NOTICE
            // falls back to the session value below.
            eventNoticeType = extras.getInt("EVENT_NOTICE");
        }

        // An intent extra wins over the session code; the session code set by
        // handleNotificationIntent is used only when the intent carries none.
        if(eventNoticeType == 0) {
            eventNoticeType = OGApplication.getInstance().getSession().eventNotice;
        }

        ArrayList cameraInfos;
        // Codes with no case here fall into default, which clears the session notice without
        // opening anything. Cases 26, 33 and 34 leave the session value as it is.
        switch(eventNoticeType) {
            case 0:
            default:
                OGApplication.getInstance().getSession().eventNotice = 0;
                break;
            case 1:
                OGApplication.getInstance().getSession().eventNotice = 0;
                // Without an OPU_UID, getCamerasForUid(null) returns every camera, so cameraInfos
                // and cameras are the same list.
                String opuUid = extras != null?extras.getString("OPU_UID"):null;
                cameraInfos = this.getCamerasForUid(opuUid);
                ArrayList cameras = this.getCamerasForUid(null);
                // No cameras for the OPU opens the storage tab; exactly one opens its video;
                // several open the multi-video view.
                if(cameraInfos.size() == 0) {
                    this.setNoticeExtra(intent, 0);
                    this.openStorageTab();
                } else if(cameraInfos.size() == 1) {
                    // Example: one camera under the notified OPU but three cameras in total stores
                    // 33 in the intent, so when the video screen returns and onResume runs this
                    // method again, case 33 opens the multi-video view.
                    if(cameras.size() == 1) {
                        this.setNoticeExtra(intent, 0);
                    } else if(cameras.size() > 1) {
                        this.setNoticeExtra(intent, 33);
                    }

                    this.openCameraVideo((CameraInfo2)cameraInfos.get(0));
                } else if(cameraInfos.size() > 1) {
                    this.setNoticeExtra(intent, 0);
                    this.openFlipMultiVideo();
                }
                break;
            // Code 3 comes from IPD_UPGRADE_NOTICE and code 8 from CDA_NOTICE in
            // handleNotificationIntent; both open automation.
            case 3:
            case 8:
                OGApplication.getInstance().getSession().eventNotice = 0;
                this.openAutomation();
                break;
            // These are the codes handleNotificationIntent gives to the arm-related identifiers;
            // all of them open the arm screen.
            case 4:
            case 5:
            case 6:
            case 24:
            case 25:
                OGApplication.getInstance().getSession().eventNotice = 0;
                this.openArm();
                break;
            case 27:
                OGApplication.getInstance().getSession().eventNotice = 0;
                this.openMeeting();
                break;
            // Code 26 is set for SHARE_NOTICE; it is not cleared here, unlike the cases above.
            case 26:
                this.openInstaVideo();
                break;
            // Reached through the extra stored by case 1; it is reset to 0 before opening, so the
            // next resume does not open the view again.
            case 33:
                this.setNoticeExtra(intent, 0);
                this.openFlipMultiVideo();
                break;
            case 34:
                if(extras != null) {
                    String relinkOpuUid = extras.getString("OPU_UID");
                    this.setNoticeExtra(intent, 0);
                    // A BACKUP_RELINK value of "0" opens the backup screen for that OPU and ends
                    // this method.
                    if("0".equals(extras.getString("BACKUP_RELINK"))) {
                        try {
                            // The class is loaded by name at run time; if it is absent the error
                            // is only printed and nothing is opened.
                            Class backupActivityClass = Class.forName("com.ralvovo.dragon.device.OGManageBackupActivity");
                            Intent startIntent = new Intent(this, backupActivityClass);
                            startIntent.putExtra("OPU_UID", relinkOpuUid);
                            this.startActivity(startIntent);
                        } catch (ClassNotFoundException ex) {
                            ex.printStackTrace();
                        }

                        return;
                    }

                    if(relinkOpuUid != null) {
                        cameraInfos = DeviceManager.getInstance().getOpuList();

                        // The comparison ignores case; if several OPUs match, the last one sets
                        // the pager index that setupPager uses next.
                        for(int j = 0; j < cameraInfos.size(); ++j) {
                            if(((CameraInfo)cameraInfos.get(j)).getUid().equalsIgnoreCase(relinkOpuUid)) {
                                AppConfig.currentOpuIndex = j;
                            }
                        }
                    }
                }
            }

        // Only a plain launch with no notice goes on to the post-login check or the first-run
        // intro.
        if(eventNoticeType == 0) {
            if(OGApplication.getInstance().getSession().loginResult == 1) {
                // The one-second delay gives the resume and pager setup time to finish before
                // FamilyHandler opens the next screen.
                handler.sendEmptyMessageDelayed(0, 1000L);
            } else {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
                Editor editor = prefs.edit();
                // The key defaults to true, so the intro opens on the first run and the flag is
                // then stored as false; in public-access mode neither happens, and the intro is
                // kept for the first signed-in run.
                boolean isNewInstall = prefs.getBoolean("isNewInstall", true);
                if(isNewInstall && !AccessControl.isPublicAccess()) {
                    editor.putBoolean("isNewInstall", false);
                    editor.apply();
                    this.openNewReleaseIntro();
                }
            }
        }

    }

    /**
     * Called on every resume, so a new adapter and page indicator binding are created each time
     * from the current OPU list.
     */
    private void setupPager() {
        this.pageIndicator = this.headerContent.findViewById(R.id.controlsPageIndicator);
        this.viewPager = this.headerContent.findViewById(R.id.viewpager);
        this.pagerAdapter = new OpuPagerAdapter(this, DeviceManager.getInstance().getOpuList());
        ArrayList opuCameraInfos = DeviceManager.getInstance().getOpuList();
        // With no OPU list, the pager gets one default CameraInfo so that it still shows a single
        // page.
        if(opuCameraInfos == null) {
            opuCameraInfos = new ArrayList();
            CameraInfo defaultCamera = new CameraInfo();
            opuCameraInfos.add(defaultCamera);
        }

        this.pagerAdapter.setOpuList(opuCameraInfos);
        this.viewPager.setAdapter(this.pagerAdapter);
        this.pageIndicator.setViewPager(this.viewPager);
        // Clamps an index left over from a longer list; example: index 2 with a one-item list
        // becomes 0.
        if(AppConfig.currentOpuIndex >= opuCameraInfos.size()) {
            AppConfig.currentOpuIndex = 0;
        }

        this.viewPager.setCurrentItem(AppConfig.currentOpuIndex);
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) this.pageIndicator.getLayoutParams();
        // The indicator's bottom margin is a fixed share of the screen height, looked up from a
        // dimension resource.
        lp.bottomMargin = (int) ((float)this.getScreenHeight() * UiUtils.getRatio(this, R.dimen.home_header_indicator_bottom_margin));
        // The cover over the header is hidden only after the pager has an adapter.
        this.opuHeaderCover.setVisibility(View.GONE);
    }

    /**
     * Switches to the public-access (free tour) mode: the session, the "date" preferences and the
     * connection state are reset and the home screen is started again in a new task.
     */
    private void resetAndRestart() {
        try {
            AccessControl.setPublicAccess(true);
            OGApplication.getInstance().getSession().reset();
            this.getSharedPreferences("date", MODE_PRIVATE).edit().clear().apply();
            AppConfig.setConnected(false);
            OGApplication.getInstance().getSession().setActive(false);
            Intent i = new Intent();
            // No earlier screen stays in the back stack.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            i.setClass(this, OGFamilyAppActivity.class);
            // finish() comes before startActivity, so the old home instance does not return under
            // the new one.
            this.finish();
            this.startActivity(i);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Leaves public-access mode and goes to the sign-in screen that matches the stored user name.
     */
    private void signOut() {
        try {
            AccessControl.setPublicAccess(false);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            // Read before the session is reset; a phone-number name goes to phone verification,
            // and any other name, or null, goes to the password login.
            String uname = prefs.getString("uname", null);
            OGApplication.getInstance().getSession().reset();
            EventManager.getInstance().clear();
            Intent i = new Intent();
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if(StringUtils.isPhoneNumber(uname)) {
                i.setClass(this, OGPhoneVerifyActivity.class);
            } else {
                i.setClass(this, OGLoginActivity.class);
                i.putExtra("AutoSignIn", false);
                // The "signout" mark and AutoSignIn=false keep the login screen from signing in
                // again by itself.
                prefs.edit().putBoolean("signout", true).apply();
            }

            this.startActivity(i);
            this.finish();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns the tiles in display order; each tile id matches a case in onTileClick. Example: a
     * signed-in, non-lite phone with the demo flag on gets 12 tiles, and public access gets 9.
     */
    private ArrayList<Tile> buildTiles() {
        // The 3 is only the starting capacity; the list grows as needed.
        ArrayList tiles = new ArrayList(3);
        int videoBg;
        int videogramBg;
        int automationBg;
        int temperatureBg;
        int dispenserBg;
        int activityTrackerBg;
        int instaVideoBg;
        int meetingBg;
        int locatorBg;
        int usersBg;
        int demoBg;
        int sceneBg;
        // Tablets use one shared background for every tile; phones use a separate drawable per
        // tile.
        if(FeatureFlags.FeatureChecker.isTablet()) {
            videoBg = R.drawable.general_title_bg;
            videogramBg = R.drawable.general_title_bg;
            automationBg = R.drawable.general_title_bg;
            temperatureBg = R.drawable.general_title_bg;
            dispenserBg = R.drawable.general_title_bg;
            activityTrackerBg = R.drawable.general_title_bg;
            instaVideoBg = R.drawable.general_title_bg;
            meetingBg = R.drawable.general_title_bg;
            locatorBg = R.drawable.general_title_bg;
            usersBg = R.drawable.general_title_bg;
            demoBg = R.drawable.general_title_bg;
            sceneBg = R.drawable.general_title_bg;
        } else {
            videoBg = R.drawable.video_tile_bg;
            videogramBg = R.drawable.videogram_tile_bg;
            automationBg = R.drawable.automation_tile_bg;
            temperatureBg = R.drawable.temperature_tile_bg;
            dispenserBg = R.drawable.dispenser_tile_bg;
            activityTrackerBg = R.drawable.activity_tracker_tile_bg;
            instaVideoBg = R.drawable.insta_video_tile_bg;
            meetingBg = R.drawable.meeting_tile_bg;

            /* Use mini tile for locator.*/
            locatorBg = R.drawable.mini_locator_tile_bg;
            usersBg = R.drawable.users_title_bg;
            demoBg = R.drawable.free_tour_title_bg;
            sceneBg = R.drawable.scene_title_bg;
        }

        tiles.add(new Tile(0, R.string.video, R.drawable.icon_s3_white, videoBg));
        tiles.add(new Tile(1, R.string.video_gram, R.drawable.icon_events, videogramBg));
        tiles.add(new Tile(2, R.string.automation, R.drawable.icon_automation, automationBg));
        tiles.add(new Tile(3, R.string.energy, R.drawable.icon_temperature, temperatureBg));
        tiles.add(new Tile(4, R.string.health, R.drawable.icon_dispenser, dispenserBg));
        tiles.add(new Tile(13, R.string.scene, R.drawable.main_tile_scene, sceneBg));
        tiles.add(new Tile(6, R.string.gps, R.drawable.icon_locator, locatorBg));
        tiles.add(new Tile(7, R.string.users, R.drawable.icon_users, usersBg));
        // Instant video and meeting need both a full app variant and a signed-in user.
        if(!AppVariant.getInstance().isLite() && !AccessControl.isPublicAccess()) {
            tiles.add(new Tile(8, R.string.insta_video, R.drawable.icon_instavideo, instaVideoBg));
            tiles.add(new Tile(9, R.string.meeting, R.drawable.icon_meeting, meetingBg));
        }

        // The demo tile leads to the free-tour switch in onTileClick, so it is offered only to
        // signed-in users.
        if(!AccessControl.isPublicAccess() && FeatureFlags.FeatureChecker.isEnabled(FeatureKey.HOME_PAGE_DEMO_TILE)) {
            tiles.add(new Tile(12, R.string.demo, R.drawable.icon_free_tour, demoBg));
        }

        // Activity tracker is added last, after the optional tiles, so it always ends the grid.
        tiles.add(new Tile(5, R.string.activity, R.drawable.icon_activity_tracker, activityTrackerBg));
        return tiles;
    }


    /**
     * Reads the display metrics only once per instance and caches height and width together.
     */
    private int getScreenHeight() {
        if(this.screenHeight == -1) {
            DisplayMetrics dmetrics = new DisplayMetrics();
            ((WindowManager)this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dmetrics);
            this.screenHeight = dmetrics.heightPixels;
            this.screenWidth = dmetrics.widthPixels;
        }

        return this.screenHeight;
    }

    private int getScreenWidth() {
        if(this.screenWidth == -1) {
            DisplayMetrics dmetrics = new DisplayMetrics();
            ((WindowManager)this.getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dmetrics);
            this.screenHeight = dmetrics.heightPixels;
            this.screenWidth = dmetrics.widthPixels;
        }

        return this.screenWidth;
    }

    /**
     * When there are no OPUs or the pager page is out of range, the exception is swallowed and
     * the about screen gets a null OPU_UID.
     */
    private void openAbout() {
        Intent i = new Intent(this, OGAboutActivity.class);
        String opuUid = null;

        try {
            opuUid = ((CameraInfo) DeviceManager.getInstance().getOpuList().get(this.viewPager.getCurrentItem())).getUid();
        } catch (Exception ex) {
        }

        i.putExtra("OPU_UID", opuUid);
        this.startActivity(i);
    }

    /**
     * Tiles are refreshed on every call; the pager is either given a new OPU list or only redrawn,
     * depending on onlyOpuList.
     */
    private void refreshPager(boolean onlyOpuList) {
        if(!this.resumed) {
            return;
        }

        if(this.tileAdapter != null) {
            this.refreshTiles();
        }

        if(this.pagerAdapter == null) {
            return;
        }

        if(onlyOpuList) {
            ArrayList cameraInfos = DeviceManager.getInstance().getOpuList();
            // An empty or missing list is replaced by one CameraInfo with uid "-1", so the pager
            // still shows one page.
            if (cameraInfos == null || cameraInfos.size() == 0) {
                cameraInfos = new ArrayList();
                CameraInfo camera = new CameraInfo();
                camera.setUid("-1");
                cameraInfos.add(camera);
            }

            this.pagerAdapter.setOpuList(cameraInfos);
            // Keeps the saved index inside the new list; example: index 3 with two OPUs becomes 0.
            if (AppConfig.currentOpuIndex >= cameraInfos.size()) {
                AppConfig.currentOpuIndex = 0;
            }

            this.viewPager.setCurrentItem(AppConfig.currentOpuIndex);
            // The page indicator is hidden but keeps its space when there is one page or fewer.
            if (cameraInfos.size() <= 1) {
                this.pageIndicator.setVisibility(View.INVISIBLE);
            } else {
                this.pageIndicator.setVisibility(View.VISIBLE);
            }
        } else {
            // With false the list is kept, and the adapter only redraws its pages, for example
            // after an arm or connection status change.
            this.pagerAdapter.notifyDataSetChanged();
        }

    }

    /**
     * The header container ids are looked up by name at run time. home_header is inflated with
     * opuHeader as parent only for its layout parameters, and then added to fill the container;
     * setupPager finds the pager inside headerContent.
     */
    private void findHeaderViews() {
        Resources res = this.getResources();
        String pkgName = this.getPackageName();
        this.opuHeader = this.findViewById(res.getIdentifier("opu_header", "id", pkgName));
        this.opuHeaderCover = this.findViewById(res.getIdentifier("opu_header_cover", "id", pkgName));
        LayoutInflater inflater = (LayoutInflater)this.getSystemService(LAYOUT_INFLATER_SERVICE);
        this.headerContent = inflater.inflate(R.layout.home_header, this.opuHeader, false);
        this.opuHeader.addView(this.headerContent, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * update() may be called off the main thread, so UI refreshes are sent to the handler created
     * in onCreate; nothing is sent while the screen is paused.
     */
    private void sendRefreshMessage(boolean onlyOpuList) {
        if(!this.resumed) {
            return;
        }

        Message msg = new Message();
        msg.what = 1;
        // The boolean is boxed into obj and unboxed again in FamilyHandler case 1.
        msg.obj = onlyOpuList;
        handler.sendMessage(msg);
    }

    /**
     * True only when the intent brought an existing task to the front in a new task and was not
     * relaunched from recents, which is when skipEntryActivityIfNecessary finishes this instance.
     */
    private boolean isBroughtToFront() {
        boolean bgToFg = false;
        Intent intent = this.getIntent();
        if(intent != null) {
            int flags = intent.getFlags();
            // Called only for its logging; the returned string is not used.
            this.describeFlags(flags);
            if((Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT & flags) != 0 && (Intent.FLAG_ACTIVITY_NEW_TASK & flags) != 0 &&
                    (flags & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
                bgToFg = true;
            }
        }

        Log.e(TAG, "FamilyApp::isBroughtToFront() bgToFg=" + bgToFg);
        return bgToFg;
    }

    /**
     * Returns true when the intent carries an IDENTIFIER extra, even if the identifier is not one
     * of the known ones. The known identifiers are turned into session.eventNotice codes that
     * handleIntentExtras reads later.
     */
    private boolean handleNotificationIntent() {
        boolean result = false;

        try {
            NotificationManager notificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
            // All notifications and the unread count are cleared on every launch, not only on
            // launches from a notification.
            notificationManager.cancelAll();
            EventManager.getInstance().resetUnread();
            // Reset first, so an unknown identifier leaves the code at 0.
            OGApplication.getInstance().getSession().eventNotice = 0;
            Intent intent = this.getIntent();
            if (intent != null) {
                Bundle extras = intent.getExtras();
                result = false;
                if (extras != null) {
                    String identifier = extras.getString("IDENTIFIER");
                    if(identifier != null) {
                        result = true;
                        Log.i(TAG, "got intent with GCM info");
                        // Removed so that reusing the same intent does not map the notification
                        // again.
                        intent.removeExtra("IDENTIFIER");
                        // EVENT_NOTICE becomes code 1 and stores the event id and OPU uid in the
                        // session only when they are non-empty.
                        if (identifier.equalsIgnoreCase("EVENT_NOTICE")) {
                            OGApplication.getInstance().getSession().eventNotice = 1;
                            String eid = extras.getString("EVENT_ID");
                            String euid = extras.getString("OPU_UID");
                            Log.i(TAG, "------- GCM_EVENT " + eid + " : " + euid);
                            if (eid != null && eid.length() > 0) {
                                OGApplication.getInstance().getSession().noticeId = eid;
                            }

                            if (euid != null && euid.length() > 0) {
                                OGApplication.getInstance().getSession().noticeExtra = euid;
                            }
                        } else if (identifier.equalsIgnoreCase("HOTLINE_LIST")) {
                            OGApplication.getInstance().getSession().eventNotice = 2;
                        } else if (identifier.equalsIgnoreCase("IPD_UPGRADE_NOTICE")) {
                            OGApplication.getInstance().getSession().eventNotice = 3;
                        } else if (!identifier.equalsIgnoreCase("SET_ARM_ON_ACK") && !identifier.equalsIgnoreCase("SET_ARM_ON_ACK_BY")) {
                            if (!identifier.equalsIgnoreCase("ARM_ON") && !identifier.equalsIgnoreCase("ARM_ON_BY")) {
                                if (!identifier.equalsIgnoreCase("ARM_OFF") && !identifier.equalsIgnoreCase("ARM_OFF_BY")) {
                                    if (!identifier.equalsIgnoreCase("ARMSTAY_ON") && !identifier.equalsIgnoreCase("ARMSTAY_ON_BY")) {
                                        if (!identifier.equalsIgnoreCase("SET_ARMSTAY_ON_ACK") && !identifier.equalsIgnoreCase("SET_ARMSTAY_ON_ACK_BY")) {
                                            if (identifier.equalsIgnoreCase("OPU_OFFLINE_REMINDER")) {
                                                OGApplication.getInstance().getSession().eventNotice = 7;
                                            } else if (identifier.equalsIgnoreCase("OPU_ONLINE_REMINDER")) {
                                                OGApplication.getInstance().getSession().eventNotice = 23;
                                            } else if (identifier.equalsIgnoreCase("CDA_NOTICE")) {
                                                OGApplication.getInstance().getSession().eventNotice = 8;
                                            } else if (identifier.equalsIgnoreCase("BREAK_NOTICE")) {
                                                OGApplication.getInstance().getSession().eventNotice = 18;
                                            } else if (identifier.equalsIgnoreCase("ADD_DEVICE_OK")) {
                                                OGApplication.getInstance().getSession().eventNotice = 19;
                                            } else if (identifier.equalsIgnoreCase("ADD_DEVICE_FAIL")) {
                                                OGApplication.getInstance().getSession().eventNotice = 20;
                                            } else if (identifier.equalsIgnoreCase("RPLC_OPU_OK")) {
                                                OGApplication.getInstance().getSession().eventNotice = 21;
                                            } else if (identifier.equalsIgnoreCase("RPLC_OPU_FAIL")) {
                                                OGApplication.getInstance().getSession().eventNotice = 22;
                                            } else if (identifier.equalsIgnoreCase("SHARE_NOTICE")) {
                                                // A share notice stores the OPU uid as noticeId and
                                                // the user uid as noticeExtra; the meeting notice
                                                // below uses the same two fields for its id and
                                                // subject.
                                                String uid = extras.getString("OPU_UID");
                                                String userUid = extras.getString("USER_UID");
                                                OGApplication.getInstance().getSession().eventNotice = 26;
                                                OGApplication.getInstance().getSession().noticeId = uid;
                                                OGApplication.getInstance().getSession().noticeExtra = userUid;
                                            } else if (identifier.equalsIgnoreCase("CONF_NOTICE")) {
                                                String confId = extras.getString("CONF_ID");
                                                String subject = extras.getString("SUBJECT");
                                                OGApplication.getInstance().getSession().eventNotice = 27;
                                                OGApplication.getInstance().getSession().noticeId = confId;
                                                OGApplication.getInstance().getSession().noticeExtra = subject;
                                            } else if (identifier.equalsIgnoreCase("IPC_OFFLINE")) {
                                                OGApplication.getInstance().getSession().eventNotice = 28;
                                            } else if (identifier.equalsIgnoreCase("IPC_ONLINE")) {
                                                OGApplication.getInstance().getSession().eventNotice = 29;
                                            } else if (identifier.equalsIgnoreCase("FLASH_DETACH")) {
                                                OGApplication.getInstance().getSession().eventNotice = 30;
                                            } else if (identifier.equalsIgnoreCase("SD_DETACH")) {
                                                OGApplication.getInstance().getSession().eventNotice = 31;
                                            } else if(identifier.equalsIgnoreCase("SET_ARM_ON_FAIL")) {
                                                OGApplication.getInstance().getSession().eventNotice = 32;
                                            }
                                        } else {
                                            OGApplication.getInstance().getSession().eventNotice = 25;
                                        }
                                    } else {
                                        OGApplication.getInstance().getSession().eventNotice = 24;
                                    }
                                } else {
                                    OGApplication.getInstance().getSession().eventNotice = 6;
                                }
                            } else {
                                OGApplication.getInstance().getSession().eventNotice = 5;
                            }
                        } else {
                            OGApplication.getInstance().getSession().eventNotice = 4;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return result;
    }

    /**
     * Returns the camera only when all OPUs together have exactly one camera, otherwise null.
     */
    private CameraInfo2 getSingleCamera() {
        ArrayList cameraInfos = this.getCamerasForUid(null);
        return cameraInfos.size() == 1 ? (CameraInfo2) cameraInfos.get(0) : null;
    }

    private void openActivityTracker() {
        Intent i = new Intent(this, OGActivityTrackerActivity.class);
        this.startActivity(i);
    }

    private void openAnnouncement() {
        try {
            String url = AlertToneUtils.getAnnouncementUrl(this);
            Intent i = new Intent();
            i.setClass(this, OGWebViewActivity.class);
            i.putExtra("url", url);
            i.putExtra("title", this.getString(R.string.announcement));
            this.startActivity(i);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    private void openArm() {
        try {
            // Each open method that sets currentMode uses its own value: 0 for multi-video, 1 for
            // storage, 2 for automation and 3 for arm.
            OGApplication.getInstance().getSession().currentMode = 3;
            Intent i = new Intent(this, OGArmActivity.class);
            this.startActivity(i);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    private void openDeviceList() {
        Intent i = new Intent(this, OGDeviceListActivity.class);
        this.startActivity(i);
    }

    private void openDeviceUpdate() {
        Intent i = new Intent(this, OGDeviceUpdateActivity.class);
        this.startActivity(i);
    }

    /**
     * Dropbox is for the owner of the OPU on the current pager page, and only when that OPU has a
     * backup plan; otherwise an alert or a plan message is shown.
     */
    private void openDropbox() {
        if(AccessControl.isActionBlocked(this)) {
            return;
        }

        try {
            ArrayList opuList = DeviceManager.getInstance().getOpuList();
            if(opuList.size() > 0) {
                // The pager page index is used as an index into the OPU list, so the two lists
                // must stay in the same order.
                CameraInfo cameraInfo = (CameraInfo)opuList.get(this.viewPager.getCurrentItem());
                if(!OGApplication.getInstance().getSession().isOwner(cameraInfo.getOwnerUid())) {
                    DialogUtils.showAlert(this, R.string.notice, R.string.only_owner_can_access_dropbox);
                    return;
                }

                if(PermissionUtils.PlanChecker.hasBackupPlan(cameraInfo)) {
                    if(AccessControl.isActionBlocked(this)) {
                        return;
                    }

                    Intent i = new Intent(this, OGDropboxActivity.class);
                    i.putExtra("OPU_UID", cameraInfo.getUid());
                    this.startActivity(i);
                    return;
                }

                DialogUtils.showFormattedMessage(this, R.string.in_plan_to_backup, cameraInfo.getUid());
                return;
            }

            // An empty OPU list also shows the owner-only alert.
            DialogUtils.showAlert(this, R.string.notice, R.string.only_owner_can_access_dropbox);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * With a null uid, returns all cameras of all OPUs; with a uid, returns the cameras of the
     * first OPU with that exact uid. Returns an empty list when there are no OPUs or no match.
     */
    private ArrayList<CameraInfo2> getCamerasForUid(String opuUid) {
        ArrayList result = new ArrayList();
        ArrayList opuCameraInfos = DeviceManager.getInstance().getOpuList();
        if(opuCameraInfos != null) {
            Iterator opuIterator = opuCameraInfos.iterator();

            while(true) {
                ArrayList cameras;
                CameraInfo opuCameraInfo;
                // Skips any OPU whose camera list is null before the uid test.
                do {
                    if(!opuIterator.hasNext()) {
                        return result;
                    }

                    opuCameraInfo = (CameraInfo)opuIterator.next();
                    cameras = opuCameraInfo.getCameras();
                } while(cameras == null);

                if(opuUid == null) {
                    result.addAll(cameras);
                } else if(opuUid.equals(opuCameraInfo.getUid())) {
                    result.addAll(cameras);
                    // Stops after the first matching OPU; a later OPU with the same uid is not
                    // added.
                    break;
                }
            }
        }

        return result;
    }

    private void openEcho() {
        if(AccessControl.isActionBlocked(this)) {
            return;
        }

        Intent i = new Intent(this, EchoActivity.class);
        this.startActivity(i);
    }

    private void openEmergency() {
        Intent i = new Intent(this, OGEmergencyActivity.class);
        this.startActivity(i);
    }

    private void openHistoryLog() {
        Intent i = new Intent(this, OGHistoryLogActivity.class);
        this.startActivity(i);
    }

    private void openTemperature() {
        Intent i = new Intent(this, OGTemperatureActivity.class);
        this.startActivity(i);
    }

    private void openInnovateCda() {
        Intent i = new Intent(this, InnovateCdaActivity.class);
        this.startActivity(i);
    }

    private void openGoogleAssistant() {
        if(AccessControl.isActionBlocked(this)) {
            return;
        }

        Intent i = new Intent(this, GoogleAssistantActivity.class);
        this.startActivity(i);
    }

    private void openInstaVideo() {
        Intent i = new Intent(this, OGInstaVideoActivity.class);
        this.startActivity(i);
    }

    private void openLocator() {
        Intent i = new Intent(this, OGLRGLocatorActivity.class);
        this.startActivity(i);
    }

    private void openMeeting() {
        Intent i = new Intent(this, OGMeetingActivity.class);
        this.startActivity(i);
    }

    private void openFlipMultiVideo() {
        OGApplication.getInstance().getSession().currentMode = 0;
        Intent i = new Intent(this, OGFlipMultiVideoActivity.class);
        this.startActivity(i);
    }

    /**
     * Sensor sync needs a connection: offline it is deferred through pendingRefresh to the next
     * IPDLIST update or connected resume; the health screen opens either way.
     */
    private void openHealth() {
        if(!AppConfig.isConnected()) {
            pendingRefresh = true;
        } else {
            this.syncPendingSensors();
        }

        Intent i = new Intent(this, OGHealthActivity.class);
        this.startActivity(i);
    }

    /**
     * The profile cache is cleared before opening, and the result comes back to onActivityResult
     * with request code 1000.
     */
    private void openMyProfile() {
        ProfileManager.getInstance().clear();
        Intent intent = new Intent(this, OGMyProfileActivity.class);
        this.startActivityForResult(intent, 1000);
    }

    private void openNetworkLog() {
        Intent i = new Intent(this, OGNetworkLogActivity.class);
        this.startActivity(i);
    }

    private void openNewReleaseIntro() {
        Intent i = new Intent(this, OGNewReleaseIntro.class);
        this.startActivity(i);
    }

    private void openNotifications() {
        Intent i = new Intent(this, OGNotificationActivity.class);
        this.startActivity(i);
    }

    private void openRuleList() {
        Intent i = new Intent(this, RuleListActivity.class);
        this.startActivity(i);
    }

    private void openAutomation() {
        OGApplication.getInstance().getSession().currentMode = 2;
        Intent i = new Intent(this, OGAutomationActivity.class);
        this.startActivity(i);
    }

    private void openStorageTab() {
        OGApplication.getInstance().getSession().currentMode = 1;
        Intent i = new Intent(this, StorageTabActivity.class);
        this.startActivity(i);
    }

    private void showInfoDialog() {
        if(AccessControl.isActionBlocked(this)) {
            return;
        }

        // Blocked actions return early; otherwise the dialog gets the current OPU list.
        OpuListDialog.Companion.newInstance(DeviceManager.getInstance().getOpuList()).show(this.getSupportFragmentManager(), "dialog");
    }

    /**
     * One camera in total goes straight to its video; zero or several open the multi-video view.
     */
    private void openVideoOrFlipView() {
        CameraInfo2 singleCamera = this.getSingleCamera();
        if(singleCamera != null) {
            this.openCameraVideo(singleCamera);
        } else {
            this.openFlipMultiVideo();
        }

    }

    private void openUsers() {
        Intent i = new Intent(this, OGUsersActivity.class);
        this.startActivity(i);
    }

    private void openVoiceControl() {
        Intent i = new Intent(this, OGVoiceControlActivity.class);
        this.startActivity(i);
    }

    private void showCurrentOpuUid() {
        try {
            DialogUtils.showOpuDialog(this, ((CameraInfo) DeviceManager.getInstance().getOpuList().get(this.viewPager.getCurrentItem())).getUid());
        } catch (Exception ex) {
            // Any failure to read the current OPU, such as an empty list, shows "0" instead.
            DialogUtils.showOpuDialog(this, "0");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result of RESULT_OK from the profile screen sends the user back to the login
        // screen with automatic sign-in off.
        if(requestCode == 1000 && resultCode == RESULT_OK) {
            // CLEAR_TOP removes the screens above the login activity if it is already in the task.
            Intent i = new Intent(this, OGLoginActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.putExtra("AutoSignIn", false);
            this.startActivity(i);
            this.finish();
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order matters: views must exist before findHeaderViews and the tile adapter use
        // them, and the handler must exist before the welcome tour is posted.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.opfamily);
        this.initSidebar();

        if(handler == null) {
            handler = new FamilyHandler(this);
        } else {
            handler.setActivity(this);
        }

        this.gridView = this.findViewById(R.id.grid_view);
        this.familyHeader = this.findViewById(R.id.opfamilyHeader);
        this.findHeaderViews();
        // resumed is still false here, so this call returns at once; the real refresh happens in
        // onPostResume.
        this.refreshAccessButton();
        this.tileAdapter = new TileAdapter(this, R.id.grid_item_layout);
        this.tileAdapter.addAll(this.buildTiles());
        this.tileAdapter.setOnTileClickListener(this);
        this.gridView.setAdapter(this.tileAdapter);
        this.publicAccessButton = this.findViewById(R.id.public_access_button);
        OGApplication.setSampleText(this.findViewById(R.id.sampleText));
        this.headerView = this.findViewById(R.id.header_view);
        this.footerView = this.findViewById(R.id.footer_view);
        // The whole toggle area, not only the button, opens and closes the sidebar.
        this.findViewById(R.id.sidebar_toggle_layout).setOnClickListener((view) -> {
            toggleSidebar();
        });
        // The header and footer fades are only used on phones; on tablets onResume hides both
        // views.
        if(isPhoneLayout()) {
            this.gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    int gridHeight = OGFamilyAppActivity.this.gridView.getHeight();
                    int tileHeight = OGFamilyAppActivity.this.tileAdapter.getTileHeight();
                    int spaceHeight = OGFamilyAppActivity.this.tileAdapter.getSpaceHeight();
                    View topChild = OGFamilyAppActivity.this.gridView.getChildAt(firstVisibleItem);
                    View bottomChild = OGFamilyAppActivity.this.gridView.getChildAt(visibleItemCount - 1);
                    if(!FeatureFlags.FeatureChecker.isTablet()) {
                        // The header fade is hidden only when the first tile is at the very top of
                        // the grid, with its top edge at or below the spacing.
                        if(firstVisibleItem == 0 && topChild != null && (int)topChild.getY() >= spaceHeight) {
                            OGFamilyAppActivity.this.headerView.setVisibility(View.INVISIBLE);
                        } else {
                            OGFamilyAppActivity.this.headerView.setVisibility(View.VISIBLE);
                        }

                        // The footer fade is hidden when the last tile is visible and its bottom,
                        // plus spacing, fits inside the grid. Example: grid 1044, tile 300,
                        // spacing 24, last tile at y 700 gives 1024 <= 1044, so it is hidden.
                        if(firstVisibleItem + visibleItemCount == totalItemCount && visibleItemCount <= 6 &&
                                bottomChild != null && (int)bottomChild.getY() + tileHeight + spaceHeight <= gridHeight) {
                            OGFamilyAppActivity.this.footerView.setVisibility(View.INVISIBLE);
                        } else {
                            OGFamilyAppActivity.this.footerView.setVisibility(View.VISIBLE);
                        }

                    }
                }

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }
            });
        }

        // A stored push registration is reused; registration is requested only when none is stored
        // and push is enabled.
        String regId = PushRegistrar.getInstance().getRegistrationId(this.getApplicationContext());
        if(!regId.isEmpty()) {
            Log.i(TAG, "Got saved registration id");
        } else if(FeatureFlags.FeatureChecker.isPushEnabled()) {
            PushRegistrar.getInstance().register(this);
        }

        if(AccessControl.isPublicAccess()) {
            // Posted to the handler so the dialog shows after onCreate returns, not while the
            // window is still being set up.
            handler.post(this::showWelcomeTour);
        }

        this.skipEntryActivityIfNecessary();
        com.ralvovo.dragon.device.check.DeviceChecker.instance.check(this);
    }

    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        // Runs on every view the layout inflater creates for this activity; the guard inside
        // layoutHeaderSizes decides when it actually resizes.
        this.layoutHeaderSizes();
        return super.onCreateView(parent, name, context, attrs);
    }

    @Override
    protected void onDestroy() {
        MediaHelper.releaseAll();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Observers are removed before resumed is cleared, so no new refresh is queued for a
        // paused screen.
        EventManager.getInstance().deleteObserver(this);
        DeviceManager.getInstance().deleteObserver(this);
        this.resumed = false;
        // Saves the visible OPU page so that setupPager restores it on the next resume.
        AppConfig.currentOpuIndex = this.viewPager.getCurrentItem();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        this.refreshOnResume();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set before the observers are added, so refreshes they trigger are not dropped.
        this.resumed = true;
        EventManager.getInstance().addObserver(this);
        DeviceManager.getInstance().addObserver(this);
        // Offline, the intent and announcement work waits for the IPDLIST update in update();
        // online, any sensor sync deferred earlier runs now.
        if (!AppConfig.isConnected()) {
            pendingRefresh = true;
        } else {
            if (pendingRefresh) this.syncPendingSensors();
            pendingRefresh = false;
            this.startAnnouncementCheck();
            this.handleIntentExtras();
        }

        this.headerView.setVisibility(this.isPhoneLayout() ? View.VISIBLE : View.GONE);
        this.footerView.setVisibility(this.isPhoneLayout() ? View.VISIBLE : View.GONE);
        // setupPager runs on every resume, after intent handling may have changed
        // AppConfig.currentOpuIndex.
        this.setupPager();
    }

    /**
     * Called by EventManager and DeviceManager; every message is cast to ActivationMessage, and
     * any exception, including a failed cast, is only printed.
     */
    @Override
    public void update(Observable observable, Object data) {
        try {
            ActivationMessage message = (ActivationMessage)data;
            String name = message.getType();
            switch(name) {
                // The device list arrived: the pager and tiles are rebuilt, and work deferred by
                // an offline resume or by openHealth runs here once.
                case "IPDLIST":
                    this.sendRefreshMessage(true);
                    if(pendingRefresh) {
                        pendingRefresh = false;
                        this.syncPendingSensors();
                        if(DeviceManager.getInstance().getOpuList() != null) {
                            DeviceCommands.getInstance().requestOpuStatus("0", "0");
                        }

                        this.startAnnouncementCheck();
                        this.handleIntentExtras();
                    }

                    // A pending successful login is checked again one second later by
                    // FamilyHandler case 0.
                    if(OGApplication.getInstance().getSession().loginResult == 1) {
                        handler.sendEmptyMessageDelayed(0, 1000L);
                    }
                    break;
                case "CONNECT_STATUS":
                    // Only connection status type "1" redraws the pager pages.
                    if(message.getValue("TYPE").equals("1")) {
                        this.sendRefreshMessage(false);
                    }
                    break;
                case "ARM_ON":
                case "ARM_OFF":
                case "SET_ARM_ON_ACK":
                case "SET_ARM_OFF_ACK":
                    this.sendRefreshMessage(false);
                    break;
                case "PUSH_NOTICE":
                    MessageBody pushNotice = message.getBody();
                    String notice = pushNotice.getValue("VALUENAME");
                    // Other push notices are ignored; these three change the plan status of the
                    // named OPU.
                    if(!notice.equals("SUBSCRIBE_MULTI_LOC") && !notice.equals("ENABLE_SERVICE") && !notice.equals("SERVICE_CHANGED")) {
                        return;
                    }

                    String uid = pushNotice.getValue("OPU_UID");
                    if(uid != null && !uid.isEmpty()) {
                        final ArrayList list = DeviceManager.getInstance().getOpuList();
                        int index = 0;

                        // The loop does not stop at a match, so every OPU with this uid is updated
                        // and the last one sets the current index.
                        while(index < list.size()) {
                            CameraInfo cameraInfo = (CameraInfo)list.get(index);
                            if(cameraInfo.getUid().equals(uid)) {
                                byte action = -1;
                                AppConfig.currentOpuIndex = index;
                                // The notice is matched on its string hash and then checked again
                                // with equals, which gives action 0, 1 or 2; action -1 is only
                                // logged.
                                switch(notice.hashCode()) {
                                    case -1918705703:
                                        if(notice.equals("ENABLE_SERVICE")) {
                                            action = 2;
                                        }
                                        break;
                                    case -461047259:
                                        if(notice.equals("SUBSCRIBE_MULTI_LOC")) {
                                            action = 0;
                                        }
                                        break;
                                    case 1020822250:
                                        if(notice.equals("SERVICE_CHANGED")) {
                                            action = 1;
                                        }
                                }

                                // Subscribe and service-change notices set plan status "2";
                                // enable-service sets "1".
                                switch(action) {
                                    case 0:
                                    case 1:
                                        cameraInfo.setPlanStatus("2");
                                        break;
                                    case 2:
                                        cameraInfo.setPlanStatus("1");
                                        break;
                                    default:
                                        Log.e(TAG, "error for set OPU plan status.");
                                }

                                // The pager is updated on the UI thread because this observer may
                                // be called from another thread.
                                this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        OGFamilyAppActivity.this.pagerAdapter.setOpuList(list);
                                        OGFamilyAppActivity.this.viewPager.setCurrentItem(AppConfig.currentOpuIndex);
                                    }
                                });
                            }

                            ++index;
                        }
                    }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    private void openCameraVideo(CameraInfo2 camera) {
        // Request code 1 has no branch in onActivityResult, so the result is ignored.
        this.startActivityForResult(cameraVideoIntent(this, camera), 1);
    }

    /** The video screen at this camera, with the extras home gives it. */
    public static Intent cameraVideoIntent(Context context, CameraInfo2 camera) {
        Intent i = new Intent(context, OGVideoActivity.class);
        i.putExtra("agentUid", camera.getAgentUid());
        // The display name joins the OPU name and the camera name with a colon, for example
        // "Home:Door".
        i.putExtra("dispname", camera.getOpuName() + ":" + camera.getName());
        i.putExtra("function", camera.getFeatures());
        i.putExtra("EXTRA_START_FROM_HOME", true);
        return i;
    }

    /**
     * Builds a readable list of the intent flags set in flags, logging each one it finds; HashMap
     * iteration order is not fixed, so the order of names can differ between runs.
     */
    private String describeFlags(int flags) {
        HashMap map = new HashMap();
        map.put("FLAG_ACTIVITY_BROUGHT_TO_FRONT", Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        map.put("FLAG_ACTIVITY_CLEAR_TASK", Intent.FLAG_ACTIVITY_CLEAR_TASK);
        map.put("FLAG_ACTIVITY_CLEAR_TOP", Intent.FLAG_ACTIVITY_CLEAR_TOP);
        map.put("FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET", Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        map.put("FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS", Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        map.put("FLAG_ACTIVITY_FORWARD_RESULT", Intent.FLAG_ACTIVITY_FORWARD_RESULT);
        map.put("FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY", Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY);
        map.put("FLAG_ACTIVITY_MULTIPLE_TASK", Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        map.put("FLAG_ACTIVITY_NEW_TASK", Intent.FLAG_ACTIVITY_NEW_TASK);
        map.put("FLAG_ACTIVITY_NO_ANIMATION", Intent.FLAG_ACTIVITY_NO_ANIMATION);
        map.put("FLAG_ACTIVITY_NO_HISTORY", Intent.FLAG_ACTIVITY_NO_HISTORY);
        map.put("FLAG_ACTIVITY_NO_USER_ACTION", Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        map.put("FLAG_ACTIVITY_PREVIOUS_IS_TOP", Intent.FLAG_ACTIVITY_PREVIOUS_IS_TOP);
        map.put("FLAG_ACTIVITY_REORDER_TO_FRONT", Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        map.put("FLAG_ACTIVITY_RESET_TASK_IF_NEEDED", Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        map.put("FLAG_ACTIVITY_SINGLE_TOP", Intent.FLAG_ACTIVITY_SINGLE_TOP);
        map.put("FLAG_ACTIVITY_TASK_ON_HOME", Intent.FLAG_ACTIVITY_TASK_ON_HOME);
        map.put("FLAG_DEBUG_LOG_RESOLUTION", Intent.FLAG_DEBUG_LOG_RESOLUTION);
        map.put("FLAG_EXCLUDE_STOPPED_PACKAGES", Intent.FLAG_EXCLUDE_STOPPED_PACKAGES);
        map.put("FLAG_FROM_BACKGROUND", Intent.FLAG_FROM_BACKGROUND);
        map.put("FLAG_GRANT_READ_URI_PERMISSION", Intent.FLAG_GRANT_READ_URI_PERMISSION);
        map.put("FLAG_GRANT_WRITE_URI_PERMISSION", Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        map.put("FLAG_INCLUDE_STOPPED_PACKAGES", Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        map.put("FLAG_RECEIVER_FOREGROUND", Intent.FLAG_RECEIVER_FOREGROUND);
        map.put("FLAG_RECEIVER_REGISTERED_ONLY", Intent.FLAG_RECEIVER_REGISTERED_ONLY);
        map.put("FLAG_RECEIVER_REPLACE_PENDING", Intent.FLAG_RECEIVER_REPLACE_PENDING);
        StringBuilder sb = new StringBuilder();
        Set keys = map.keySet();
        Iterator keyIterator = keys.iterator();

        while(keyIterator.hasNext()) {
            String key = (String)keyIterator.next();
            int val = ((Integer)map.get(key)).intValue();
            // A flag counts as present only when all of its bits are set in flags.
            if((flags & val) == val) {
                Log.e(TAG, "DO have flag:" + key);
                sb.append(key);
                // The separator depends on whether more keys remain to be checked, not on whether
                // another flag matched.
                if(keyIterator.hasNext()) {
                    sb.append(", ");
                }
            }
        }

        return sb.toString();
    }

    @Override
    public void onTileClick(int position, Tile tile) {
        // Tile ids come from buildTiles; ids not in the switch do nothing.
        switch (tile.id) {
            case 0:
                this.openVideoOrFlipView();
                break;
            case 1:
                this.openStorageTab();
                break;
            case 2:
                this.openAutomation();
                break;
            case 3:
                this.openTemperature();
                break;
            case 4:
                this.openHealth();
                break;
            case 5:
                this.openActivityTracker();
                break;
            case 6:
                this.openLocator();
                break;
            case 7:
                this.openUsers();
                break;
            case 8:
                this.openInstaVideo();
                break;
            case 9:
                this.openMeeting();
                break;
            case 10:
                this.openArm();
                break;
            case 11:
                this.openEmergency();
                break;
            case 12:
                // Switching to free-tour mode needs confirmation; confirming calls resetAndRestart
                // and cancel only closes the dialog.
                DialogUtils.createConfirmDialog(this, android.R.string.dialog_alert_title,
                        R.string.you_are_about_to_switch_to_free_tour_mode_, R.string.switch_,
                        android.R.string.cancel,
                        (dialog, which) -> OGFamilyAppActivity.this.resetAndRestart(),
                        (dialog, which) -> dialog.dismiss()).show();
                break;
            case 13:
                startActivity(new Intent(this, SceneActivity.class));
                break;
        }
    }

    @Override
    protected void onSidebarItemClick(int position, SidebarItem item) {
        // Sidebar item ids without a case, such as 3 and 11, do nothing.
        switch (item.id) {
            case 0:
                this.showCurrentOpuUid();
                break;
            case 1:
                this.openDeviceList();
                break;
            case 2:
                this.openUsers();
                break;
            case 4:
                this.openHistoryLog();
                break;
            case 5:
                this.openMyProfile();
                break;
            case 6:
                this.openNotifications();
                break;
            case 7:
                this.openAnnouncement();
                break;
            case 8:
                this.openAbout();
                break;
            case 9:
                this.openNetworkLog();
                break;
            case 10:
                this.openVoiceControl();
                break;
            case 12:
                this.openEcho();
                break;
            case 13:
                this.openDeviceUpdate();
                break;
            case 14:
                this.openDropbox();
                break;
            case 19:
                Intent i = new Intent(this, OGNetworkTestActivity.class);
                this.startActivity(i);
                break;
            case 15:
                this.openGoogleAssistant();
                break;
            case 16:
                this.openRuleList();
                break;
            case 17:
                this.openInnovateCda();
                break;
            case 18:
                this.showInfoDialog();
                break;
        }
    }

    /**
     * The value is written into the activity's own intent, so handleIntentExtras reads it from
     * getIntent() on the next resume instead of the session code.
     */
    private void setNoticeExtra(Intent intent, int val) {
        intent.putExtra("EVENT_NOTICE", val);
        this.setIntent(intent);
    }

    private void showAnnouncementDialog(Context context) {
        // The context must be a BaseActivity; the dialog is built on that activity's UI thread
        // because the announcement callback may run on another thread.
        BaseActivity activity = (BaseActivity) context;
        if(activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
                        String id = OGApplication.getInstance().getSession().announcementId;
                        int version = OGApplication.getInstance().getSession().announcementVersion;
                        String title = OGApplication.getInstance().getSession().announcementTitle;
                        String content = OGApplication.getInstance().getSession().announcementContent;
                        int count = OGApplication.getInstance().getSession().announcementCount;
                        // The stored key is id and version joined by "#"; example: announcement A7
                        // at version 2 is stored as "A7#2", so version 3 of the same announcement
                        // is shown again.
                        if (!prefs.getString("USER_ANNOUNCEMENT_ID", "").equals(id + "#" + version) && count > 0) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
                            builder.setTitle(title);
                            builder.setMessage(content);
                            // Only this button stores the key; cancel closes the dialog, and the
                            // announcement shows again next time.
                            builder.setPositiveButton(R.string.no_remind, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Editor editor = prefs.edit();
                                    editor.putString("USER_ANNOUNCEMENT_ID", id + "#" + version);
                                    editor.apply();
                                    if (dialog != null) {
                                        dialog.dismiss();
                                    }

                                }
                            });
                            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (dialog != null) {
                                        dialog.dismiss();
                                    }

                                }
                            });
                            // Not cancelable, so the user has to choose one of the two buttons.
                            builder.setCancelable(false);
                            builder.show();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                }
            });
        }
    }

}
