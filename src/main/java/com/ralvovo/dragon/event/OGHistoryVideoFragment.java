/*
 * Plays back a recorded event clip from a remote camera, shows the event's details, and lets the
 * user save and share either the event snapshot or a recorded copy of the clip. onResume calls
 * loadEventFromIntent, which reads the event ids from the Intent, binds the views and registers
 * this fragment as observer of the stream controller, event manager and device manager; onPause
 * removes those registrations and stops playback. Tapping play calls startPlayback, which requests
 * file playback, starts a once-per-second watchdog timer and opens an AVCodecWrapper writer to a
 * temporary mp4. update() then receives buffering and decoding VideoPackets, moves the seek bar,
 * draws each frame and feeds it to the writer under codecLock. When playback stops, stopRecording
 * keeps the writer's file path, and saveRecording moves that file into the media folder,
 * media-scans it and sends a share Intent.
 */
package com.ralvovo.dragon.event;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ralvovo.dragon.BaseActivity;
import com.ralvovo.dragon.DialogUtils;
import com.ralvovo.dragon.OGApplication;
import com.ralvovo.dragon.R;
import com.ralvovo.dragon.StorageTabActivity;
import com.ralvovo.dragon.actionbar.ActionBar;
import com.ralvovo.dragon.actionbar.ActionBarItem;
import com.ralvovo.dragon.media.PixelCache;
import com.ralvovo.dragon.media.VideoTextureView;
import com.ralvovo.dragon.ui.ChoiceDialog;
import com.ralvovo.dragon.ui.ChoiceItem;
import com.ralvovo.model.AccessControl;
import com.ralvovo.model.AccountInfo;
import com.ralvovo.model.CameraInfo;
import com.ralvovo.model.ShareFile;
import com.ralvovo.natives.avcodec.AVCodecWrapper;
import com.ralvovo.utils.AlertToneUtils;
import com.ralvovo.utils.DateFormatter;
import com.ralvovo.utils.MediaUtils;
import com.ralvovo.utils.NetworkState;
import com.ralvovo.utils.PermissionUtils;
import com.ralvovo.utils.StringUtils;
import com.ralvovo.utils.VideoSettings;

import sdk.client.core.AppConfig;
import sdk.client.core.DeviceManager;
import sdk.client.core.EventCommands;
import sdk.client.core.EventManager;
import sdk.client.core.StreamCallback;
import sdk.client.core.ServiceLocator;
import sdk.client.core.StatusMessages;
import sdk.client.core.StreamController;
import sdk.client.core.ActivationMessage;
import sdk.client.core.VideoPacket;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Observes the stream controller, event manager and device manager through update(); view changes
 * made from update() and from the timer are posted with runOnUiThread.
 */
@Deprecated
public class OGHistoryVideoFragment extends Fragment implements Observer {

	/**
	 * Surface that receives both the event snapshot and the decoded playback frames through
	 * drawFrame.
	 */
	private VideoTextureView historyView;
	private ImageView playView;
	private TextView startTimeText,endTimeText,eventIdText,opuText,triggerDeviceText,triggerTypeView,triggerTimeText,debugTextView,poorNetworkView;
  private TextView savingText;
  private ProgressBar savingProgress;
	private ProgressBar storageLoad,videoSeekBar;
	private LinearLayout seekbarGroup;
	private View controlsView;

	/**
	 * Size handed to a new writer; updateVideoSize replaces it with each decoded bitmap's size, so
	 * a writer opened before the first frame uses 640x480.
	 */
	private int videoWidth = 640, videoHeight = 480;
  /**
   * Frame count from the latest buffering packet; PlaybackTimerTask compares it with aveFps-5 to
   * choose between an error and the poor-network hint.
   */
  private int bufferedFrames = 0;
	private int decodedFrames = 0;
  /**
   * Packet timestamps that drive the seek bar's progress and secondary progress; formatTime
   * divides by 1000, so the time label treats them as milliseconds.
   */
  private float currentTimeSec = 0,secondaryProgressSec=0;
  /**
   * Set in update() to aveTime / aveFps and subtracted from aveTime to get the seek bar maximum
   * and the end position; for example aveTime 10000 and aveFps 10 give an offset of 1000, so
   * playback ends at 9000.
   */
  private int timeOffset = 0;
  
	/**
	 * Source id from the latest buffering packet, used as the key for PixelCache lookups and debug
	 * statistics.
	 */
	private String opuId,eventId,ssrc;
  private String opuName;
  /**
   * recordingStatus comes from the Intent; null or "200" lets playback and saving proceed, and any
   * other value is shown through showErrorForCode instead.
   */
  private String ipcamId, ipcamName, trigTime, trigDevice, trigType,recordingStatus = null;
  private String triggerTypeText;
  
	/**
	 * True once startRecording has run without an exception; the frame paths also check
	 * hasWriter() before writing. Changed under codecLock in the recording paths.
	 */
	private boolean writing = false;

  private boolean hasSnapshot = false;
  
  /**
   * Path of the finished clip, taken from the writer by stopRecording; null while recording or
   * once the clip has been discarded. saveRecording moves this file and deleteTempFile removes it.
   */
  private String tempFilePath;
  private String savedFilePath;
  /**
   * Set when the user asks to save the clip; when stopRecording runs with reset false it then
   * shows the share dialog.
   */
  private boolean clipPending=false;
  /**
   * Content uri returned by the media scanner, attached as EXTRA_STREAM by shareMedia.
   */
  private Uri shareUri;
  private AlertDialog shareDialog;
  /**
   * Set after a saved clip is scanned; a later video save request reshares this uri instead of
   * recording again.
   */
  private Uri shareVideoUri = null;
	
  private ActionBar actionBar;
  /**
   * Passed to showErrorForCode as retryNeeded, where it only changes which message code 307 shows.
   */
  private boolean playbackPending = true;
  /**
   * True once a snapshot bitmap has decoded; the share menu offers the snapshot item only then.
   */
  private boolean snapshotReady;
  /**
   * Set by the first packet after playback starts and cleared by stopPlayback; passed to drawFrame
   * with every frame.
   */
  private boolean frameReady;
  /**
   * Sampled from NetworkState.isDebugMode() in onStart; playbackListener.onError shows status text
   * only when it is true.
   */
  private boolean networkConnected = false;
  // Frame format handed to the writer: 3 for encoded frames, 1 for raw pixels.
  private int frameType = 3;
  
  private AVCodecWrapper codecWrapper;
  /**
   * Guards codecWrapper and writing between the render, stop and restart paths.
   */
  private Object codecLock = new Object();
  /**
   * Key under which playbackListener is registered in onResume's load and unregistered in onPause.
   */
  private static String storageHandlerKey = "AVERRSTORAGEHANDLER";
  
  /**
   * Milliseconds between refreshes of the debug statistics in progressHandler.
   */
  private static final int DELAY = 1000;
  /**
   * Watchdog timestamps in milliseconds; lastFrameTime 0 means no buffering packet has arrived
   * since the last start or stop.
   */
  private long requestStartTime=0,lastFrameTime=0;
	private Timer playbackTimer = null;

	/**
	 * Shows a notice only if the account's deleted-event list holds this event; OK sets the
	 * session tab to 1, finishes this activity and opens the storage tab list. Any exception,
	 * including missing account info, leads to no dialog.
	 */
	private void showDeleteEventDialog() {
		try{
			AccountInfo accountinfo = EventManager.getInstance().getAccountInfo();
			if( accountinfo.getDeletedEventIds().contains(eventId) ){
        String msg = String.format(getString(R.string.del_event_by), eventId, accountinfo.getDeletedBy(), accountinfo.getDeletedAt());
        
			    DialogUtils.createAlertDialog(getActivity(), -1, msg, R.string.ok, new DialogInterface.OnClickListener()
		        {
		            public void onClick(DialogInterface dialog, int which) {
		              OGApplication.getInstance().getSession().selectedTab=1;
	                getActivity().finish();
	                Intent i = new Intent(getActivity(), StorageTabActivity.class);
	                startActivity(i);
	                dialog.dismiss();
		            }
		        }).show();
			}
		}catch(Exception e){
		  
		}
	}
	
	/**
	 * Both confirm paths call saveRecording again; with clipPending already true and tempFilePath
	 * set by stopRecording, that second call moves the clip into the media folder and starts the
	 * scan and share.
	 */
	private void showShareDialog() {
	    DialogUtils.createConfirmDialog(getActivity(), R.string.share, R.string.oplink_video_sharing, R.string.share, R.string.no, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which) {
              if (AccessControl.requiresConfirm()) {
                showConfirmDialog(new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    saveRecording();
                  }
                });
              } else {
                saveRecording();
              }
            }
        }).show();
  }
	
  /**
   * Removes the temp clip file if it exists and always clears tempFilePath when it was set, so
   * saveRecording will not find an old clip.
   */
  private void deleteTempFile()
  {
    try{
      if (tempFilePath != null)
      {
        File filename = new File(tempFilePath);
        if(filename.exists())
        {
          filename.delete();
        }
        tempFilePath = null;
      }
    } catch (Exception e) {
      
    }
  }
  
	/**
	 * Order matters: plan check, then status check, then the stream request, then the watchdog and
	 * recorder. Every failure, including a thrown exception, returns without starting anything
	 * further.
	 */
	private void startPlayback()
	{
	  try{
      CameraInfo camera = DeviceManager.getInstance().findDevice(opuId);
      if (!PermissionUtils.PlanChecker.isAllowed(camera))
      {
        DialogUtils.showFormattedMessage(getActivity(), R.string.in_plan_to_view_event, opuId);
        return;
      }
      
      // A non-200 status means the recording is unavailable, so only the error is shown and the
      // generating indicator is cleared.
      if(recordingStatus!=null && !recordingStatus.equals("200")){
        playbackPending = true;
        showErrorForCode(recordingStatus, playbackPending);
        setGeneratingClip(false);
        return;
      }
      
      storageLoad.setVisibility(View.VISIBLE);
      StreamController mSc = ServiceLocator.getInstance().getStreamController();
      // Counters and lastFrameTime are reset so the watchdog treats this as a fresh request and
      // waits for a first frame.
      bufferedFrames = 0;
      decodedFrames = 0;

      lastFrameTime = 0;
      
      mSc.startFilePlayback(opuId, eventId, ipcamId, null, null);
      
      playView.setVisibility(View.GONE);
      requestStartTime = System.currentTimeMillis();
      // Any earlier watchdog is cancelled so only one timer checks this playback; it first runs
      // after one second and then every second.
      if(playbackTimer!=null){
          playbackTimer.cancel();
      }
      playbackTimer = null;
      playbackTimer = new Timer();
      playbackTimer.schedule(new PlaybackTimerTask(), 1000, 1000);
      // A clip left from an earlier run is kept rather than overwritten, so it can still be saved.
      if(tempFilePath==null){
        startRecording();
      }
    } catch (Throwable e) {
      
    }
	}
	
  /**
   * Decodes the cached snapshot bytes and writes them as a quality-100 JPEG named by the current
   * time in yyyyMMddHHmmss format inside the media folder, then hands the file to the media
   * scanner, whose callback shares it.
   */
  private void saveSnapshot()
  {
    try {
      byte[] data = EventManager.getInstance().getSnapshot(eventId, ipcamId);
      if (data != null)
      {
        FileOutputStream out = null;
        try {
          Bitmap b = BitmapFactory.decodeByteArray(data, 0, data.length);
          String picname = DateFormatter.formatNow("yyyyMMddHHmmss");
          // save image into gallery
          if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
          {
            File filename = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + AlertToneUtils.getMediaFolder() + "/" + picname + ".jpg");
            // Creates the media folder if needed before creating the empty file that the stream
            // then fills.
            filename.getParentFile().mkdirs();
            filename.createNewFile();
        
            out = new FileOutputStream(filename);
            b.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
          
            ShareFile file = new ShareFile(filename.getAbsolutePath(), "image/jpeg");
            shareScannedFile(file);
          }
          else
          {
            DialogUtils.showMessage(getActivity(), getString(R.string.no_external_storage_on_phone),false);
          }
        } catch (FileNotFoundException e) {
          e.printStackTrace();
        } catch (IOException ioe) {
          ioe.printStackTrace();
        } finally {
          // Closes the stream again on the error paths; a second close after the normal close has
          // its IOException ignored.
          try { if (out != null) out.close(); } catch (IOException ioe) { }
        }
      }
    } catch (Exception e) {

    }
  }
  
  /**
   * Acts as a small state machine over clipPending, tempFilePath, writing and shareVideoUri, and
   * runs both for the first save request and again from the share confirmation once recording has
   * finished.
   */
  private void saveRecording()
  {
    CameraInfo camera = DeviceManager.getInstance().findDevice(opuId);
    if (!PermissionUtils.PlanChecker.isAllowed(camera))
    {
      DialogUtils.showFormattedMessage(getActivity(), R.string.in_plan_to_view_event, opuId);
      return;
    }
    
    if(recordingStatus!=null&&!recordingStatus.equals("200")){
      showErrorForCode(recordingStatus, true);
      return;
    }
    
    // A repeated request while a clip is pending either reshares the saved clip, shows progress if
    // the writer is still running, or restarts playback if no clip exists.
    if (clipPending)
    {
      if (shareVideoUri != null)
      {
        shareMedia("video/mp4");
        return;
      }
      else if (tempFilePath == null)
      {
        if (writing)
        {
          setGeneratingClip(true);
        }
        else
        {
          startPlayback();
        }
        return;
      }
    }

    // From here on, stopRecording without reset will offer the share dialog when playback ends.
    clipPending = true;

    // A finished clip is renamed to rec followed by the MMddyyyyHHmmss time and .mp4 in the media
    // folder; if renameTo returns false nothing is shared and the temp path stays as it was.
    if (tempFilePath != null)
    {
      File filename = new File(tempFilePath);
      if (filename.exists()){
        String dirname = Environment.getExternalStorageDirectory().getAbsolutePath();
        
        // move the recorded clip into the media folder
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        {
          File to = null;
          String dirPath = dirname + AlertToneUtils.getMediaFolder();
          File dir = new File(dirPath);
          if (!dir.exists() && !dir.mkdirs()) 
          {
            return;
          }
          String curTime = new SimpleDateFormat("MMddyyyyHHmmss").format(new Date());
          String fileName = dirPath + "/rec" + curTime + ".mp4";

            to = new File(fileName);
  
            if(filename.renameTo(to)){
              savedFilePath = fileName;
              ShareFile file = new ShareFile(savedFilePath, "video/mp4");
              shareScannedFile(file);
            }
            
        }
        else
        {
          DialogUtils.showMessage(getActivity(), getString(R.string.no_external_storage_on_phone),false);
        }
      }
      return;
    }
    else if(!writing)
    {
      startPlayback();
      setGeneratingClip(true);
    }
    else
    {
      setGeneratingClip(true);
    }
  }
  
	/**
	 * Asks for an extra confirmation first when AccessControl requires it, then shares the
	 * snapshot uri.
	 */
	private void shareSnapshot()
  {
    if (AccessControl.requiresConfirm())
    {
      showConfirmDialog(new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
          shareMedia("image/jpeg");
        }
      });
    }
    else
    {
      shareMedia("image/jpeg");
    }
  }
  
  /**
   * Shows the saved clip's path in a long toast before opening the share chooser for it.
   */
  private void shareVideo()
  {
    DialogUtils.showLongToast(getActivity(), savedFilePath, true);
    shareMedia("video/mp4");
  }
    
  /**
   * Anchored to the action bar's first item. The snapshot entry is added only when snapshotReady
   * is true; the video entry is always added.
   */
  private void showOptionsMenu()
  {
    ChoiceDialog cd = new ChoiceDialog(getActivity(), 1);
  
    if (snapshotReady) 
    {
      ChoiceItem snapshotItem = new ChoiceItem(0, getString(R.string.snapshot));
      snapshotItem.setTag("snapshot");
      cd.addItem(snapshotItem);
    }
    
    ChoiceItem videoItem = new ChoiceItem(1, getString(R.string.video));
    videoItem.setTag("video");
    cd.addItem(videoItem);
    
    cd.showAt(actionBar.getItem(0).getView());
    // The switch maps a selected value of 0 to saving the snapshot and 1 to saving the clip.
    cd.setOnItemSelectedListener(new ChoiceDialog.OnItemSelectedListener() {
      @Override
      public void onItemSelected(ChoiceDialog source, int id, int selected)
      {
        switch (selected)
        {
          case 0:
          {
            saveSnapshot();
          }
          break;
          
          case 1:
          {
            saveRecording();
          }
          break;
        }
      }
    });
  }
  
	/**
	 * Under codecLock, destroys any previous wrapper, builds a new one at the current video size
	 * and opens a writer to the fixed temp file opgtmpstorage.mp4 in the media folder, deleting an
	 * old copy first.
	 */
	private void startRecording()
  {
    synchronized (codecLock) {
    
      try
      {
        if (codecWrapper != null)
        {
          codecWrapper.destroyCodec();
          codecWrapper = null;
        }
        codecWrapper = new AVCodecWrapper(videoWidth, videoHeight);
        
        if (!codecWrapper.hasWriter() && !codecWrapper.hasWriterFailedBefore()) 
          {
            String dirname = String.valueOf(Environment.getExternalStorageDirectory().getAbsolutePath());
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
            {
              String dirPath = dirname + AlertToneUtils.getMediaFolder();
              File dir = new File(dirPath);
              // If the folder cannot be created, the method returns with writing unchanged and a
              // wrapper that has no writer.
              if (!dir.exists() && !dir.mkdirs()) 
              {
                return;
              }
              
              String fname = dirPath + "/opgtmpstorage.mp4";
              File file = new File(fname);
              if(file.exists()){
                file.delete();
              }
              codecWrapper.initWriter(true, videoWidth, videoHeight, 5, 12800, fname, frameType, 0);
            }
            else
            {
              // The storage message is posted to the UI thread because this method can run from
              // the frame-rendering path.
              getActivity().runOnUiThread(new Runnable() {
                public void run() {
                  DialogUtils.showMessage(getActivity(), getString(R.string.no_external_storage_on_phone),false);
                }
              });
            }
        
          }
        writing = true;
      }
      catch (Exception e)
      {
        // On any exception the wrapper is dropped and writing cleared, so the render methods skip
        // writing until a new start.
        writing = false;
        codecWrapper = null;
      }
    }
  }
	
	/**
	 * Reads the cached snapshot for this event and camera; if it decodes, marks it ready and draws
	 * it on the UI thread while hiding the loading spinner.
	 */
	private void loadSnapshot()
  {
	  try{
  		byte[] data = EventManager.getInstance().getSnapshot(eventId, ipcamId);
  		
  		if(data != null){
        final Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);                
        Log.e("History", "updateSnapshot - a data.len="+data.length);
        if (bitmap != null)
        {
          snapshotReady = true;
          
          getActivity().runOnUiThread(new Runnable() {
                public void run() {
                  historyView.drawFrame(bitmap,frameReady);
                  storageLoad.setVisibility(View.INVISIBLE);
                }
            });
        }
  		}
	  }catch(Exception e){
      
    }
  }
	
	/**
	 * Stops incoming packets and callbacks first, then stops playback with reset true so no share
	 * dialog appears, and discards any unsaved temp clip.
	 */
	@Override
	public void onPause(){
		super.onPause();
		ServiceLocator mSl = ServiceLocator.getInstance();
    mSl.getStreamController().deleteObserver(this);
    mSl.unregisterCallback(storageHandlerKey);
    stopPlayback(true);
    deleteTempFile();
    EventManager.getInstance().deleteObserver(this);
    DeviceManager.getInstance().deleteObserver(this);
    snapshotReady = false;
	}
	
	@Override
	public void onResume()
	{
		// Reloading on every resume also re-registers the observers and callback that onPause
		// removed.
		super.onResume();
		loadEventFromIntent(getActivity().getIntent());
	}
	
	@Override
	public void onStart(){
	  super.onStart();
	  // networkConnected takes the debug-mode flag here, once per start.
	  networkConnected = NetworkState.isDebugMode();
    // The action bar and its share item are set up only on the first start; loadEventFromIntent
    // needs actionBar to be set by then.
    if(actionBar==null){
	    actionBar = getView().findViewById(R.id.action_bar);
	    actionBar.addItem(ActionBarItem.ActionBarIcon.Share, R.id.action_bar_share);
	    actionBar.setOnActionBarListener(new ActionBar.OnActionBarListener()
      {
	        public void onActionBarItemClick(int itemId){
	          // -1 is the home button
	          if (itemId == -1)
	          {
	            getActivity().finish();
	          }
	          else
	          {
	            // The clicked index is turned into the item's id so the switch matches the share
	            // item's resource id.
	            switch (actionBar.getItem(itemId).getId()){
	              case R.id.action_bar_share:
	                showOptionsMenu();
	                break;
	            }
	            
	          }
	        }
	    });
    }
	}
	
	@Override
	public void update(Observable observable, Object data) {
		try {
      if (data instanceof ActivationMessage)
      {
        ActivationMessage message = (ActivationMessage)data;
        
        String cmdCode = message.getType();
        // A service policy message for this device retries the snapshot request if the event
        // should have one and it has not loaded yet.
        if (cmdCode.equals("SERVICE_POLICY"))
        {
          String opuIdStr = message.getValue("AGENT_UID");
          if (opuId != null && opuId.equals(opuIdStr))
          {
            if (hasSnapshot && !snapshotReady)
            {
              Log.i("History", "---- no snapshot for eventId:"+eventId+" ipcamId:"+ipcamId);
              EventCommands.getInstance().requestSnapshot(eventId, ipcamId, 1, 1);
            }
          }
        }
        else if (cmdCode.equals("VIEW_SNAPSHOT_ACK")) {
            loadSnapshot();
        }else if (cmdCode.equals("DEL_EVENT_ACK")) {
                  //the event was deleted; tell the user and return to the storage list.
                  getActivity().runOnUiThread(new Runnable() 
                      {
                        public void run() {
                          showDeleteEventDialog();
                      }});
        }
        else
        {
          // Any other message recomputes timeOffset, skipping it when aveFps is 0, before the seek
          // bar is reset in handleStatusMessage.
          if (VideoSettings.aveFps != 0)
          {
            timeOffset = EventManager.getInstance().aveTime / VideoSettings.aveFps;
          }
          handleStatusMessage(message);
        }
      }
      else
      {
        VideoPacket pkt = (VideoPacket)data;
        String status = pkt.getStatus();
        if(!frameReady){
          frameReady = true;
        }
        // Buffering packets carry the furthest timestamp received; the first one after a start
        // (lastFrameTime 0) begins the debug statistics loop. Only this branch updates
        // lastFrameTime, so the watchdog measures gaps between buffering packets.
        if(status.equalsIgnoreCase("buffering")){
          Log.i("History", "update(b) "+pkt.getFrameCount());
          if(lastFrameTime == 0){
            progressHandler.sendEmptyMessageDelayed(1, DELAY);
          }
          pkt.setStatus("decoding");
          secondaryProgressSec = pkt.getTimestamp();
          lastFrameTime = System.currentTimeMillis();
          ssrc = String.valueOf(pkt.getSsrc());
          bufferedFrames = pkt.getFrameCount();
          updateProgressUi(1);
          
          // Cancels the watchdog once the buffered timestamp reaches the end position exactly.
          checkPlaybackEnd(pkt.getTimestamp());          
         }else if(status.equalsIgnoreCase("decoding")){
          Log.i("History", "update(d) "+pkt.getFrameCount());
         
          pkt.getData();
          int frMode =  pkt.getType();
          String frameSsrc = String.valueOf(pkt.getSsrc());
          
          //if ssrc not synced only happen in  some weird receving abnormal 
          if(!frameSsrc.equals(opuId)&&!frameSsrc.equals(ipcamId)){
						System.out.println("@@@@@@@@@@@ weird === ssrc="+frameSsrc + " supposed to be="+opuId);
						return;
					}
          
          currentTimeSec = pkt.getTimestamp();
          decodedFrames = pkt.getFrameCount();
          setViewVisibility(poorNetworkView, View.GONE);
          
          // Frame type 26 is decoded from encoded bytes by renderEncodedFrame and 100 from raw
          // pixels by renderVideoFrame; other types only update the counters and timestamp.
          switch (frMode)
          {
            case 26:
              updateProgressUi(0);
            {
              renderEncodedFrame(pkt); 
            }
            break;
            
	            case 100:
              updateProgressUi(0);
            {
              renderVideoFrame(pkt);
            }
            break;
          }
          
        }
      }
		}
		catch (Exception e) {
		  e.printStackTrace();
		}

	}
	
  /**
   * Touches views, so callers running off the UI thread post it through runOnUiThread.
   */
  private void setGeneratingClip(boolean value)
  {
    if (value)
    {
      savingText.setText(R.string.generating_video_clip);
      savingProgress.setVisibility(View.VISIBLE);
    }
    else
    {
      savingText.setText("");
      savingProgress.setVisibility(View.INVISIBLE);
    }
  }
  
  /**
   * Does nothing unless recordingStatus is "200" or null, the statuses startPlayback lets through.
   * background is passed to stopRecording as reset, so true suppresses the share dialog.
   */
  private void stopPlayback(boolean background){
      try{
        // frameReady is cleared even when the status check below skips the rest.
        frameReady = false;
        if(recordingStatus==null || recordingStatus.equals("200"))
        {
          StreamController mSc = ServiceLocator.getInstance().getStreamController();
          mSc.stopFileMedia();
          mSc.stopStream();
          lastFrameTime = 0;
          // The writer is closed before the controls are reset, so tempFilePath is already set
          // when the snapshot is redrawn.
          stopRecording(background);
          
          startTimeText.setText(formatTime(0));
          
          videoSeekBar.setProgress(0);
          videoSeekBar.setSecondaryProgress(0);
          playView.setVisibility(View.VISIBLE);
          poorNetworkView.setVisibility(View.GONE);
          
          if(playbackTimer!=null){
            playbackTimer.cancel();
            playbackTimer = null;
          }
          // Puts the event snapshot back on the surface in place of the last played frame.
          if(hasSnapshot){
            loadSnapshot();
          }
        }
      }catch(Exception e){
        
      }
      
  }

  /**
   * noFrameYet true means no frame arrived at all, and false means frames stopped. Both stop
   * playback on the UI thread.
   */
  private void onPlaybackTimeout(final boolean noFrameYet)
  {
    try {
      getActivity().runOnUiThread(new Runnable() {
        public void run() {
          stopPlayback(false);
          if (noFrameYet == true) {
            DialogUtils.showMessage(getActivity(), getString(R.string.timeout_try_again), true);
          }
          else {
            DialogUtils.showMessage(getActivity(), getString(R.string.no_response), true);
          }
        }
      });
    } catch (Exception e) {

    }
  }
    
	/**
	 * Takes the writer's file name before closing it, closes and destroys the codec, then shows
	 * the share dialog on the UI thread only if a clip was requested and reset is false. If there
	 * is no wrapper, tempFilePath is left as it was.
	 */
	private void stopRecording(final boolean reset)
  {
	  synchronized (codecLock) 
	  {
      try
      {
        if (codecWrapper != null) tempFilePath = codecWrapper.getFilename();
        Log.i("History", "&&&&&&& filename="+tempFilePath);
          writing = false;
        if (codecWrapper != null)
        {
          codecWrapper.closeWriter();
          codecWrapper.destroyCodec();
          codecWrapper = null;
        }
        if (clipPending && !reset)
        {
          getActivity().runOnUiThread(new Runnable()
          {
            @Override
            public void run()
            {
              setGeneratingClip(false);
              showShareDialog();
            }
          });
        }
      }
      catch (Exception e)
      {
          writing = false;
        codecWrapper = null;
      }
	  }
  }
	
	/**
	 * Converts milliseconds to m:ss; for example 75500 gives 75 seconds, so "1:15", and 9000 gives
	 * "0:09".
	 */
	private String formatTime(int mseconds){
		int totalSeconds = mseconds/1000;
  		int minutes = totalSeconds / 60;
  		int seconds = totalSeconds % 60;

  		String ret = minutes+":";
  		if (seconds < 10){
  			ret+="0"+seconds;
  		}else{
  			ret+=seconds;
  		}
  		return ret;
	}
	
	/**
	 * Type 0 updates the played position and label and stops playback when the rounded position
	 * equals aveTime - timeOffset exactly; type 1 updates only the buffered secondary progress.
	 */
	private void updateProgressUi(final int type){
		getActivity().runOnUiThread(new Runnable() {
	          public void run() {
	        	if(type == 0){
	          startTimeText.setText(formatTime(Math.round(currentTimeSec)));
              videoSeekBar.setProgress(Math.round(currentTimeSec));
	          if(Math.round(currentTimeSec)==EventManager.getInstance().aveTime-timeOffset){
	              stopPlayback(false);
              }
	        	}else if(type == 1){
	        		videoSeekBar.setSecondaryProgress(Math.round(secondaryProgressSec));
	        	}
	          }
	    });
	}

	/**
	 * share event with event info
	 */
	private void shareMedia(String type) 
	{
		// Builds an ACTION_SEND Intent carrying shareUri as the stream, a subject naming the
		// trigger type and device, and an HTML body with the event id, time and trigger device
		// plus a line that depends on whether the type is image/jpeg.
		try{
			Intent emailIntent = new Intent(Intent.ACTION_SEND);
			
			String sensorName = triggerTypeText;

			String summry = 
              String.format(getString(R.string.sensor_value_name),
                      sensorName,opuName);
			
			emailIntent.setType(type);
			emailIntent.putExtra(Intent.EXTRA_STREAM, shareUri);
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, summry);
			StringBuilder msg = new StringBuilder();
			  
			msg.append(String.format(getString(R.string.sensor_value_name),
			      sensorName, opuName) + "<p>");
			msg.append(String.format(getString(R.string.email_event_content),
			      eventId, trigTime, trigDevice) + "<p>");
			
			if (type.equals("image/jpeg"))
      {
			  msg.append(String.format(getString(R.string.snapshot_is_shared_by), getString(R.string.app_title)));
      }
			else
			{
			  msg.append(String.format(getString(R.string.video_clip_is_shared_by), getString(R.string.app_title)));
			}
			
			emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(msg.toString()));
			startActivity(Intent.createChooser(emailIntent, getString(R.string.share)));
		}catch(Exception e){
		  e.printStackTrace();
		}
	}
	
	/**
	 * Tears down the previous event's playback and temp clip before rebinding views and ids.
	 * actionBar must already be set by onStart(); otherwise the exception is swallowed and the rest of
	 * the setup is skipped.
	 */
	public void loadEventFromIntent(Intent i) {
		try
    {
            // Stopping with reset true and deleting the temp clip first keeps a previous event's
            // recording from being offered for this one.
            stopPlayback(true);
            deleteTempFile();
            seekbarGroup = getView().findViewById(R.id.seekbarGroup);
            historyView = getView().findViewById(R.id.historyView);
  		      playView = getView().findViewById(R.id.playView);
  		      videoSeekBar = getView().findViewById(R.id.videoSeekBar);
  		      startTimeText = seekbarGroup.findViewById(R.id.start);
  		      endTimeText = seekbarGroup.findViewById(R.id.end);
  		      storageLoad = getView().findViewById(R.id.storageLoad);
  		      eventIdText = getView().findViewById(R.id.hisEventId);
  		      opuText = getView().findViewById(R.id.hisOpu);
  		      triggerDeviceText = getView().findViewById(R.id.hisTriggerDevice);
  		      triggerTypeView = getView().findViewById(R.id.hisTriggerType);
  		      triggerTimeText = getView().findViewById(R.id.hisTriggerTime);
  		      poorNetworkView = getView().findViewById(R.id.poor_network);
  		      controlsView = getView().findViewById(R.id.seekbarGroup);
  		      debugTextView = getView().findViewById(R.id.debugTextView);
  		      savingText = getView().findViewById(R.id.savingTextView);
  		      savingProgress = getView().findViewById(R.id.savingProgressBar);
            
    		    // Event identity and display data come only from Intent extras; missing ones stay
    		    // null.
    		    eventId = i.getStringExtra("eventId");
    		    opuName = i.getStringExtra("opuName");
    		    opuId = i.getStringExtra("opuId");
    		    ipcamId = i.getStringExtra("ipcamId");
    		    ipcamName = i.getStringExtra("ipcamName");
    		    trigDevice = i.getStringExtra("trig_device");
    		    trigType = i.getStringExtra("trig_type");
    		    trigTime = i.getStringExtra("trig_time");
    		    hasSnapshot = i.getBooleanExtra("hasSnapshot", false);
    			  recordingStatus = i.getStringExtra("recordingStatus");

    		    playView.setVisibility(View.VISIBLE);
    		    controlsView.setVisibility(View.VISIBLE);
    		    storageLoad.setVisibility(View.INVISIBLE);
    		    poorNetworkView.setVisibility(View.GONE);
    		    
            final boolean hasMasterFragment = i.getBooleanExtra("hasMasterFragment", false);
            // With a snapshot the seek bar group and spinner are shown and the share item enabled;
            // without one the share item is hidden.
            if (hasSnapshot)
            {
              seekbarGroup.setVisibility(View.VISIBLE);
              storageLoad.setVisibility(View.VISIBLE);
              actionBar.setItemVisible(0, true);
            }
            else
            {
              actionBar.setItemVisible(0, false);
            }
        actionBar.setTitle(ipcamName);

        eventIdText.setText(getString(R.string.event_id)+": "+eventId);
                    opuText.setText(getString(R.string.opu)+": "+opuName);
                    triggerDeviceText.setText(getString(R.string.trig_device)+": "+trigDevice);

                    triggerTypeText = "";
                    // Trigger type names are joined with commas, so two types give "A,B" and none
                    // gives an empty string.
                    for (int type : DialogUtils.getTriggerTypeResIds(trigType))
                    {
                      if (triggerTypeText.length() > 0)
                      {
                        triggerTypeText += ",";
                      }
                      triggerTypeText += getString(type);
                    }
                    triggerTypeView.setText(getString(R.string.trig_type)+": "+triggerTypeText);
                    triggerTimeText.setText(trigTime);
                    playView.setOnClickListener(new PlayClickListener());
                    
                    ServiceLocator mSl = ServiceLocator.getInstance();
                    
                      // These registrations are undone in onPause; since onResume calls this
                      // method each time, each resume adds them again.
                      mSl.getStreamController().addObserver(this);
                      mSl.registerCallback(storageHandlerKey, playbackListener);
                    EventManager.getInstance().addObserver(this);
                    DeviceManager.getInstance().addObserver(this);
                    // Loads the snapshot directly if it is cached, otherwise requests it;
                    // VIEW_SNAPSHOT_ACK in update() then loads it.
                    if(hasSnapshot&&AppConfig.mustShowThumbnail()){
                      if(!EventManager.getInstance().hasSnapshot(eventId, ipcamId)){
                        snapshotReady = false;
                        Log.i("History", "---- no snapshot for eventId:"+eventId+" ipcamId:"+ipcamId);
                        EventCommands.getInstance().requestSnapshot(eventId, ipcamId, 1, 1);
                      }else{
                        snapshotReady = true;
                        loadSnapshot();
                      }
                    }
                    ((BaseActivity) getActivity()).onEventLoaded();
                    
                    // Clip paths are cleared only after deleteTempFile has removed the old file.
                    tempFilePath = null;
                    savedFilePath = null;
                    setGeneratingClip(false);
                    
                    // A non-200 status shows its error at once and hides the share item, since
                    // nothing can be played or saved.
                    if(recordingStatus!=null&&!recordingStatus.equals("200")){
                      showErrorForCode(recordingStatus, true);
                      actionBar.setItemVisible(0, false);
                    }
                    // When the Intent says a master fragment is shown, the home button is hidden.
                    if (hasMasterFragment) {
                      actionBar.setHomeVisible(false);
            }

    		  } catch (Exception e) {
    		          
    		  }
    
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        
        return inflater.inflate(R.layout.history_video, container, false);
    }



	/**************************************
	 ** helper
	 **************************************/
	private void setViewVisibility(final TextView textView, final int visible){
		try{
			getActivity().runOnUiThread(new Runnable() {
		          public void run() {
		        	  if(textView.getVisibility() != visible){
		        		  textView.setVisibility(visible);
		        	  }
		          }
		        });
		}catch(Throwable t){
			
		}
	}
	
	/**
	 * Switches frameType to raw pixels for future writers, copies the pixel buffer from PixelCache
	 * into its cached bitmap under the bitmap's lock, then writes and draws the frame.
	 */
	private void renderVideoFrame(final VideoPacket pkt){
		if(frameType != 1){
			frameType = 1;
		}

    try
    {
      int[] buf = PixelCache.getInstance().getPixels(ssrc, pkt.getWidth(),pkt.getHeight());
      Bitmap bm = PixelCache.getInstance().getBitmap(ssrc, pkt.getWidth(),pkt.getHeight());
      
      if(bm != null){
        synchronized(bm){
          bm.setPixels(buf,0, pkt.getWidth(), 0, 0, pkt.getWidth(), pkt.getHeight());
        }
        updateVideoSize(bm.getWidth(), bm.getHeight());
        
        Log.i("History","264 bm "+videoWidth+"x"+videoHeight+"fcnt-->"+decodedFrames+",time---->"+currentTimeSec + " CmdConstants.AVE_TIME="+EventManager.getInstance().aveTime);

        synchronized (codecLock)
        {
          if(writing && codecWrapper.hasWriter() && !codecWrapper.hasWriterFailedBefore()) 
          {
            // When the writer reports BUFFER_FULL the frame is not stored, so writeRawFrame starts
            // a new clip beginning with this frame.
            int ret = codecWrapper.addVideoWriterI(buf, 0, buf.length, videoWidth, videoHeight, pkt.getFrameCount(), pkt.getTimestamp());
            // The writer's buffer is full, so the clip is restarted with this frame
            if (ret == AVCodecWrapper.BUFFER_FULL)
            {
              writeRawFrame(buf, 0, buf.length, videoWidth, videoHeight, pkt.getFrameCount(), pkt.getTimestamp());
            }
          }
        }
        showFrame(bm);
      }
      
      
    } 
    catch (Throwable e) 
    {
    } 
    
	}
	
  /**
   * Draws a decoded frame and, in debug mode, counts it for the statistics display.
   */
  private void showFrame(final Bitmap bm)
  {
    try
    {
      historyView.drawFrame(bm, frameReady);
      if(NetworkState.isDebugMode()){
        MediaUtils.countFrame(false,ssrc);
      }
    }
    catch (Throwable e)
    {
    }
  }

	/**
	 * Runs on the UI thread: resets the seek bar to a maximum of aveTime - timeOffset and parses
	 * the STATUS value, keeping 200 when it is missing or not a number.
	 */
	private void handleStatusMessage(final ActivationMessage message){
		getActivity().runOnUiThread(new Runnable() {
	          public void run() {
	        	videoSeekBar.setMax(EventManager.getInstance().aveTime-timeOffset);
	        	videoSeekBar.setProgress(0);
	            videoSeekBar.setSecondaryProgress(0);

	            startTimeText.setText(formatTime(Math.round(0.0F)));
	            // The end label shows the full aveTime, without subtracting timeOffset.
	            endTimeText.setText(formatTime(EventManager.getInstance().aveTime));
	        
                seekbarGroup.setVisibility(View.VISIBLE);
	            videoSeekBar.setVisibility(View.VISIBLE);
	            storageLoad.setVisibility(View.GONE);
	            
	            
	            String cmd = message.getType();
	            String status = message.getValue("STATUS");
	            int statuscode = 200;
	            try{
	            	statuscode = Integer.parseInt(status);
	            }catch(Exception e){
	            }
		  		    
	            StreamController mSc = ServiceLocator.getInstance().getStreamController();

                // A failed file-media ack while streaming stops the stream and discards the
                // pending clip, except for 303, which keeps streaming; for example "301" stops
                // everything and shows the file-not-found message, while "303" only shows its
                // message.
                if(cmd.equals("START_FILE_MEDIA_ACK"))
	            {
                	if(statuscode != 200){
                		if(mSc.isStreaming()){
                			if(statuscode != 303){
	                  			mSc.stopFileMedia();
	                  			mSc.stopStream();
                                setGeneratingClip(false);
                                clipPending = false;
                                stopRecording(false);
                                deleteTempFile();
                                tempFilePath = null;
	                		}
                			playbackPending = false;
                			showErrorForCode(status, playbackPending);	
                		}
	          	  	}		
	            }
	          }
	    });
	}

	/**
	 * Watchdog limits in milliseconds: 20000 for a stalled stream, with 4000 more allowed before
	 * the first frame, and 7000 before a slowdown is reported.
	 */
	private long HISTORY_CODEC_TIMEOUT=20000; 
	private long HISTORY_CODEC_THRIFT=7000; 
  /**
   * Cancels the watchdog when the buffered timestamp equals the end position exactly; any other
   * value leaves it running.
   */
  private void checkPlaybackEnd(long current){
  	if(current==(EventManager.getInstance().aveTime-timeOffset)){
            if(playbackTimer!=null){
                playbackTimer.cancel();
                playbackTimer = null;
            }
  		}
  }
  
	class PlayClickListener implements View.OnClickListener{
		@Override
		public void onClick(View v) {
			startPlayback();
		}
	}
	
	/**
	 * Runs once a second on the timer thread. With no frame yet it times out after 24000 ms; after
	 * frames, a gap over 20000 ms times out, and a gap over 7000 ms either shows code "0" or the
	 * poor-network hint.
	 */
	class PlaybackTimerTask extends TimerTask{

		@Override
		public void run() {
			long curTime = System.currentTimeMillis();
			if(lastFrameTime == 0){
				if(curTime - requestStartTime > HISTORY_CODEC_TIMEOUT+4000){
	                Log.e("History", "wait too long.... 1");
	                onPlaybackTimeout(true);
	            }
				return;
			}
			
			if(curTime - lastFrameTime > HISTORY_CODEC_TIMEOUT){
	            Log.e("History", "wait a liitle bit long.... 2");
          		onPlaybackTimeout(false);
                return;
			}else if(curTime - lastFrameTime > HISTORY_CODEC_THRIFT){
				// For example with aveFps 15 the threshold is 10 buffered frames; code "0" has no
				// message but, not being 200 or 303, restores the play button and hides the
				// spinner and hint.
				if(bufferedFrames >= VideoSettings.aveFps-5){
                    getActivity().runOnUiThread(new Runnable()
                    {
                      @Override
                      public void run()
                      {
                        showErrorForCode("0", playbackPending);
                      }
                    });
				}else{
				  setViewVisibility(poorNetworkView,View.VISIBLE);
				}
			}
		}
	}
  
	/**
	 * Only onError acts, showing the status text for its code on the UI thread; the other
	 * callbacks are ignored.
	 */
	private StreamCallback playbackListener = new StreamCallback() {
		@Override
		public void onError(String status, final int code) {
			// networkConnected is sampled once in onStart(), so status text is shown only if the network
			// was up at that point.
			if(!networkConnected){
				return;
			}
			
			getActivity().runOnUiThread(new Runnable() {
		          public void run() {
		            debugTextView.setVisibility(View.VISIBLE);
		            debugTextView.setText(StatusMessages.getMessage(code));
		          }
		    });
			
		}
		
		@Override
		public void onVideoStopped(String messageId, String opuid) {
		}
		@Override
		public void onAudioStopped(String messageId, String opuid) {
		}

		@Override
		public void onSpeed(long delay) {
		}

		@Override
		public void onStarted() {
		}
		
		@Override
        public void onStateChanged(int version) {
        }
		 
	};
     
  /**
   * Message 1 refreshes the debug statistics and reschedules itself every DELAY ms while frames
   * have arrived and debug mode is on; resetting lastFrameTime to 0 ends the loop.
   */
  private final Handler progressHandler = new Handler() {
      @Override
      public void handleMessage(Message msg) {
          switch (msg.what)
          {
              case 1:
              {
                if(lastFrameTime!=0 && NetworkState.isDebugMode()){
                  MediaUtils.showStatistics(false,debugTextView,ssrc);
                  progressHandler.sendEmptyMessageDelayed(1, DELAY);
                }
                break;
              }
          }
      }
  };
	
  /**
   * The new size is used by the next writer calls and by any writer opened after it.
   */
  private void updateVideoSize(int width, int height)
  {
    if ((videoWidth != width) || (videoHeight != height))
    {
      videoWidth = width;
      videoHeight = height;
      Log.i("History", "** bitmap wxh :"+videoWidth+"x"+videoHeight);
  }
  }
  
  /**
   * Restarts the clip when the writer is full: stop without offering to share, delete the old
   * file, open a new writer and store this frame. The caller already holds codecLock, and Java
   * monitors are reentrant, so the nested lock calls still succeed.
   */
  private void writeRawFrame(int[] buf, int iOff, int iLeng, int iWidth, int iHeight, int decodedframe, long timestamp )
  {
    // stop closes and clears the codec wrapper, so these members are cleared and are set again.
    boolean oldClipPending = clipPending;
    clipPending = false;
    
    stopRecording(false);
    deleteTempFile();
    
    startRecording();
    
    synchronized (codecLock) {
    if(writing && codecWrapper.hasWriter() && !codecWrapper.hasWriterFailedBefore())
    {
      codecWrapper.addVideoWriterI(buf, 0, buf.length, videoWidth, videoHeight, decodedframe, timestamp);
      
      // clipPending comes back only if the new writer accepted the frame; otherwise the save
      // request is dropped.
      clipPending = oldClipPending;
      
    }}
  }
  /**
   * Switches frameType to encoded frames for future writers, decodes the bytes with options from
   * MediaUtils, then writes and draws the bitmap; a frame that fails to decode is neither written
   * nor shown.
   */
  private void renderEncodedFrame(final VideoPacket pkt)
  {
    byte[] buf = pkt.getData();
    if(frameType != 3){
      frameType = 3;
    }
    
      BitmapFactory.Options opt = MediaUtils.getDecodeOptions(buf,ssrc);
    
      Bitmap bm = BitmapFactory.decodeByteArray(buf, 0, buf.length, opt);
      if(bm != null){
        updateVideoSize(bm.getWidth(), bm.getHeight());
        
        Log.i("History","bm "+videoWidth+"x"+videoHeight+"fcnt-->"+decodedFrames+",time---->"+currentTimeSec + " CmdConstants.AVE_TIME="+EventManager.getInstance().aveTime+" bufLen="+buf.length);
        
        synchronized (codecLock)
        {
          if(writing && codecWrapper.hasWriter() && !codecWrapper.hasWriterFailedBefore()) 
          {
            int ret = codecWrapper.addVideoWriterB(buf, 0, buf.length, videoWidth, videoHeight, pkt.getFrameCount(), pkt.getTimestamp());
            // The writer's buffer is full, so the clip is restarted with this frame
            if (ret == AVCodecWrapper.BUFFER_FULL)
            {
              // When the writer reports BUFFER_FULL the frame is not stored, so writeEncodedFrame
              // starts a new clip beginning with this frame.
              writeEncodedFrame(buf, 0, buf.length, videoWidth, videoHeight, pkt.getFrameCount(), pkt.getTimestamp());
            }
          }
        }
        showFrame(bm);
       
      }
      
  }
  /**
   * Same restart as writeRawFrame, but for encoded frames.
   */
  private void writeEncodedFrame(byte[] buf, int iOff, int iLeng, int iWidth, int iHeight, int decodedframe, long timestamp )
  {
    // stop closes and clears the codec wrapper, so these members are cleared and are set again.
    boolean oldClipPending = clipPending;
    clipPending = false;

    stopRecording(false);
    deleteTempFile();
    tempFilePath = null;
    
    startRecording();
    
    synchronized (codecLock) {
    if(writing && codecWrapper.hasWriter() && !codecWrapper.hasWriterFailedBefore())
    {
      codecWrapper.addVideoWriterB(buf, 0, buf.length, videoWidth, videoHeight, decodedframe, timestamp);
      clipPending = oldClipPending;
      
    }}
  }
  
  /**
   * Maps a status code to a message and shows it in an alert; 307 depends on retryNeeded, and 308
   * also hides the spinner. A code that is not a number throws and shows nothing; every other code
   * except 200 and 303 restores the play button and hides the spinner and hint.
   */
  private void showErrorForCode(String code, boolean retryNeeded)
  {
      try {
        errorMessage = "";
        if (Integer.parseInt(code) == 301) 
        {
          errorMessage = getString(R.string.file_not_found);
        }
        else if (Integer.parseInt(code) == 302) {
          errorMessage = getString(R.string.vieo_is_saving);
        }
        else if (Integer.parseInt(code) == 303) {
          errorMessage = getString(R.string.allow_max_visit);
        }
        else if (Integer.parseInt(code) == 304) {
          errorMessage = getString(R.string.fail_due_to_poor_network);
        }
        else if (Integer.parseInt(code) == 305) 
        {
          errorMessage = getString(R.string.writing_error);
        }
        else if (Integer.parseInt(code) == 306) 
        {
          errorMessage = getString(R.string.no_storage_disk);
        }
        else if (Integer.parseInt(code) == 307) 
        {
          if (retryNeeded)
          {
            errorMessage = getString(R.string.insufficient_storage);
          }
          else
          {
            errorMessage = getString(R.string.flash_drive_offline);
          }
        }
        else if (Integer.parseInt(code) == 308) 
        {
          errorMessage = getString(R.string.ipcam_offline_when_event);
          storageLoad.setVisibility(View.INVISIBLE);
        }
        else if (Integer.parseInt(code) == 309) {
          errorMessage = getString(R.string.file_not_found_309);
        }
        else if (Integer.parseInt(code) == 310) {
          errorMessage = getString(R.string.file_not_found_310);
        }
        else if (Integer.parseInt(code) == 311) {
          errorMessage = getString(R.string.hbr_out_plan);
        }
        else if (Integer.parseInt(code) == 312) {
          errorMessage = getString(R.string.replay_unavail_3g);
        }
        else if (Integer.parseInt(code) == 313) {
          errorMessage = getString(R.string.replay_unavail_3g_313);
        }
        else if (Integer.parseInt(code) == -101) {
          errorMessage = getString(R.string.network_error);
        }
        else if (Integer.parseInt(code) == 8320) {
          errorMessage = getString(R.string.ipcam_local_storage_offline);
        }
        
        if (StringUtils.isNotEmpty(errorMessage)) {
          DialogUtils.createAlertDialog(getActivity(), R.string.error, 
              errorMessage, R.string.ok, new DialogInterface.OnClickListener() 
              {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                  }
              }).show();
        }
        if (Integer.parseInt(code) != 200  && Integer.parseInt(code) != 303)
        {
          playView.setVisibility(View.VISIBLE);
          storageLoad.setVisibility(View.GONE);
          poorNetworkView.setVisibility(View.GONE);
        }       
      } catch (Exception e) {
      }
    
  }
  
  /**
   * Message chosen by the last showErrorForCode call; empty when the code has no message.
   */
  String errorMessage = "";
  
  /**
   * Media-scans the saved file to get a content uri; a null uri ends here. An image is then shared
   * through shareSnapshot and a video through shareVideo, which also records the uri so later save
   * requests reshare it.
   */
  private void shareScannedFile(final ShareFile file) {
    String[] filePaths = new String[1];
    filePaths[0] = file.getPath();
    MediaScannerConnection.scanFile(getActivity(), filePaths, null, new MediaScannerConnection.OnScanCompletedListener() {
      public synchronized void onScanCompleted(String path, final Uri uri) {
          Log.d("History", "Scan completed, path "+path+" uri "+uri);
          if (uri != null)
          {
            // The scanner calls back on its own thread, so the share is shown on the UI thread.
            getActivity().runOnUiThread(new Runnable() {
              public void run() {
                shareUri = uri;
                if(file.isImage())
                {
                  shareSnapshot();
                }
                else if(file.isVideo())
                {
                  shareVideo();
                  shareVideoUri = uri;
                }
              }
            });
          }
      }
    });
  }
  /**
   * Dismisses any earlier confirmation dialog first, so only one is open at a time and the field
   * always holds the current one.
   */
  public void showConfirmDialog(final DialogInterface.OnClickListener listener)
  {
    if (shareDialog != null)
    {
      shareDialog.dismiss();
      shareDialog = null;
    }
    shareDialog = DialogUtils.createShareConfirmDialog(getActivity(), listener);
    shareDialog.show();
  }

}
