/*
 * Drives device activation from one screen. Depending on the ACTIVATION_TYPE extra, it scans Wi-Fi
 * for a device access point, opens a barcode scanner or a manual serial entry screen, or sends a
 * reactivation. Whatever identifier it gets is passed to the ActivationManager singleton. The
 * activity observes that manager: each ActivationMessage sets lastCode and the integer state, and
 * refreshView maps the state to one of the show* methods, which redraw the cloud image, spinner,
 * warning text and dialogs on the UI thread. The activating and scanning flags mark work in flight
 * and gate the back button, onStart and onStop. A 180-second CountDownTimer turns a silent wait
 * into a timeout, and a shared java.util.Timer runs rescans and delayed finishes, so onDestroy
 * cancels it.
 */
package com.ralvovo.dragon.cda;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.logging.AppLogger;
import com.ralvovo.dragon.OGApplication;
import com.ralvovo.dragon.BaseActivity;
import com.ralvovo.dragon.DialogUtils;
import com.ralvovo.dragon.R;
import com.ralvovo.model.PermissionManager;
import com.ralvovo.smartconfig.SmartConfigParams;
import com.ralvovo.utils.ErrorCodeMap;
import com.ralvovo.utils.NetworkUtils;
import com.ralvovo.utils.StringUtils;
import com.ralvovo.zxing.client.android.CaptureActivity;
import sdk.client.core.ActivationManager;
import sdk.client.core.AppConfig;
import sdk.client.core.ActivationMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements Observer so ActivationManager replies reach update. It is registered in onStart and
 * removed in onStop, so replies only arrive while the activity is started.
 */
public class OGActivateActivity extends BaseActivity implements Observer {
    /**
     * Values of the state field, read only by updateState and the show* methods. STATE_7311 and
     * STATE_6200 are named after the reply codes that set them in update.
     */
    private final int STATE_IDLE=0;
    private final int STATE_ACTIVATING=1;
    private final int STATE_ACTIVATE_SUCCESS=2;
    private final int STATE_CODE=3;
    private final int STATE_ERROR=4;
    private final int STATE_TIMEOUT=5;
    private final int STATE_7422_DIALOG=6;
    private final int STATE_7311=7;
    private final int STATE_6200=8;
    private final int STATE_INTERRUPTED=9;
    private final int STATE_PENDING=10;

    /**
     * Last error dialog built by showActivationError. It is kept so a newer error can dismiss one
     * still showing instead of stacking a second dialog on top.
     */
    private AlertDialog curDialog=null;

    /**
     * One timer shared by the Wi-Fi rescans and the 500 ms delayed finishes in update. Its tasks
     * run on the timer's own thread, not the UI thread.
     */
    private Timer timer=new Timer();
    /**
     * Holds only the most recently scheduled task and is overwritten on each schedule. Scheduled
     * tasks are stopped only by timer.cancel in onDestroy.
     */
    private TimerTask pendingTask;

    /**
     * CODE value of the last ActivationMessage handled. showActivationError and showCodeMessage
     * choose their text and dialog title from it, together with activationType.
     */
    private int lastCode;
    private int state;
    /**
     * Starts as the OPU_UID extra and is replaced by any non-empty OPU_UID in a reply. The current
     * value is passed as the last argument to activate and returned in every result intent.
     */
    private String opuUid;
    /**
     * Code read by the barcode scanner, or serial number from the sub-activate screen. It is the
     * second argument of activate and is reused when the button retries in STATE_CODE.
     */
    private String scanResult;

    /**
     * Set in onCreate and cleared after the first automatic scanner launch or Wi-Fi scan in
     * onStart. This keeps a later onStart, after returning from another screen, from starting them
     * again.
     */
    private boolean firstStart;

    private TextView activateText;
    private TextView resetWarningText;
    private ImageView cloudImage;
    private ImageView warningImage;
    private Button activateButton;
    private LinearLayout spinnerLayout;
    private CountDownTimer countDownTimer;

    private WifiManager wifiManager;
    private ScanResultReceiver scanReceiver;
    /**
     * BSSIDs of networks whose SSID equals the fixed name checked in ScanResultReceiver. It is
     * cleared only when startWifiScan begins a new attempt, so rescans within one attempt add to
     * the same list.
     */
    private ArrayList<String> opuBssids=new ArrayList<String>();
    /**
     * Count of scan results that found no matching network in the current attempt. When it reaches
     * 3, the receiver gives up and opens the guide screen.
     */
    private int scanCount;
    /**
     * scanning is true from startWifiScan until the receiver reaches a decision. activating is
     * true from an activate call until a reply clears it or the countdown times out.
     */
    private boolean scanning=false;
    private boolean activating=false;

    private ActivationManager activationManager;

    /**
     * From the ACTIVATION_TYPE extra, -1 when absent. 0 takes the Wi-Fi scan path; 1, 2, 3 and 16
     * take the barcode path; 17 reactivates with reactivateType and reactivateUid.
     */
    private int activationType;
    private String reactivateUid;
    private int reactivateType;

    private SmartConfigTask smartConfigTask;
    /**
     * Set by reply 7422 to REQUEST_ACTIVATION_ACK and cleared by any other such reply. If still
     * set when ACTIVATION_ACK 200 arrives, the activity finishes with finishWithZwaveResult(3)
     * instead of the delayed finish.
     */
    private boolean resetPending=false;

    /**
     * Empty until a permission is actually requested, then filled with the rationale string.
     * onRequestPermissionsResult hands it back to PermissionManager for the matching request code.
     */
    private String cameraRationale="";
    private String []cameraPermissions=new String[]{Manifest.permission.CAMERA};

    private String locationRationale="";
    private String []locationPermissions=new String[]{Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * Called by SmartConfigTask when it completes. Success moves to STATE_PENDING and shows the
     * system-is-activating notice; failure leaves the current view as it is.
     */
    SmartConfigTask.SmartConfigListener smartConfigCallback=new SmartConfigTask.SmartConfigListener() {
        @Override
        public void onSmartConfigResult(boolean succeed) {
            if (succeed) {
                state=STATE_PENDING;
                refreshView();
            }
        }
    };

    /**
     * Request code 5568 is the one checkLocationPermission uses, so it gets the location
     * rationale. Any other code, including the camera's 5566, falls back to the camera rationale.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        String rationale=cameraRationale;
        if (requestCode==5568) {
            rationale=locationRationale;
        }
        PermissionManager.getInstance().handleResult(this,requestCode,permissions,grantResults,rationale,false);
    }

    /**
     * Handles the activate button, whose action depends on type and state. Type 0 starts a new
     * Wi-Fi scan. Types 1 and 16 in STATE_CODE resend activate with the last scanned code. Barcode
     * types in STATE_IDLE reopen the scanner. Any other combination does nothing.
     */
    class ActivateClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (activationType==0) {
                startWifiScan();
            }
            else if (state==STATE_CODE&&
                     (activationType==1||
                                 activationType==16)) {
                state=STATE_ACTIVATING;
                refreshView();
                // Set before the call so that onStart, onStop and back press treat the attempt as
                // running while its reply is awaited.
                activating=true;
                activationManager.activate(activationType,scanResult,null,opuUid);
            }
            else if (state==STATE_IDLE &&
                    (activationType==16||
                             activationType==1||
                             activationType==2||
                             activationType==3)) {
                startScanner();
                refreshView();
            }
        }
    }
    
    /**
     * OK handler shared by the notice dialogs: acknowledging the dialog ends the activity.
     */
    DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            finish();
        }
    };

    /**
     * Only reads the launch extras and starts in STATE_IDLE. Scanning and activation begin in
     * onStart, after the observer is registered.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activate);

        activateButton=findViewById(R.id.activateBtn);
        // ORs the underline bit into the button's current paint flags, so the flags already set
        // stay in place.
        activateButton.setPaintFlags(activateButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        activateButton.setOnClickListener(new ActivateClickListener());

        spinnerLayout = findViewById(R.id.activating_spinner_layout);
        activateText = findViewById(R.id.activateText);
        resetWarningText = findViewById(R.id.resetWarningText);
        cloudImage = findViewById(R.id.cloudImg);
        warningImage = findViewById(R.id.warningImg);

        activationManager=ActivationManager.getInstance();

        Intent intent = getIntent();
        opuUid = intent.getStringExtra("OPU_UID");
        activationType=intent.getIntExtra("ACTIVATION_TYPE",-1);
        reactivateType=intent.getIntExtra("ReactivateType",-1);
        reactivateUid=intent.getStringExtra("ReactivateUid");

        firstStart=true;
        state=STATE_IDLE;
        // Keeps the display awake while this window is visible, including during the up to
        // 180-second activation wait.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
          
        AppLogger.log("ActivateActivity::onCreate()");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        AppLogger.log("ActivateActivity::onDestroy()");
        // Timer.cancel drops any pending rescan or delayed finish, the receiver is removed if a
        // scan was still running, and a smart config still sending is stopped.
        resetIdleView();
        timer.cancel();
        unregisterScanReceiver();
        stopSmartConfig();
    }

    /**
     * Registers as observer first, so replies to an activate call made below are received. It then
     * takes one path. An attempt cut off while disconnected is reported as interrupted. Work
     * already in flight is left alone. Otherwise the type decides between the scanner,
     * reactivation and a Wi-Fi scan.
     */
    @Override
    public void onStart() {
        super.onStart();
        ActivationManager.getInstance().addObserver(this);

        // A visible spinner with no connection means an attempt was running when connectivity
        // dropped. Both flags are cleared so back works again, and showActivationError picks the
        // interrupted text from the state.
        if (!AppConfig.isConnected()&&spinnerLayout.getVisibility()==View.VISIBLE) {
            state=STATE_INTERRUPTED;
            activating=scanning=false;
            showActivationError();
        }
        else if (activating ||scanning) {
            // nothing
        }
        else if (activationType==16||
                         activationType==1||
                         activationType==2||
                         activationType==3) {
            // firstStart keeps a return from the scanner or manual entry screen from reopening the
            // scanner. Those screens report through onActivityResult instead.
            if (firstStart) {
                startScanner();
                firstStart=false;
            }
            refreshView();
        }
        else if (activationType==17) {
            // Not gated by firstStart: reactivation is sent whenever onStart finds neither flag
            // set. reactivateType replaces activationType as the type, and reactivateUid goes in
            // the third position.
            state=STATE_ACTIVATING;
            refreshView();
            activating=true;
            activationManager.activate(reactivateType,null,reactivateUid,opuUid);
        }
        else if (activationType==0) {
            // The view is drawn before the scan, so the STATE_ACTIVATING redraw inside
            // startWifiScan comes last and wins.
            refreshView();
            if (firstStart) {
                startWifiScan();
                firstStart=false;
            }
        }
        else {
            refreshView();
        }
    }

    /**
     * Removing the observer means replies arriving while stopped don't reach update. The receiver
     * is kept while a scan runs so its result still lands. The view is reset only when nothing is
     * in flight.
     */
    @Override
    public void onStop() {
        super.onStop();
        ActivationManager.getInstance().deleteObserver(this);
        try {
            if (!scanning) {
                unregisterScanReceiver();
            }
            if (!scanning&&!activating) {
                resetIdleView();
            }
        }
        catch (Exception e) {
        }
    }

    /**
     * Back is refused with a please-wait message while a scan or activation is running. Leaving
     * would drop the observer and the receiver mid-attempt.
     */
    @Override
    public void onBackPressed() {
        if (activating||scanning) {
            DialogUtils.showMessage(this, getString(R.string.please_wait), false);
            return;
        }
        if (!isFinishing())
            super.onBackPressed();
    }
    
    /**
     * Click handler that takes the clicked view. Only the two cancel ids close the activity; any
     * other view is ignored.
     */
    public void onCancelClick(View v) {
        switch (v.getId()) {
        case R.id.cda_cancel:
        case R.id.relative_layout_cda_cancel:
        	finish();
        	break;

        default:
        	break;
        }
    }
    
    /**
     * The null check keeps repeated redraws of the activating view from starting parallel
     * 180-second countdowns. resetIdleView clears the field again so the next attempt can start
     * one.
     */
    private void showActivating(boolean startCountDown) {
        cloudImage.setImageResource(R.drawable.cda_activating_cloud);
        spinnerLayout.setVisibility(View.VISIBLE);

        if (startCountDown && countDownTimer == null){
            startCountDown(180);
        }
    }

    /**
     * Most show* methods pass through here, so this is also where a running timeout countdown is
     * stopped.
     */
    private void resetIdleView() {
        cloudImage.setImageResource(R.drawable.cda_activate_now_cloud);
        spinnerLayout.setVisibility(View.GONE);
        cancelCountDown();
    }

    /**
     * Skipped once the activity is finishing. Otherwise OK on the notice ends the activity through
     * cancelListener.
     */
    private void showNoticeDialog(int resInt) {
        if(isFinishing()){
            return;
        }
        DialogUtils.createAlertDialog(this, R.string.notice,resInt, R.string.ok, cancelListener).show();
    }

    /**
     * Runs only with location permission; without it, the request callback later retries this
     * method or falls back to the guide. Wi-Fi connected starts a scan. Mobile data alone goes
     * straight to the guide. No network shows a message and changes nothing else.
     */
    private void startWifiScan() {
        if(!checkLocationPermission()){
            return;
        }

        ConnectivityManager connectivityManager=(ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo netInfo=null,netInfoMobile=null;
        if(connectivityManager!=null) {
            netInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            netInfoMobile = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        }
        if(netInfo != null && netInfo.isConnected()){
            // Cleared so BSSIDs from an earlier attempt can't add to this one's match count.
            opuBssids.clear();
            wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            scanReceiver = new ScanResultReceiver();
            // The receiver is registered before startScan so the first result broadcast isn't
            // missed.
            registerReceiver(scanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
            scanning = true;
            // Restarted so each attempt gets its own three tries.
            scanCount = 0;
            wifiManager.startScan();

            state = STATE_ACTIVATING;
            refreshView();
        }
        else if(netInfoMobile != null && netInfoMobile.isConnected()){
            goToGuide();
        }
        else{
            DialogUtils.showMessage(this, "No network connectivity", false);
        }
    }

    /**
     * Also nulls wifiManager, which makes a pending rescan task skip startScan after the search
     * has ended. Errors from unregistering are printed and otherwise ignored.
     */
    private void unregisterScanReceiver () {
        try {
            if (scanReceiver != null)
                unregisterReceiver(scanReceiver);
            scanReceiver = null;
            wifiManager = null;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Decides each attempt by how many access points with the fixed SSID are seen. None schedules
     * another scan one second later, up to three results in total. Exactly one is activated by its
     * BSSID. None after three tries, or more than one, sends the user to the guide screen.
     */
    class ScanResultReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context c, final Intent intent) {
            try {
            	List<ScanResult> scanResults = wifiManager.getScanResults();  
            	for (ScanResult result : scanResults) {
            		if (result.SSID.equals("OPLINK_C4MI")) {
                        opuBssids.add(result.BSSID);
            		}
            	}
            	
            	for (String bssid : opuBssids) {
            		AppLogger.log("opu bssid="+bssid);
            	}
            	AppLogger.log("OPU(OPLINK_C4MI) count="+opuBssids.size());
            	
            	// Example: two empty results raise scanCount to 1 and 2, and each schedules a
            	// rescan. The third empty result reaches 3 and takes the else branch to the guide.
            	if (opuBssids.size() == 0) {
            		// keep scan
            		scanCount++;
            		if (scanCount < 3) {
            			AppLogger.log("schedule next scan (count="+scanCount+")");
            			pendingTask = new TimerTask() {
                            @Override
                            public void run() {
                                if (wifiManager!=null) {
                                    wifiManager.startScan();
                                }
                            }
                        };
                        // The rescan's result comes back to this same receiver, which stays
                        // registered between tries.
                        timer.schedule(pendingTask,1000);
            		}
            		else {
            			// stop scan, go to next page
            			scanning=false;
            			unregisterScanReceiver();
            			state=STATE_IDLE;
            			refreshView();
            			goToGuide();
            		}
            	}
            	else if  (opuBssids.size() == 1) {
            		scanning=false;
            		unregisterScanReceiver();
            		activating=true;
            		// The single BSSID is the second argument to activate. The state stays
            		// STATE_ACTIVATING from startWifiScan, and the outcome arrives in update.
            		activationManager.activate(activationType,opuBssids.get(0),null,opuUid);
            	}
            	else {
            		// Several matches can't be told apart here, so the guide screen takes over,
            		// the same as after three empty scans.
            		scanning=false;
        			unregisterScanReceiver();
        			state=STATE_IDLE;
        			refreshView();
        			goToGuide();
            	}
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Asks for the password of the network named by ssid, then starts a SmartConfigTask. It passes
     * that SSID, the typed password, the session's server address, the phone's current BSSID and
     * 180. Cancel shows the code 401 notice, whose OK ends the activity.
     */
    @SuppressLint("StringFormatInvalid")
    private void showPasswordDialog(final String ssid) {
        final String message = String.format(getString(R.string.enter_ssid_password), ssid);
        
        View lContent = getLayoutInflater().inflate(R.layout.ssid_password_input, null);
        final EditText passwordInput = lContent.findViewById(R.id.ssid_password);
        AlertDialog lPopup = DialogUtils.createConfirmDialog(this, R.string.password_required, message, R.string.join, R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	SmartConfigParams smartConfigParams = new SmartConfigParams(
                        ssid,
                        passwordInput.getText().toString(),
                        OGApplication.getInstance().getSession().serverAddress,
                        NetworkUtils.getWifiBssid(OGActivateActivity.this),
                        180);

                smartConfigTask = new SmartConfigTask(OGActivateActivity.this,smartConfigCallback);
                smartConfigTask.execute(smartConfigParams);

                state = STATE_ACTIVATING;
                // updateState(false) draws the activating view without starting a new countdown.
                // SmartConfig completion is reported through smartConfigCallback.
                updateState(false);
           }
        }, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                showCode401Error();
            }
        });
        
        lPopup.setView(lContent);
        lPopup.show();
    }

    /**
     * Only onFinish acts: after second*1000 ms (180 s when called from showActivating) it clears
     * both flags and shows the timeout error. Ticks every second are ignored.
     */
    private void startCountDown(int second) {
        countDownTimer = new CountDownTimer(second * 1000, 1000) {
            public void onTick(long millisUntilFinished) {
            }
            public void onFinish() {
                activating=scanning=false;
                state=STATE_TIMEOUT;
                refreshView();
            }
        }.start();
    }
    
    /**
     * Nulling the field is what lets showActivating start a fresh countdown on the next attempt.
     */
    private void cancelCountDown() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer=null;
        }
    }

    /**
     * Stops the sender held by the task, if the task has created one. Called after ACTIVATION_ACK
     * 200 and in onDestroy.
     */
    private void stopSmartConfig() {
        if (smartConfigTask!=null) {
            if (smartConfigTask.getSmartConfig()!=null) {
                smartConfigTask.getSmartConfig().stop();
            }
        }
    }

    /**
     * Request code 1 comes from the barcode scanner and also from the guide screen, since both are
     * started with 1. Request code 2 comes from the manual serial screen. A read code or entered
     * serial is sent to activate, and a scanner timeout moves to manual entry. A cancel ends the
     * activity unless the manual screen asks for a rescan.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // -1=RESULT_OK 0=CANCELED 1=TIMEOUT
    	String scanFormat;
        AppLogger.log("ActivateActivity::onActivityResult() requestCode="+requestCode);
    	if (requestCode == 1) {
        	if (resultCode == RESULT_OK) {
        		scanFormat = data.getStringExtra("SCAN_RESULT_FORMAT"); 
        		scanResult = data.getStringExtra("SCAN_RESULT");
        		AppLogger.log("scanResult="+scanResult+" scanFormat="+scanFormat);
        		state = STATE_ACTIVATING;
        		refreshView();
        		activating=true;
        		activationManager.activate(activationType,scanResult,null,opuUid);
        	}
        	else if (resultCode == CaptureActivity.RESULT_TIMEOUT) {
        		AppLogger.log("BarCode Scanner Timeout");
        		goToSubActivate();
        	}
        	else if (resultCode == RESULT_CANCELED) {
        		AppLogger.log("BarCode Scanner Cancelled");
        		if (activationType == 16 || activationType == 1 || activationType == 2 || activationType == 3) {
        			finish();
        		}
        		else {
        			finish();
        		}
        	}
        }
    	else if (requestCode == 2) {
    		if (resultCode == RESULT_OK) {
    			scanResult = data.getStringExtra("SerialNumber");
    			state = STATE_ACTIVATING;
    			refreshView();
    			activating=true;
    			activationManager.activate(activationType,scanResult,null,opuUid);
    		}
    		else if (resultCode == RESULT_CANCELED) {
    			// data can be null on a cancel, so the Rescan flag is read only when an intent
    			// came back.
    			if (data != null && data.getBooleanExtra("Rescan", false)) {
                    startScanner();
                }
                else {
                    if (activationType == 16 || activationType == 1 || activationType == 2 || activationType == 3) {
                        finish();
                    }
                    else {
                        finish();
                    }
    			}
    		}
    	}
    }

    /**
     * Same as updateState(true): the activating view may start the 180-second countdown here.
     */
    public void refreshView() {
        updateState(true);
    }

    /**
     * Posted to the UI thread so callers such as the scan receiver and permission callbacks can
     * use it. The guide is started with request code 1, so its result enters the first branch of
     * onActivityResult.
     */
    private void goToGuide() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Intent i=new Intent();
                    i.setClass(OGActivateActivity.this,OGGuideActivity.class);
                    i.putExtra("ACTIVATION_TYPE", activationType);
                    i.putExtra("GUIDE_TYPE", 2);
                    startActivityForResult(i, 1);
                }
                catch (Exception e) {
                }
            }
        });
    }
    
    /**
     * Without camera permission it returns at once; the request callback later retries this method
     * or falls back to manual entry. The scanner receives the type and a 30000 timeout as a string
     * extra.
     */
    private void startScanner() {
        if(!checkCameraPermission()){
            return;
        }

    	try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Intent i = new Intent(OGActivateActivity.this, CaptureActivity.class);
                        i.putExtra("ACTIVATION_TYPE", activationType);
                        i.putExtra("timeout", "30000");
                        startActivityForResult(i, 1);
                    }
                    catch (Exception e) {
                    }
                }
            });
    	}
    	catch (Exception ex){
    		ex.printStackTrace();
    	}
    }
    
    /**
     * Opens manual serial entry with request code 2, which the second branch of onActivityResult
     * handles.
     */
    private void goToSubActivate() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Intent i=new Intent();
                    i.setClass(OGActivateActivity.this,OGSubActivateActivity.class);
                    i.putExtra("ACTIVATION_TYPE", activationType);
                    startActivityForResult(i, 2);
                }
                catch (Exception e) {
                }
            }
        });
    }

    /**
     * Returns false when a request has just been made; the caller stops, and the callback
     * continues the flow later. 5566 is the code onRequestPermissionsResult treats as the camera
     * request.
     */
    private boolean checkCameraPermission(){
        if(!PermissionManager.getInstance().hasPermissions(this,cameraPermissions)){
            cameraRationale=getString(R.string.need_permission_camera);
            PermissionManager.getInstance().requestPermissions(this,
                    5566, cameraPermissions,cameraRationale, new PermissionManager.PermissionCallback() {
                @Override
                public void onGranted() {
                    startScanner();
                }

                @Override
                public void onDenied() {
                    goToSubActivate();
                }
            });
            return false;
        }
        return true;
    }

    /**
     * A denied location permission doesn't block activation: the guide screen is used instead of
     * scanning Wi-Fi.
     */
    private boolean checkLocationPermission(){
        if(!PermissionManager.getInstance().hasPermissions(this,locationPermissions)){
            locationRationale=getString(R.string.need_permission_location_get_wifi_ap);
            PermissionManager.getInstance().requestPermissions(this
                    , 5568, locationPermissions,locationRationale, new PermissionManager.PermissionCallback() {
                @Override
                public void onGranted() {
                    startWifiScan();
                }

                @Override
                public void onDenied() {
                    goToGuide();
                }
            });
            return false;
        }
        return true;
    }

    /**
     * Reply 7434 leads here. Setup needs the phone on Wi-Fi, because the password dialog uses the
     * current SSID and SmartConfig the current BSSID. Otherwise a use-Wi-Fi notice is shown, and
     * its OK ends the activity.
     */
    private void showWifiSetupDialog() {
        AlertDialog lPopup = DialogUtils.createConfirmDialog(this, R.string.notice, R.string.set_up_wireless_opu,
                R.string.setup, R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (!NetworkUtils.isWifiConnected(OGActivateActivity.this)) {
                            showUseWifiError();
                        }
                        else {
                            showPasswordDialog(NetworkUtils.getWifiSsid(OGActivateActivity.this));
                        }
                    }

                }, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        showCode401Error();
                    }
                });

        lPopup.show();
    }

    /**
     * These three notices share showNoticeDialog, so OK on any of them finishes the activity.
     */
    private void showCode401Error() {
        showNoticeDialog(R.string.cda_code_401);
    }
    
    private void showSystemActivating() {
        showNoticeDialog(R.string.system_is_activating);
    }

    private void showUseWifiError(){
        showNoticeDialog(R.string.use_wifi_connection);
    }

    /**
     * update can be called from whatever thread the manager notifies on, so the dialog is built on
     * the UI thread.
     */
    private void showWifiSetupDialogOnUi() {
        runOnUiThread(new Runnable() {
            public void run() {
                showWifiSetupDialog();
            }
        });
    }

    /**
     * Picks the message from state first: timeout and interrupted have fixed texts. Otherwise
     * ErrorCodeMap gives the text for lastCode, and some codes are overridden by activation type.
     * Example: type 1 with code 302 uses cda_code_302, and code 501 with type 16 uses
     * cda_code_replace_501.
     */
    public void showActivationError() {
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    resetWarningText.setVisibility(View.GONE);
                    warningImage.setVisibility(View.GONE);
                    activateButton.setVisibility(View.VISIBLE);
                    resetIdleView();
                    activateText.setVisibility(View.GONE);
                    cloudImage.setVisibility(View.VISIBLE);

                    String msg;
                    int titleResId = R.string.notice;
                    // 6200 changes only the title, to the app name; the message still comes from
                    // the branches below.
                    if (lastCode == 6200) {
                    	titleResId = R.string.app_name;
                    }
                    Log.e("ACTIVATE", "################## lastCode="+lastCode);
                    if (state == STATE_TIMEOUT) {
                        msg = getString(R.string.cda_timeout);
                    }
                    else if (state == STATE_INTERRUPTED) {
                        msg = getString(R.string.cda_interrupted);
                    }
                    else {
                        Integer errorCodeResInt = ErrorCodeMap.resIds.get(lastCode);
                        Log.e("ACTIVATE", "################## errorCodeResInt="+errorCodeResInt);
                        msg = getString(errorCodeResInt.intValue());
                        if (activationType == 1) {
                            if (lastCode == 301) {
                                msg = getString(R.string.cda_code_sameas302_301);
                            } else if (lastCode == 302) {
                                msg = getString(R.string.cda_code_302);
                            } else if (lastCode == 303) {
                                msg = getString(R.string.cda_code_sameas302_303);
                            }
                        }
                        if (activationType == 0) {
                            if (lastCode == 301) {
                                msg = getString(R.string.cda_code_301);
                            } else if (lastCode == 302) {
                                msg = getString(R.string.cda_code_302);
                            }
                        }
                        if (lastCode == 501) {
                            if (activationType == 1) {
                                msg = getString(R.string.cda_code_ipcam_501);
                            }
                            else if (activationType == 16) {
                                msg = getString(R.string.cda_code_replace_501);
                            }
                        }

                        Log.e("ACTIVATE", "################## msg="+msg);
                    }
                    
                    // These four codes go to showErrorWithUid together with opuUid. All others use
                    // one non-cancelable dialog tracked in curDialog.
                    if (lastCode==7435||lastCode==7436||lastCode==7437||lastCode==7438) {
                        DialogUtils.showErrorWithUid(OGActivateActivity.this, titleResId,msg,opuUid,true);
                    }
                    else {
                        if (curDialog!=null) {
                            if (curDialog.isShowing()) {
                                curDialog.dismiss();
                            }
                        }
                        curDialog=DialogUtils.createAlertDialog(OGActivateActivity.this, titleResId,msg,R.string.ok,new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                // For type 0 the activity stays open after OK, so the visible
                                // button can start a new Wi-Fi scan.
                                if (activationType != 0) {
                                    finish();
                                }
                            }
                        });
                        curDialog.setCancelable(false);
                        curDialog.show();
                    }
                }
                catch (Exception e) {
                }
            }
        });
    }

    /**
     * Only redraws the screen. Closing happens through the delayed tasks in update or through
     * finishWithZwaveResult.
     */
    public void showActivateSuccess() {
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    resetWarningText.setVisibility(View.GONE);
                    warningImage.setVisibility(View.GONE);
                    activateButton.setVisibility(View.GONE);
                    resetIdleView();

                    if (activationType == 17) {
                        activateText.setText(R.string.reactivate_success);
                    } 
                    else {
                        activateText.setText(R.string.activate_success);
                    }

                    activateText.setVisibility(View.VISIBLE);
                    cloudImage.setVisibility(View.VISIBLE);
                }
                catch (Exception e) {
                }
            }
        });
    }

    public void showIdleView() {
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    resetWarningText.setVisibility(View.GONE);
                    warningImage.setVisibility(View.GONE);
                    activateButton.setVisibility(View.VISIBLE);
                    resetIdleView();
                    activateText.setVisibility(View.GONE);
                    cloudImage.setVisibility(View.VISIBLE);
                }
                catch (Exception e){
                }
            }
        });
    }

    public void showActivatingAnimated(final boolean startCountDown) {
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    resetWarningText.setVisibility(View.GONE);
                    warningImage.setVisibility(View.GONE);
                    showActivating(startCountDown);
                    activateButton.setVisibility(View.GONE);
                    activateText.setVisibility(View.GONE);
                    cloudImage.setVisibility(View.VISIBLE);
                } 
                catch (Exception e) {
                }
            }
        });
    }

    /**
     * Shows a code-specific warning under the cloud and brings the button back so the user can
     * retry. A code not listed for the current type leaves the warning text as it was.
     */
    public void showCodeMessage() {
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    if (activationType == 0) {
                        if (lastCode == 413) {
                            resetWarningText.setText(R.string.cda_code_413);
                        } else if (lastCode == 410) {
                            resetWarningText.setText(R.string.cda_code_410);
                        } else if (lastCode == 308) {
                            resetWarningText.setText(R.string.cda_code_308);
                        } else if (lastCode == 412) {
                            resetWarningText.setText(R.string.cda_code_412);
                        }
                    } 
                    else if (activationType == 16) {
                        if (lastCode == 303 ) {
                            resetWarningText.setText(R.string.cda_replace_code_303);
                        } else if (lastCode == 304) {
                            resetWarningText.setText(R.string.cda_replace_code_304);
                        } else if (lastCode == 305 ) {
                            resetWarningText.setText(R.string.cda_replace_code_305);
                        } else if (lastCode == 306 ) {
                            resetWarningText.setText(R.string.cda_replace_code_306);
                        }
                    } 
                    else if (activationType == 1) {
                    	if (lastCode == 412) {
                            resetWarningText.setText(R.string.cda_code_412);
                        } else if (lastCode == 306 ) {
                            resetWarningText.setText(R.string.cda_code_306);
                        } else if (lastCode == 415 ) {
                            resetWarningText.setText(R.string.cda_code_415);
                        } else if (lastCode == 7426 ) {
                            resetWarningText.setText(R.string.cda_code_7426);
                        }
                    }
                    else if (activationType == 2) {
                        if (lastCode == 415 ) {
                            resetWarningText.setText(R.string.cda_code_415);
                        } else if (lastCode == 7426 ) {
                            resetWarningText.setText(R.string.cda_code_7426);
                        }
                    }

                    resetWarningText.setVisibility(View.VISIBLE);
                    warningImage.setVisibility(View.VISIBLE);
                    // The button is shown so ActivateClickListener can resend in STATE_CODE for
                    // types 1 and 16, or rescan for type 0.
                    activateButton.setVisibility(View.VISIBLE);
                    resetIdleView();
                    activateText.setVisibility(View.GONE);
                }
                catch (Exception e){
                }
            }
        });
    }

    /**
     * Shown after SmartConfig succeeds. The notice's OK ends the activity through
     * showNoticeDialog.
     */
    public void showPendingView() {
        runOnUiThread(new Runnable() {
            public void run() {
                resetIdleView();
                showSystemActivating();
            }
        });
    }
    
    /**
     * Unlike the other dialogs, OK only dismisses. activating and resetPending stay set, so the
     * activity keeps waiting for ACTIVATION_ACK, which then finishes with result 3.
     */
    public void showCode7422Dialog() {
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                    AlertDialog popup = DialogUtils.createAlertDialog(OGActivateActivity.this, R.string.notice, R.string.cda_code_7422, R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    });
                    popup.setCancelable(false);
                    popup.show();
                }
                catch (Exception e) {
                }
            }
        });
    }
    
    /**
     * OK returns Result 5 with the Type and OPU_UID extras, the same layout finishWithResult
     * builds.
     */
    public void showCode6200Dialog() {
        runOnUiThread(new Runnable() {
            public void run() {
                try {
                	resetIdleView();
                    AlertDialog popup = DialogUtils.createAlertDialog(OGActivateActivity.this, R.string.notice, R.string.cda_code_6200, R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                            Intent data = new Intent();
                            data.putExtra("Type", activationType);
                            data.putExtra("OPU_UID", opuUid);
                            data.putExtra("Result", 5);
                            setResult(Activity.RESULT_OK, data);
                            finish();
                        }
                    });
                    popup.setCancelable(false);
                    popup.show();
                }
                catch (Exception e) {
                }
            }
        });
    }

    /**
     * Handles ActivationMessage only; any other object returns without a redraw. CODE goes through
     * Integer.parseInt, so a non-numeric value throws NumberFormatException and the catch drops
     * the whole reply.
     */
    @Override
    public void update(Observable observable, Object data) {
        try {
            if (data instanceof ActivationMessage) {
                final ActivationMessage message = (ActivationMessage)data;
                final String displayName = message.getValue("DISPLAYNAME");
                String action = message.getType(); 
                int code = Integer.parseInt(message.getValue("CODE"));
                
                // Stored before the action switch so the views can read it whatever the action
                // type is.
                lastCode=code;

                String replyOpuUid=message.getValue("OPU_UID");
                // An empty OPU_UID keeps the uid taken from the intent or from an earlier reply.
                if (!replyOpuUid.equals("")) {
                    opuUid=replyOpuUid;
                }

               // For REPLACE_OPU_ACK, 100 leaves state and flags unchanged. 200 finishes after 500
               // ms with result 0 and a message naming DISPLAYNAME. 300 to 302 and 7431 become
               // errors, and other codes show their warning.
               if (action.equalsIgnoreCase("REPLACE_OPU_ACK")) {
                    switch (code) {
                        case 100:
                        	break;
                        	
                        case 200:
                            activating=false;
                            state=STATE_ACTIVATE_SUCCESS;
                            pendingTask = new TimerTask() {
                                @Override
                                public void run() {
                                // Both calls post to the UI thread, so they can run from the timer
                                // thread. showMessage does nothing when DISPLAYNAME is empty.
                                finishWithResult(0);
                                showMessage(R.string.replace_opu_ok, displayName);
                                }
                            };
                            timer.schedule(pendingTask, 500);
                            break;
                            
                        case 300:
                        case 301:
                        case 302:
                            activating=false;
                            state=STATE_ERROR;
                            break;
                            
                        case 7431:
                            activating=false;
                            state=STATE_ERROR;
                            break;

                        default:
                        	activating=false;
                            state=STATE_CODE;
                            break;
                            
                    }
                }
                else if (action.equalsIgnoreCase("REQUEST_ACTIVATION_ACK")) {
                    // For REQUEST_ACTIVATION_ACK, 200 changes nothing: activating stays true while
                    // the attempt waits for ACTIVATION_ACK.
                    resetPending=false;
                    switch (code) {
                        case 200:
                            break;
                            
                        case 6200:
                            activating=false;
                            state=STATE_6200;
                            break;
                            
                        case 308:
                        case 410:
                        case 413:
                            activating=false;
                            state=STATE_CODE;
                            break;
                            
                        // Keeps activating true: after the 7422 dialog, ACTIVATION_ACK is still
                        // expected and resetPending decides how that success finishes.
                        case 7422:
                            activating=true;
                            resetPending=true;
                            state=STATE_7422_DIALOG;
                            
                            break;
                            
                        // Shows the Wi-Fi setup dialog but leaves state and flags alone, so the
                        // redraw below repeats the current view.
                        case 7434:
                            showWifiSetupDialogOnUi();
                            break;
                            
                        case 412:
                            activating=false;
                            state=STATE_CODE;
                            break;

                        default:
                            activating=false;
                            state=STATE_ERROR;
                            break;
                    }
                    
                }
                else if (action.equalsIgnoreCase("ACTIVATION_ACK")) {
                    // REPORT only shapes how a success finishes: a value starting with "2" ends
                    // without setting a result, and anything else or null returns result 0.
                    String report=message.getValue("REPORT");
                    switch (code) {
                        case 200:
                            activating=false;
                            state=STATE_ACTIVATE_SUCCESS;
                            // Example: a reply of 7422 earlier in this attempt leaves resetPending
                            // true, so 200 finishes at once with 3 instead of scheduling the 500
                            // ms task.
                            if (resetPending) {
                                resetPending=false;
                                finishWithZwaveResult(3);
                            }
                            else {
                                pendingTask = new TimerTask() {
                                    @Override
                                    public void run() {
                                        if (report!=null && report.startsWith("2")) {
                                            finish();
                                        }
                                        else {
                                            finishWithResult(0);
                                        }
                                    }
                                };
                                timer.schedule(pendingTask, 500);
                            }
                            // Success also stops any SmartConfig sender still running.
                            stopSmartConfig();
                            break;
                            
                        case 306:
                            activating=false;
                            state=STATE_CODE;
                            break;
                            
                        case 401:
                            activating=false;
                            state=STATE_ERROR;
                            break;
                            
                        case 7311:
                            activating=false;
                            state=STATE_7311;
                            break;
                            
                        // These codes share the default path into STATE_ERROR. showActivationError
                        // then shows them with the uid dialog.
                        case 7435:
                        case 7436:
                        case 7437:
                        case 7438:
                        default:
                            activating=false;
                            state=STATE_ERROR;
                            break;
                    }
                }
            }
            else {
                return;
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Every handled reply redraws through refreshView, which starts the countdown
                    // when the new state is STATE_ACTIVATING and none is running.
                    refreshView();
                }
            });
         
		}
		catch (Exception e) {
			e.printStackTrace();
		}

    }
    
    /**
     * Maps state to a view, and each show* posts its work to the UI thread. countDown false draws
     * the activating view without starting the 180-second timer. STATE_7311 ends the activity at
     * once with result 2. STATE_INTERRUPTED has no branch because onStart calls
     * showActivationError directly.
     */
    public void updateState(boolean countDown) {
        if (state==STATE_IDLE) {
            showIdleView();
        }
        else if (state==STATE_ACTIVATING) {
            showActivatingAnimated(countDown);
        }
        else if (state==STATE_ACTIVATE_SUCCESS) {
            showActivateSuccess();
        }
        else if (state==STATE_CODE) {
            showCodeMessage();
        }
        else if (state==STATE_ERROR||state==STATE_TIMEOUT) {
            showActivationError();
        }
        else if (state==STATE_7422_DIALOG) {
            showCode7422Dialog();
        }
        else if (state==STATE_7311) {
            finishWithZwaveResult(2);
        }
        else if (state==STATE_6200) {
            showCode6200Dialog();
        }
        else if (state==STATE_PENDING) {
            showPendingView();
        }
    }
    
    /**
     * An empty name skips the message. The string resource takes the name as its single format
     * argument.
     */
    private void showMessage(final int stringId, final String name) {
    	if (StringUtils.isEmpty(name)) {
    		return;
    	}
        runOnUiThread(new Runnable() { 
            @Override
            public void run() {
                String msg = String.format(getString(stringId), name);
                DialogUtils.showMessage(OGActivateActivity.this, msg, false);
            }
        });
    }
    
    /**
     * Sets RESULT_OK with Type, OPU_UID and Result extras, then finishes on the UI thread. Callers
     * here pass 0 after a successful replace or activation.
     */
    private void finishWithResult(final int resultValue) {
        Log.i("ACTIVATE", " OGActi:finishWithResult="+resultValue);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	try {
                    Intent data = new Intent();
                    data.putExtra("Type", activationType);
                    data.putExtra("OPU_UID", opuUid);
                    data.putExtra("Result", resultValue);
                    setResult(Activity.RESULT_OK, data);
                    finish();
            	}
            	catch (Exception e) {
            	}
            }
        });
    }

    /**
     * Builds the same extras as finishWithResult. It is used with 2 for reply 7311 and with 3 for
     * a success that follows reply 7422.
     */
    private void finishWithZwaveResult(final int resultValue) {
        Log.i("ACTIVATE", "----- OGActi::finishZwave resultValue="+resultValue);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Intent data = new Intent();
                    data.putExtra("Type", activationType);
                    data.putExtra("OPU_UID", opuUid);
                    data.putExtra("Result", resultValue);
                    setResult(Activity.RESULT_OK, data);
                    finish();
                }
                catch (Exception e) {
                }
            }
        });
    }
    
}
