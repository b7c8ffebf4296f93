/*
 * Lets the user choose a capture source, output size, four picture adjustments, a bitrate and a
 * live-stream destination for the device behind GlobalData.GlobalHs602Controller, then stores the
 * result in GlobalData and in a settings file. Blocking controller and network calls run on worker
 * threads and report back through mHandler, whose switch on message codes does the dialog, toast
 * and spinner work on the main thread. onCreate builds the widgets, and each onResume copies the
 * cached remote values from GlobalData into them through newUpdateRemoteConfigs and UpdateSetting;
 * only after that does createFinishFlag let the listeners react. Picking a source re-detects the
 * input timing into nowRect, which rebuilds the size spinner and then the bitrate spinner.
 * onClickSet turns the spinners and nowRect into width, height, bitrate and frame rate, while the
 * channel dialog feeds SaveLiveInfoToHS602, which pushes an RTMP URL and key.
 */
package com.calmebex.gameshare;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.pelmevex.pmplayer.PmpController;
import com.calmebex.hs602controller.Hs602Controller;
import com.calmebex.hs602controller.WebStreamUtils;

/**
 * An Activity whose layout has onClick handlers bound to onClickDefault, onClickGetChannels and
 * onClickSet, since they are public and take a View.
 */
public class Hs602SettingsActivity extends Activity {
    private static final String LOG_TAG = Hs602SettingsActivity.class.getSimpleName();

    /**
     * Positions match SRC_IDX_YPBPR (0) and SRC_IDX_HDMI (1); setSrc, onClickSet, UpdateSetting
     * and the source listener turn them into device source codes 2 and 3. The leading spaces only
     * pad the spinner text.
     */
    private static final String[] SRC_LIST = {
        " YPbPr", " HDMI"
    };
    /**
     * Not final: onCreate replaces it with new labels and then points it at SIZE_LIST_720 or
     * SIZE_LIST_640_480. Being static, the replacement lasts for the whole process. Positions
     * match SIZE_IDX_480_576 and SIZE_IDX_1280X720.
     */
    private static String[] SIZE_LIST = {
        "480/576", "  720  "
    };
    
    /**
     * One-entry lists offer only the 480/576 size; onCreate relabels this one and the other size
     * lists before any adapter uses them.
     */
    private static String[] SIZE_LIST_640_480 = {
        "480/576"
    };
    private static String[] SIZE_LIST_480 = {
        "480/576"
    };
    /**
     * changeResolution uses this two-entry list when nowRect is at least 720 high, and
     * SIZE_LIST_576 otherwise.
     */
    private static String[] SIZE_LIST_720 = {
        "480/576", "  720  "
    };
    private static String[] SIZE_LIST_1080 = {
        "480/576", "  720  "
    };
    private static String[] SIZE_LIST_576 = {
        "480/576"
    };
    
    /**
     * Labels for the 480/576 size; setBitrate and onClickSet map positions 0..4 to 500, 1000,
     * 2000, 3000 and 5000, so the unit is thousandths of the M shown in the label.
     */
    private static String[] BITRATE_LIST_5M = {
        "0.5M", "  1M", "  2M", "  3M", "  5M"
    };
    /**
     * Labels for the 720 size; positions 0..4 map to 1000, 2000, 3000, 5000 and 8000. Position 3
     * means 5000 here but 3000 in BITRATE_LIST_5M.
     */
    private static String[] BITRATE_LIST_8M = {
        "  1M", "  2M", "  3M", "  5M", "  8M"
    };
    /**
     * Six entries, used only as the first bitrate adapter in onCreate until changeBitrate swaps in
     * a five-entry list.
     */
    private static String[] BITRATE_LIST_15M = {
        "  1M", "  2M", "  3M", "  5M", "  8M", " 15M"
    };
    private static String[] BITRATE_LIST_20M = {
        "  1M", "  2M", "  3M", "  5M", "  8M", " 15M", " 20M"
    };
    /**
     * Frame rates for a 60 Hz input, indexed by bitrate spinner position 0..4 through checkFPS:
     * the lowest bitrate gets 15 fps, positions 2 to 4 get 30. Five entries, so position 5 would
     * be out of range.
     */
    static private int[] FPS_LIST_60HZ = {
    		15, 24, 30, 30, 30
    };
    /**
     * Frame rates for a 50 Hz input, same indexing: 12, 20, then 25 from position 2 on.
     */
    static private int[] FPS_LIST_50HZ = {
    		12, 20, 25, 25, 25
    };
    /**
     * Frame rates for a 24 Hz input; checkFPS also falls back to this table for any other rate,
     * such as 30.
     */
    static private int[] FPS_LIST_24HZ = {
    		12, 19, 24, 24, 24
    };
    /**
     * Same values as the 50 Hz table, for 25 Hz inputs.
     */
    static private int[] FPS_LIST_25HZ = {
    		12, 20, 25, 25, 25
    };
    
    /**
     * Message codes for mHandler. SHOW_PROGRESS_DIALOG, SHOW_DIALOG, DONT_LEAVE and
     * GET_RTMPINFO_FAIL carry "title" and "msg" in the message Bundle; SET_DIALOG_MSG and
     * SHOW_TOAST carry a String in msg.obj.
     */
    private static final int UI_SHOW_PROGRESS_DIALOG = 0;
    private static final int UI_SET_DIALOG_MSG = 1;
    private static final int UI_DISMISS_DIALOG = 2;
    private static final int UI_SHOW_TOAST = 3;
    private static final int UI_SHOW_DIALOG = 4;
    private static final int UI_SET_CONFIGS_AS_REMOTE = 5;
    private static final int UI_UPDATE_CHANNEL_LIST_SPINNER = 6;
    private static final int UI_SAVE_LIVE_INFO_TO_HS602 = 7;
    private static final int UI_UPDATE_USER_INFO = 8;
    private static final int UI_GET_RTMPINFO_FAIL = 9;
    private static final int UI_QUERY_RTMP_STATUS_LOOP = 10;
    private static final int UI_UPDATE_SIZE_OPTION = 11;
    private static final int UI_SHOW_DIALOG_DONT_LEAVE = 12;
    private static final int UI_UPDATE_SOURCE = 13;
    private static final int UI_CAN_NOT_DETECT_YPbPr = 14;
    private static final int UI_CAN_NOT_DETECT_HDMI = 15;
    /**
     * HANDLER_SAVE_FINISH is 22, so codes 18 to 21 are free in this switch.
     */
    private static final int HANDLER_HDCP_ON = 16;
    private static final int HANDLER_SET_RTMP_ON_OFF = 17;
    private static final int HANDLER_SAVE_FINISH = 22;
    /**
     * Spinner positions for the two sources; the device itself uses codes 2 (YPbPr) and 3 (HDMI).
     */
    private static final int SRC_IDX_YPBPR = 0;
    private static final int SRC_IDX_HDMI = 1;
    /**
     * Spinner positions for the two sizes; the pixel sizes come from nowRect and onClickSet, not
     * from these numbers.
     */
    private static final int SIZE_IDX_480_576 = 0;
    private static final int SIZE_IDX_1280X720 = 1;
    
    /**
     * Set to this activity in onCreate; used for adapters, dialogs and the save toast.
     */
    private Context context;
    private Spinner mSpinnerSrc;
    private Spinner mSpinnerSize;
    private Spinner mSpinnerBitrate;
    private ProgressDialog mProgressDialog;
    private SeekBar mSbBrightness;
    private SeekBar mSbContrast;
    private SeekBar mSbHue;
    private SeekBar mSbSaturation;
    private TextView mTvBrightness;
    private TextView mTvContrast;
    private TextView mTvHue;
    private TextView mTvSaturation;
    private int resolutionType = 0;
    /**
     * Gates the seek-bar, source and size listeners so that widget changes during loading do
     * nothing. Set by newUpdateRemoteConfigs and UpdateSetting and not cleared again in this
     * class, so after the first resume the programmatic selections in UpdateSetting do reach the
     * listeners.
     */
    private boolean createFinishFlag = false;
    /**
     * Local copies of the GlobalData cache, filled by newUpdateRemoteConfigs and read by
     * UpdateSetting; mRemoteSrc uses device codes 2 and 3.
     */
    private int mRemoteSrc;
    /**
     * Two entries, [width, height], created in newUpdateRemoteConfigs.
     */
    private int[] mRemoteSize;
    private int mRemoteBrightness;
    private int mRemoteContrast;
    private int mRemoteHue;
    private int mRemoteSaturation;
    private int mRemoteBitrate;
    /**
     * Loop condition of the RTMP polling thread started from mHandler: it keeps polling while this
     * is above 0 and is overwritten by each poll.
     */
    private int mRemoteRtmp;
    private int SSrc = 0;
    private int SSize = 0;
    private int SBrightness = 0;
    private int SContrast = 0;
    private int SHue = 0;
    private int SSaturation = 0;
    private int SWebsite = 0;
    private String SUsername = "";
    private String SPassword = "";
    /**
     * Views of the stream section, looked up once in onCreate.
     */
    private LinearLayout mLlStreamLocations = null;
    private LinearLayout mLlStreamChannels = null;
    private LinearLayout mUSTREAMChannels = null;
    private TextView mTvStreamAccount = null;
    private TextView mTvStreamPassword = null;
    private TextView mChannelName = null;   //RTMP Channel Name
    private TextView mChannelTitle = null;  //Channel Name Title
    /**
     * The account field; on website position 2 it holds the RTMP URL instead.
     */
    private EditText UserName = null;       //User Name (RTMP)
    /**
     * The password field; on website position 2 it holds the stream key instead.
     */
    private EditText Password = null;       //Password (RTMP)
    /**
     * Website spinner, positions 0, 1 and 2 as listed in onCreate; the same view as the local
     * spWebsite there.
     */
    private Spinner Website = null;         //Website, like Ustream (RTMP)
    /**
     * Entries shown in the channel dialog; set by onClickGetChannels or by the Ustream worker
     * thread, read on the main thread by the handler and indexed by setNewStreaming.
     */
    String[] mChannels = null;
    private Button GetChannelButton = null;
    /**
     * The detected input frame size and refresh rate. Starts at 0x0 and 60 Hz in onCreate, is
     * replaced from GlobalData on resume and after each successful source detection, and drives
     * changeResolution, setBitrate, onClickSet and checkFPS.
     */
    private ResolutionData nowRect;
    boolean queryUserWhatToUseFlag = false;
    /**
     * True once Set or a channel save has run since the last onResume; onPause resends the cached
     * source to the device only while it is false.
     */
    private boolean setClickedFlag = false;
    private int isHDCP = 0;
    public boolean queryFlag = false;
    /**
     * Keeps the number label next to each of the four picture bars in step with the bar; the bar's
     * view id selects the label.
     */
    private SeekBar.OnSeekBarChangeListener mOnSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStopTrackingTouch(SeekBar sb) {
            // onStopTrackingTouch updates the label whatever createFinishFlag is, so a finished
            // drag always shows its value.
            switch (sb.getId()) {
                case R.id.sb_brightness:
                    mTvBrightness.setText("" + sb.getProgress());
                    break;
                case R.id.sb_contrast:
                    mTvContrast.setText("" + sb.getProgress());
                    break;
                case R.id.sb_hue:
                    mTvHue.setText("" + sb.getProgress());
                    break;
                case R.id.sb_saturation:
                    mTvSaturation.setText("" + sb.getProgress());
                    break;
                default:
                    Log.e(LOG_TAG, "Impossible to reach there :(");
                    break;
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar arg0) {
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            
            // onCreate calls setProgress(128) before the label fields are looked up; with the flag
            // still false those calls leave the labels alone, and UpdateSetting writes them
            // directly.
            if (createFinishFlag == true) {
                switch (seekBar.getId()) {
                    case R.id.sb_brightness:
                        mTvBrightness.setText("" + seekBar.getProgress());
                        break;
                    case R.id.sb_contrast:
                        mTvContrast.setText("" + seekBar.getProgress());
                        break;
                    case R.id.sb_hue:
                        mTvHue.setText("" + seekBar.getProgress());
                        break;
                    case R.id.sb_saturation:
                        mTvSaturation.setText("" + seekBar.getProgress());
                        break;
                    default:
                        Log.e(LOG_TAG, "Impossible to reach there :(");
                        break;
                }
            }
        }
    };
    
    /**
     * Set by the source listener when the input cannot be detected.
     */
    private boolean skipFlag = false;
    private int prePosition = 0;
    
    /**
     * When the user picks a source, switches the device to it on a worker thread, takes the
     * resolution code it reports, stores the matching size in nowRect and rebuilds the size and
     * bitrate spinners through UI_UPDATE_SIZE_OPTION.
     */
    private AdapterView.OnItemSelectedListener mOnSourceItemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            
        	// A selection made while loading does not switch the device.
        	if (createFinishFlag == true) {
        		// The progress dialog is shown through the handler; the worker later dismisses it
        		// with UI_DISMISS_DIALOG.
        		Message msg = mHandler.obtainMessage(UI_SHOW_PROGRESS_DIALOG);
                Bundle data = msg.getData();
                data.putCharSequence("title", getString(R.string.Check_Resolution___));
                data.putCharSequence("msg", getString(R.string.Please_wait___));
                msg.sendToTarget();
                            
                // The two branches differ only in the device code (2 or 3) and in which warning
                // they post.
                if(position == SRC_IDX_YPBPR) {
                    new Thread() {
                        @Override
                        public void run() {
                            // setSrcDynamic can take up to 12 tries with 500 ms pauses, about 6
                            // seconds, which is why it runs here and not on the main thread.
                            int resType = setSrcDynamic(2);
                            // EUnknow (22) means no signal timing was found on the chosen input.
                            if(resType == Resolution.EUnknow)
                            {
                            	// Only the frame size falls back to 720x480; nowRect keeps its
                            	// previous refresh rate and the size spinner is not rebuilt.
                            	nowRect.rect.set(0, 0, 720, 480);
                                // Dismissing first keeps the progress dialog from sitting over the
                                // warning posted next.
                                mHandler.sendEmptyMessage(UI_DISMISS_DIALOG);
                                
                                Message msg1 = mHandler.obtainMessage(UI_CAN_NOT_DETECT_YPbPr);
                                msg1.sendToTarget();
                                
                                skipFlag = true;
                            }
                            else
                            {
                            	// For example code 1 gives 1280x720 at 60 Hz, so the size spinner
                            	// will offer 720; code 7 gives 720x576 at 50 Hz and only 480/576.
                            	nowRect = checkResolution(resType);
                            	
                            	// The handler runs changeResolution and then changeBitrate on the
                            	// main thread, in that order, because the bitrate list depends on
                            	// the size selection.
                            	Message msg = mHandler.obtainMessage(UI_UPDATE_SIZE_OPTION);
                                msg.sendToTarget();
                            	
                                // Messages are handled in posting order, so the spinners are
                                // rebuilt before the dialog goes away.
                                mHandler.sendEmptyMessage(UI_DISMISS_DIALOG);
                            }
                        }
                    }.start();
                } else {
                    new Thread() {
                        @Override
                        public void run() {
                        	// Same flow as the YPbPr branch with source code 3 and the HDMI
                        	// warning.
                        	int resType = setSrcDynamic(3);
                            if(resType == Resolution.EUnknow)
                            {
                            	nowRect.rect.set(0, 0, 720, 480);
                                mHandler.sendEmptyMessage(UI_DISMISS_DIALOG);
                                
                                Message msg1 = mHandler.obtainMessage(UI_CAN_NOT_DETECT_HDMI);
                                msg1.sendToTarget();
                                
                                skipFlag = true;
                            }
                            else
                            {
                            	nowRect = checkResolution(resType);
                            	Message msg = mHandler.obtainMessage(UI_UPDATE_SIZE_OPTION);
                                msg.sendToTarget();
                                
                                mHandler.sendEmptyMessage(UI_DISMISS_DIALOG);
                            }
                        }
                    }.start();
                }
            }
        }
    };
    
    /**
     * Re-picks the bitrate list whenever the user changes the size, since 480/576 and 720 have
     * different bitrate steps.
     */
    private AdapterView.OnItemSelectedListener mOnSizeItemSelectedListener = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            
        	if (createFinishFlag == true) {
                changeBitrate();
                
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };
    
    /**
     * Created as a field initializer, so it binds to the main thread's Looper and its
     * handleMessage runs there, even for messages sent from worker threads.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        private final String LOG_TAG = Hs602SettingsActivity.LOG_TAG + ".mUiHandler";

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
               
            	// Replaces any progress dialog already showing, so at most one is open.
            	case UI_SHOW_PROGRESS_DIALOG:
                    if (mProgressDialog != null){
                        mProgressDialog.dismiss();
                    }
                    
                    Bundle data = msg.getData();
                    String diaTitle = data.getString("title");
                    String diaMsg = data.getString("msg");
                    
                    mProgressDialog = ProgressDialog.show(Hs602SettingsActivity.this, diaTitle, diaMsg);
                    break;
                    
                // Clearing the field makes later SET_DIALOG_MSG and DISMISS messages no-ops until
                // a new dialog is shown.
                case UI_DISMISS_DIALOG:
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                        mProgressDialog = null;
                    }
                    break;
                    
                case UI_SET_DIALOG_MSG:
                    if (mProgressDialog != null) {
                        // msg.obj must be a String here, or the cast throws.
                        mProgressDialog.setMessage((String) msg.obj);
                    }
                    break;
                    
                case UI_SHOW_TOAST:
                    Toast.makeText(Hs602SettingsActivity.this, (String) msg.obj, Toast.LENGTH_SHORT).show();
                    break;
                    
                // A non-cancelable dialog whose OK closes the whole activity; SaveLiveInfoToHS602
                // uses it after a successful save.
                case UI_SHOW_DIALOG:
                    final AlertDialog.Builder dialog = new AlertDialog.Builder(Hs602SettingsActivity.this);
                    data = msg.getData();
                    diaTitle = data.getString("title");
                    diaMsg = data.getString("msg");
                    dialog.setTitle(diaTitle);
                    dialog.setMessage(diaMsg);
                    dialog.setCancelable(false);
                    dialog.setNegativeButton(getString(R.string.OK), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which) 
                        {
                            dialog.dismiss();
                            finish();
                        }
                    });
                    dialog.show();
                    break;
                    
                // Re-applies the mRemote* fields to the widgets.
                case UI_SET_CONFIGS_AS_REMOTE:
                    UpdateSetting();
                    break;
                
                // Lists mChannels in a dialog; picking entry i calls SaveLiveInfoToHS602(i), which
                // builds the RTMP URL and key for that entry. The field is read, not msg.obj, and
                // an empty array shows nothing.
                case UI_UPDATE_CHANNEL_LIST_SPINNER:
                    if (mChannels.length > 0) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle(getString(R.string.Channel));
                        builder.setItems(mChannels, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int index) {
                            	SaveLiveInfoToHS602(index);
                                dialog.dismiss();
                            }
                        });
                        builder.setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
                            
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });

                        AlertDialog alertDialog = builder.create();
                        alertDialog.show();
                    }
                    break;
                    
                case UI_SAVE_LIVE_INFO_TO_HS602:
                	
                	break;
                	
                case UI_UPDATE_USER_INFO:
                    
                    break;
                    
                // Unlike UI_SHOW_DIALOG, OK only dismisses, so the user stays on the settings
                // screen to correct the account.
                case UI_GET_RTMPINFO_FAIL:
                    AlertDialog.Builder failDialog = new AlertDialog.Builder(Hs602SettingsActivity.this);
                    Bundle data_getRTMPInfoFail = msg.getData();
                    String diaTitle_getRTMPInfoFail = data_getRTMPInfoFail.getString("title");
                    String diaMsg_getRTMPInfoFail = data_getRTMPInfoFail.getString("msg");
                    failDialog.setTitle(diaTitle_getRTMPInfoFail);
                    failDialog.setMessage(diaMsg_getRTMPInfoFail);
                    failDialog.setCancelable(false);
                    failDialog.setNegativeButton(getString(R.string.OK), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which) 
                        {
                            dialog.dismiss();
                        }
                    });
                    failDialog.show();
                    // falls through: also starts the RTMP status polling
                    
                case UI_QUERY_RTMP_STATUS_LOOP:
                    // Polls the device every 2 seconds and stops once cmdGetRtmp returns 0 or
                    // less; if mRemoteRtmp is already 0 or less the thread ends at once.
                    new Thread() {

                        @Override
                        public void run() {
                            while (mRemoteRtmp > 0) {
                                mRemoteRtmp = GlobalData.GlobalHs602Controller.cmdGetRtmp();
                                try {
                                    Thread.sleep(2000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                    }.start();
                    break;
                    
                case HANDLER_SET_RTMP_ON_OFF:
                    break;
                    
                // Runs after a source detection: the size list first, then the bitrate list that
                // depends on it.
                case UI_UPDATE_SIZE_OPTION:
                    changeResolution();
                    changeBitrate();
                    break;
                    
                // Same layout as UI_SHOW_DIALOG except OK only dismisses, leaving the activity
                // open.
                case UI_SHOW_DIALOG_DONT_LEAVE:
                    final AlertDialog.Builder DONTLEAVE = new AlertDialog.Builder(Hs602SettingsActivity.this);
                    data = msg.getData();
                    diaTitle = data.getString("title");
                    diaMsg = data.getString("msg");
                    DONTLEAVE.setTitle(diaTitle);
                    DONTLEAVE.setMessage(diaMsg);
                    DONTLEAVE.setCancelable(false);
                    DONTLEAVE.setNegativeButton(getString(R.string.OK), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which) 
                        {
                            dialog.dismiss();
                        }
                    });
                    DONTLEAVE.show();
                    break;
                    
                case UI_UPDATE_SOURCE:
                	
                	// Uses the same code-to-position mapping as UpdateSetting: 2 to YPbPr, 3 to
                	// HDMI; any other code only logs.
                	switch (mRemoteSrc) {
                        case 2:
                            mSpinnerSrc.setSelection(SRC_IDX_YPBPR);
                            break;
                            
                        case 3:
                            mSpinnerSrc.setSelection(SRC_IDX_HDMI);
                            break;
                            
                        default:
                            Log.wtf(LOG_TAG, "Invalid source: " + mRemoteSrc);
                            break;
                    }
                    
                    break;
                    
                // Shown when YPbPr detection returns EUnknow; nowRect has already fallen back to
                // 720x480.
                case UI_CAN_NOT_DETECT_YPbPr:
                    AlertDialog.Builder DIA_UI_CAN_NOT_DETECT_YPbPr = new AlertDialog.Builder(Hs602SettingsActivity.this);
                    DIA_UI_CAN_NOT_DETECT_YPbPr.setTitle(getString(R.string.Warning));
                    DIA_UI_CAN_NOT_DETECT_YPbPr.setMessage(getString(R.string.Please_check_the_input_of_YPbPr_));
                    DIA_UI_CAN_NOT_DETECT_YPbPr.setCancelable(false);
                    DIA_UI_CAN_NOT_DETECT_YPbPr.setNegativeButton(getString(R.string.OK), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which) 
                        {
                            dialog.dismiss();
                        }
                    });
                    DIA_UI_CAN_NOT_DETECT_YPbPr.show();
                    break;
                    
                // Shown when HDMI detection returns EUnknow, with the same fallback.
                case UI_CAN_NOT_DETECT_HDMI:
                    AlertDialog.Builder DIA_UI_CAN_NOT_DETECT_HDMI = new AlertDialog.Builder(Hs602SettingsActivity.this);
                    DIA_UI_CAN_NOT_DETECT_HDMI.setTitle(getString(R.string.Warning));
                    DIA_UI_CAN_NOT_DETECT_HDMI.setMessage(getString(R.string.Please_check_the_input_of_HDMI_));
                    DIA_UI_CAN_NOT_DETECT_HDMI.setCancelable(false);
                    DIA_UI_CAN_NOT_DETECT_HDMI.setNegativeButton(getString(R.string.OK), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which) 
                        {
                            dialog.dismiss();
                        }
                    });
                    DIA_UI_CAN_NOT_DETECT_HDMI.show();
                    break;
                    
                case HANDLER_HDCP_ON:
                    AlertDialog.Builder hdcpdialog = new AlertDialog.Builder(Hs602SettingsActivity.this);
                    hdcpdialog.setTitle(getString(R.string.Warning));
                    hdcpdialog.setMessage(getString(R.string.Cannot_do_Live_Stream_with_HDCP_content_));
                    hdcpdialog.setCancelable(false);
                    hdcpdialog.setNegativeButton(getString(R.string.OK), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which) 
                        {
                            dialog.dismiss();
                        }
                    });
                    hdcpdialog.show();
                    break;
                    
                // Closes the Set flow: onClickSet disabled the Get Channel button and this
                // re-enables it.
                case HANDLER_SAVE_FINISH:
                	Toast.makeText(context, getString(R.string.Save_Success_0021_0021), Toast.LENGTH_SHORT).show();
                	GetChannelButton.setEnabled(true);
                	break;
                    
                default:
                    Log.wtf(LOG_TAG, "Invalid UI case :(");
                    break;
            }
        }
    };
    
    /**
     * Maps the source spinner to device code 2 or 3 and sends cmdSetSource, confirming with
     * cmdGetSource, up to 12 times with 500 ms pauses. Returns true and caches the code in
     * GlobalData.mRemoteSrc once the read-back matches; returns false if no trial matches or the
     * position is neither source.
     */
    private boolean setSrc() {
        boolean result = false;
        int src = 0x00;
        switch (mSpinnerSrc.getSelectedItemPosition()) {
            case SRC_IDX_YPBPR:
                src = 2;
                break;
            case SRC_IDX_HDMI:
                src = 3;
                break;
            default:
                Log.e(LOG_TAG, "Impossible to get there :(");
                return result;
        }
        
        for (int i = 0; i < 12; i++) {
            Log.d(LOG_TAG, "Command set src trial: " + i);
            GlobalData.GlobalHs602Controller.cmdSetSource(src);
            if(GlobalData.GlobalHs602Controller.cmdGetSource() == src) {
            	GlobalData.mRemoteSrc = src;
            	Log.i(LOG_TAG, "Set src succeeded :)");
            	result = true;
            	break;
            } else {
            	try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
            }
            
            // A success on the last trial breaks before this point, so the warning is logged only
            // when all 12 trials fail.
            if(i == 11) {
            	Log.w(LOG_TAG, "Command set src might not received by remote :(");
            }
        }
        return result;
    }
    
    /**
     * Like setSrc but sends cmdNewSetSource, whose return value is the resolution code that is
     * returned here. If no trial is confirmed, the value from the last trial is returned anyway.
     * GlobalData.mRemoteSrc is not updated, which is what lets onPause restore the cached source.
     */
    private int setSrcDynamic(int src) {
        int newResolution = 0;
    	for (int i = 0; i < 12; i++) {
           Log.d(LOG_TAG, "Command set src trial: " + i);
           newResolution = GlobalData.GlobalHs602Controller.cmdNewSetSource(src);
           if(GlobalData.GlobalHs602Controller.cmdGetSource() == src) {
           	Log.i(LOG_TAG, "Set src succeeded :)");
           	return newResolution;
           } else {
           	try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
           }
           
           if(i == 11) {
           	Log.w(LOG_TAG, "Command set src might not received by remote :(");
           }
        }
        return newResolution;
    }
    
    /**
     * Sends nowRect's size, for example 1280x720, and caches width and height in GlobalData only
     * when the command reports success.
     */
    private boolean setSize() {
        boolean result = GlobalData.GlobalHs602Controller.cmdSetSize(nowRect.rect.width(), nowRect.rect.height());
        if (result == true) {
        	GlobalData.mRemoteWidth = nowRect.rect.width();
        	GlobalData.mRemoteHeight = nowRect.rect.height();
        }
        return result;
    }
    
    /**
     * Sends the bar's value, 0..255, and caches it in GlobalData only on success; the three
     * methods below follow the same pattern.
     */
    private boolean setBrightness() {
        boolean result = false;
        int value = mSbBrightness.getProgress();
        result = GlobalData.GlobalHs602Controller.cmdSetBrightness(value);
        if (result == true) {
        	GlobalData.mRemoteBrightness = value;
        }
        return result;
    }
    
    /**
     * Same pattern as setBrightness for contrast.
     */
    private boolean setContrast() {
        boolean result = false;
        int value = mSbContrast.getProgress();
        result = GlobalData.GlobalHs602Controller.cmdSetContrast(value);
        if (result == true) {
        	GlobalData.mRemoteContrast = value;
        }
        return result;
    }
    
    /**
     * Same pattern as setBrightness for hue.
     */
    private boolean setHue() {
        boolean result = false;
        int value = mSbHue.getProgress();
        result = GlobalData.GlobalHs602Controller.cmdSetHue(value);
        if (result == true) {
        	GlobalData.mRemoteHue = value;
        }
        return result;
    }
    
    /**
     * Same pattern as setBrightness for saturation.
     */
    private boolean setSaturation() {
        boolean result = false;
        int value = mSbSaturation.getProgress();
        result = GlobalData.GlobalHs602Controller.cmdSetSaturation(value);
        if (result == true) {
        	GlobalData.mRemoteSaturation = value;
        }
        return result;
    }
    
    /**
     * Turns the bitrate position into a number using nowRect's width: 1280 or wider uses the 720
     * steps (position 0 gives 1000), narrower uses the 480/576 steps (position 0 gives 500). A
     * position outside 0..4 leaves 0, which is sent as is. onClickSet chooses the table from the
     * size spinner instead.
     */
    private boolean setBitrate() {
        boolean result = false;
        int value = 0;
        if(nowRect.rect.width() >= 1280) {
            switch (mSpinnerBitrate.getSelectedItemPosition()) {
                case 0: value = 1000;   break;
                case 1: value = 2000;   break;
                case 2: value = 3000;   break;
                case 3: value = 5000;   break;
                case 4: value = 8000;   break;
                default:                break;
            }
        } else {
            switch (mSpinnerBitrate.getSelectedItemPosition()) {
                case 0: value = 500;    break;
                case 1: value = 1000;   break;
                case 2: value = 2000;   break;
                case 3: value = 3000;   break;
                case 4: value = 5000;   break;
                default:                break;
            }
        }
        
        result = GlobalData.GlobalHs602Controller.cmdSetBitrate(value);
        if (result == true) {
        	GlobalData.mRemoteBitrate = value;
        }
        return result;
    }
    
    /**
     * Builds an RTMP URL and key from the stream views. Returns 0 on empty account or password or
     * when no URL and key can be had, 2 when Ustream is chosen but its channel spinner has no
     * adapter, and 1 after storing the values in GlobalData and sending them to the device.
     */
    private int setStreaming() {
        String url = null;
        String key = null;
        Spinner spWebsite = (Spinner) findViewById(R.id.sp_stream_website);
        int selectedWeb = spWebsite.getSelectedItemPosition();
        EditText etAccount = (EditText) findViewById(R.id.et_stream_account);
        String account = etAccount.getText().toString();
        EditText etPassword = (EditText) findViewById(R.id.et_stream_password);
        String password = etPassword.getText().toString();
        Spinner spLocations = (Spinner) findViewById(R.id.sp_twitch_location);
        int location = spLocations.getSelectedItemPosition();
        Spinner spChannels = (Spinner) findViewById(R.id.sp_stream_channels);
        String channel = (String) spChannels.getSelectedItem();
        String[] tmp;
        
        // Every website needs both fields, including position 2 where they hold URL and key.
        if (account.length() <= 0 || password.length() <= 0) {
            return 0;
        } else if (selectedWeb == 1 && spChannels.getAdapter() == null) {
            return 2;
        } else if (selectedWeb == 0) {
            GlobalData.RTMPChannel = WebStreamUtils.TWITCH_LOCATION_LIST[location];
            url = WebStreamUtils.TWITCH_RTMP_URL_LIST[location];
            key = WebStreamUtils.twitchGetKey(account, password);
        } else if (selectedWeb == 1) {
            GlobalData.RTMPChannel = channel;
            tmp = WebStreamUtils.ustreamGetUrlAndKey(channel, account, password);
            if (tmp == null) {
                return 0;
            }
            url = tmp[0];
            key = tmp[1];
        } else if (selectedWeb == 2) {
            GlobalData.RTMPChannel = getString(R.string.Custom);
            url = account;
            key = password;
        } else {
            return 0;
        }
        
        Log.d(LOG_TAG, "url = \"" + url + "\"");
        // A key containing "offair" keeps only the text before its first occurrence, so
        // "abc123offair" becomes "abc123".
        if (url == null || key == null) {
            return 0;
        } else if (key.contains("offair")) {
            key = key.split("offair")[0];
        }
        
        // Cached before sending so UpdateSetting and the website listener can refill the fields on
        // the next visit.
        GlobalData.RTMPUrl = url;
        GlobalData.RTMPKey = key;
        GlobalData.RTMPWebsite = selectedWeb;
        GlobalData.RTMPUsername = account;
        GlobalData.RTMPPassword = password;
        
        GlobalData.GlobalHs602Controller.cmdSetRtmpUrl(url);
        GlobalData.GlobalHs602Controller.cmdSetRtmpKey(key);
        return 1;
    }
    
    /**
     * Same as setStreaming, but the location or channel comes from the index picked in the channel
     * dialog instead of a spinner. Returns 1 after caching and sending URL and key, otherwise 0.
     */
    private int setNewStreaming(int index) {
        	String url = null;
            String key = null;
            Spinner spWebsite = (Spinner) findViewById(R.id.sp_stream_website);
            int selectedWeb = spWebsite.getSelectedItemPosition();
            EditText etAccount = (EditText) findViewById(R.id.et_stream_account);
            String account = etAccount.getText().toString();
            EditText etPassword = (EditText) findViewById(R.id.et_stream_password);
            String password = etPassword.getText().toString();
            String[] tmp;
            
            if (account.length() <= 0 || password.length() <= 0) {
                return 0;
            } else if (selectedWeb == 0) {
                // For position 0, onClickGetChannels set mChannels to TWITCH_LOCATION_LIST, so the
                // dialog index is a location index into both lists.
                GlobalData.RTMPChannel = WebStreamUtils.TWITCH_LOCATION_LIST[index];
                url = WebStreamUtils.TWITCH_RTMP_URL_LIST[index];
                key = WebStreamUtils.twitchGetKey(account, password);
            } else if (selectedWeb == 1) {
                // For position 1 the index picks one of the channels fetched by GetUstreamChannel.
                GlobalData.RTMPChannel = mChannels[index];
                tmp = WebStreamUtils.ustreamGetUrlAndKey(GlobalData.RTMPChannel, account, password);
                if (tmp == null) {
                    return 0;
                }
                url = tmp[0];
                key = tmp[1];
            } else if (selectedWeb == 2) {
                // For position 2 the index is not used; the two fields are URL and key.
                GlobalData.RTMPChannel = getString(R.string.Custom);
                url = account;
                key = password;
            } else {
                return 0;
            }
            
            Log.d(LOG_TAG, "url = \"" + url + "\"");
            // Same trimming as in setStreaming: text from the first "offair" on is dropped.
            if (url == null || key == null) {
                return 0;
            } else if (key.contains("offair")) {
                key = key.split("offair")[0];
            }
            
            GlobalData.RTMPUrl = url;
            GlobalData.RTMPKey = key;
            GlobalData.RTMPWebsite = selectedWeb;
            GlobalData.RTMPUsername = account;
            GlobalData.RTMPPassword = password;
            
            GlobalData.GlobalHs602Controller.cmdSetRtmpUrl(url);
            GlobalData.GlobalHs602Controller.cmdSetRtmpKey(key);
            return 1;
        }
    
    private void newUpdateRemoteConfigs() {
        // Copy the remote configs cached in GlobalData.
    	mRemoteSrc = GlobalData.mRemoteSrc;
    	// The cached resolution code goes through checkResolution, so the size spinner options
    	// match the last known input.
    	nowRect = checkResolution(GlobalData.mRemoteResoultion);
        mRemoteSize = new int[2];
        mRemoteSize[0] = GlobalData.mRemoteWidth;
        mRemoteSize[1] = GlobalData.mRemoteHeight;
        mRemoteBrightness = GlobalData.mRemoteBrightness;
        mRemoteContrast = GlobalData.mRemoteContrast;
        mRemoteHue = GlobalData.mRemoteHue;
        mRemoteSaturation = GlobalData.mRemoteSaturation;
        mRemoteBitrate = GlobalData.mRemoteBitrate;
        mRemoteRtmp = GlobalData.mRemoteRtmp;
        // UpdateSetting needs nowRect and every mRemote* field filled first, which is why it runs
        // last here.
        UpdateSetting();
        createFinishFlag = true;
    }
    
    /**
     * Swaps the bitrate list to match the chosen size and keeps the same position. For example,
     * position 3 shows "5M" at 720; after switching to 480/576, position 3 shows "3M". A position
     * outside 0..4, such as 5 from the six-entry starting list, falls back to 0.
     */
    private void changeBitrate() {
        ArrayAdapter<String> adapter;
        int preSizeIndex = mSpinnerSize.getSelectedItemPosition();
        
        if(preSizeIndex > SIZE_IDX_1280X720 || preSizeIndex < 0) {
            preSizeIndex = 0;
        }
        
        int preBitrateIndex = mSpinnerBitrate.getSelectedItemPosition();
        
        if(preBitrateIndex > 4 || preBitrateIndex < 0) {
            preBitrateIndex = 0;
        }
        
        if(preSizeIndex == SIZE_IDX_480_576) {
            adapter = new ArrayAdapter<String>(context, R.layout.hs602_settings_spinner_item, BITRATE_LIST_5M);
        } else {
            adapter = new ArrayAdapter<String>(context, R.layout.hs602_settings_spinner_item, BITRATE_LIST_8M);
        }
        
        if(preBitrateIndex > 4) {
            preBitrateIndex = 4;
        }
        
        // setAdapter resets the selection, so the saved position has to be set again afterwards.
        mSpinnerBitrate.setAdapter(adapter);
        mSpinnerBitrate.setSelection(preBitrateIndex);
    }
    
    /**
     * Offers the 720 size only when nowRect is at least 720 high, keeping the current position;
     * otherwise shows only 480/576 and selects it. For example a 1920x1080 input keeps both
     * options, while 720x576 or 640x480 leaves one.
     */
    private void changeResolution() {
        ArrayAdapter<String> adapter;
        
        int preSizeIndex = mSpinnerSize.getSelectedItemPosition();
        
        if(preSizeIndex > SIZE_IDX_1280X720 || preSizeIndex < 0) {
            preSizeIndex = 0;
        }
        
        if(nowRect.rect.height() >= 720) {
            adapter = new ArrayAdapter<String>(context, R.layout.hs602_settings_spinner_item, SIZE_LIST_720);
            
            if (preSizeIndex >= SIZE_IDX_1280X720) {
                preSizeIndex = SIZE_IDX_1280X720;
            }
        } else {
            adapter = new ArrayAdapter<String>(context, R.layout.hs602_settings_spinner_item, SIZE_LIST_576);
            preSizeIndex = SIZE_IDX_480_576;
        }
        
        mSpinnerSize.setAdapter(adapter);
        mSpinnerSize.setSelection(preSizeIndex);
    }
    
    /**
     * Copies the mRemote* fields into the widgets and the GlobalData RTMP fields into the stream
     * views, then sets createFinishFlag.
     */
    private void UpdateSetting() {
    	switch (mRemoteSrc) {
            case 2:
                mSpinnerSrc.setSelection(SRC_IDX_YPBPR);
                break;
                
            case 3:
                mSpinnerSrc.setSelection(SRC_IDX_HDMI);
                break;
                
            default:
                Log.wtf(LOG_TAG, "Invalid source: " + mRemoteSrc);
                break;
        }
        
        // Only a cached size of at least 1280 by 720 selects 720; anything smaller, such as
        // 832x468, selects 480/576.
        if(mRemoteSize[0] >= 1280) {
            if(mRemoteSize[1] >= 720) {
                mSpinnerSize.setSelection(SIZE_IDX_1280X720);
            } else {
                mSpinnerSize.setSelection(SIZE_IDX_480_576);
            }
        } else {
            mSpinnerSize.setSelection(SIZE_IDX_480_576);
        }
        
        // Values outside 0..255 are skipped, leaving the bar at its previous value, 128 on a fresh
        // create.
        if(mRemoteBrightness >= 0 && mRemoteBrightness <= 255) {
            mSbBrightness.setProgress(mRemoteBrightness);
            mTvBrightness.setText("" + mRemoteBrightness);
        }
        
        if(mRemoteContrast >= 0 && mRemoteContrast <= 255) {
            mSbContrast.setProgress(mRemoteContrast);
            mTvContrast.setText("" + mRemoteContrast);
        }
        
        if(mRemoteHue >= 0 && mRemoteHue <= 255) {
            mSbHue.setProgress(mRemoteHue);
            mTvHue.setText("" + mRemoteHue);
        }
        
        if(mRemoteSaturation >= 0 && mRemoteSaturation <= 255) {
            mSbSaturation.setProgress(mRemoteSaturation);
            mTvSaturation.setText("" + mRemoteSaturation);
        }
        
        // The position depends on the size just selected above: the 480/576 list starts at 0.5M,
        // the 720 list at 1M. For example 3000 becomes position 3 for 480/576 and position 2 for
        // 720, and 8000 is position 4 in both cases.
        switch (mRemoteBitrate) {
            case 500:
            	mSpinnerBitrate.setSelection(0);
                break;
                
            case 1000:
                mRemoteBitrate = 1000;
                if(mSpinnerSize.getSelectedItemPosition() == SIZE_IDX_480_576) {
                    mSpinnerBitrate.setSelection(1);
                } else {
                    mSpinnerBitrate.setSelection(0);
                }
                break;
                
            case 2000:
            	mRemoteBitrate = 2000;
                if(mSpinnerSize.getSelectedItemPosition() == SIZE_IDX_480_576) {
                    mSpinnerBitrate.setSelection(2);
                } else {
                    mSpinnerBitrate.setSelection(1);
                }
                break;
                
            case 3000:
            	mRemoteBitrate = 3000;
                if(mSpinnerSize.getSelectedItemPosition() == SIZE_IDX_480_576) {
                    mSpinnerBitrate.setSelection(3);
                } else {
                    mSpinnerBitrate.setSelection(2);
                }
                break;
                
            case 5000:
            	mRemoteBitrate = 5000;
                if(mSpinnerSize.getSelectedItemPosition() == SIZE_IDX_480_576) {
                    mSpinnerBitrate.setSelection(4);
                } else {
                    mSpinnerBitrate.setSelection(3);
                }
                break;
                
            case 8000:
            	mRemoteBitrate = 8000;
                mSpinnerBitrate.setSelection(4);
                break;
                
            // An unknown bitrate is normalized to the lowest step of the selected size, 500 or
            // 1000, at position 0.
            default:
                if(mSpinnerSize.getSelectedItemPosition() == SIZE_IDX_480_576) {
                    mRemoteBitrate = 500;
                } else {
                    mRemoteBitrate = 1000;
                }
                mSpinnerBitrate.setSelection(0);
                break;
        }
        
        Log.d(LOG_TAG, "mRemoteRtmp = " + mRemoteRtmp);
        
        // Posts HANDLER_SET_RTMP_ON_OFF half a second later from a worker thread, so the main
        // thread does not sleep.
        new Thread() {
            @Override
            public void run() {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                mHandler.sendEmptyMessage(HANDLER_SET_RTMP_ON_OFF);
            }
        }.start();
        
        // Setting these fields fires their watchers, which enable or disable the Get Channel
        // button by the text length.
        UserName.setText(GlobalData.RTMPUsername);
        Password.setText(GlobalData.RTMPPassword);
        Website.setSelection(GlobalData.RTMPWebsite);
        
        // For position 2 the field holding the key gets a plain text input type; other websites
        // use the password variation.
        if(GlobalData.RTMPWebsite == 2)
            Password.setInputType(InputType.TYPE_CLASS_TEXT);
        else
            Password.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
            
        mChannelName.setText(GlobalData.RTMPChannel);
        
        // For position 0, selects the location whose name equals the cached channel; if none
        // matches, the location spinner keeps its selection.
        if (GlobalData.RTMPWebsite == 0) {
            for (int i = 0; i < WebStreamUtils.TWITCH_LOCATION_LIST.length; i++) {
                if (WebStreamUtils.TWITCH_LOCATION_LIST[i].contentEquals(GlobalData.RTMPChannel)) {
                    Spinner spTwitchLocation = (Spinner) findViewById(R.id.sp_twitch_location);
                    spTwitchLocation.setSelection(i);
                    break;
                }
            }
        }
        createFinishFlag = true;
    }
    
	/**
	 * Builds and wires every widget; the remote values are loaded later, in onResume.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hs602_settings);
        context = this;
	    
        // Relabels every size list before any adapter is built; being static, the new labels last
        // for the process.
        SIZE_LIST = new String[] { "480/468", "  720  " };
        SIZE_LIST_640_480 = new String[] { "480/468" };
        SIZE_LIST_480 = new String[] { "480/468" };
        SIZE_LIST_720 = new String[] { "480/468", "  720  " };
        SIZE_LIST_1080 = new String[] { "480/468", "  720  " };
        SIZE_LIST_576 = new String[] { "480/468" };
	    
        // The controller is shared through GlobalData and created only when no other screen has
        // made one.
        if (GlobalData.GlobalHs602Controller == null) {
            GlobalData.GlobalHs602Controller = new Hs602Controller(this, GlobalData.sSelectedHs602Ip);
        }
        mLlStreamLocations = (LinearLayout) findViewById(R.id.ll_stream_locations);
        mLlStreamChannels = (LinearLayout) findViewById(R.id.ll_stream_channels);
        mUSTREAMChannels = (LinearLayout) findViewById(R.id.ll_ctrl_panel_bottom_ratoc);
        mTvStreamAccount = (TextView) findViewById(R.id.tv_stream_account);
        mTvStreamPassword = (TextView) findViewById(R.id.tv_stream_password);
        mChannelName = (TextView) findViewById(R.id.live_channel_name);
        mChannelTitle = (TextView) findViewById(R.id.live_channel_title);
        GetChannelButton = (Button) findViewById(R.id.get_channel_button);
        UserName = (EditText) findViewById(R.id.et_stream_account);
        // Each watcher enables Get Channel when its own field is non-empty and disables it when
        // empty, so the last field edited decides: clearing the password disables the button even
        // with a user name present.
        UserName.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void afterTextChanged(Editable s) {
            }
        
            @Override
            public void beforeTextChanged(CharSequence s, int start,
                    int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
            	if (s.length() > 0) {
                	GetChannelButton.setEnabled(true);
            	} else {
            		GetChannelButton.setEnabled(false);
            	}
            }
        
        });
        Password = (EditText) findViewById(R.id.et_stream_password);
        Password.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void afterTextChanged(Editable s) {
            }
        
            @Override
            public void beforeTextChanged(CharSequence s, int start,
                    int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
            	if (s.length() > 0) {
                	GetChannelButton.setEnabled(true);
            	} else {
            		GetChannelButton.setEnabled(false);
            	}
            }
        
        });
        Website = (Spinner) findViewById(R.id.sp_stream_website);
        final Spinner spWebsite = (Spinner) findViewById(R.id.sp_stream_website);
        // Set options for website spinner with adapter.
        ArrayAdapter<String> websiteAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item,
                new String[] { "Twitch", "Ustream", "RTMP" });
        spWebsite.setAdapter(websiteAdapter);
        // Relabels and refills the stream fields per website; positions must stay in step with
        // selectedWeb 0, 1 and 2 in setStreaming, setNewStreaming and onClickGetChannels.
        spWebsite.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Log.d(LOG_TAG, "Selected website: " + position);
                switch (position) {
                    case 0:
                        mChannelTitle.setText(getString(R.string.Channel));
                        mChannelName.setVisibility(TextView.VISIBLE);
                        mTvStreamAccount.setText(getString(R.string.UserName));
                        mTvStreamPassword.setText(getString(R.string.Password));
                        // Positions 0 and 1 hide the typed password and reload the cached user
                        // name and password.
                        Password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        UserName.setText(GlobalData.RTMPUsername);
                        Password.setText(GlobalData.RTMPPassword);
                        break;
                    case 1:
                        mChannelTitle.setText(getString(R.string.Channel));
                        mChannelName.setVisibility(TextView.VISIBLE);
                        mTvStreamAccount.setText(getString(R.string.UserName));
                        mTvStreamPassword.setText(getString(R.string.Password));
                        Password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                        UserName.setText(GlobalData.RTMPUsername);
                        Password.setText(GlobalData.RTMPPassword);
                        break;
                    // Position 2 hides the channel name, relabels the fields as URL and key, shows
                    // the key and loads the cached URL and key.
                    case 2:
                        mChannelTitle.setText("");
                        mChannelName.setVisibility(TextView.GONE);
                        mTvStreamAccount.setText(getString(R.string.StreamURL));
                        mTvStreamPassword.setText(getString(R.string.StreamKey));
                        Password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                        UserName.setText(GlobalData.RTMPUrl);
                        Password.setText(GlobalData.RTMPKey);
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Set options for twitch location spinner.
        Spinner spTwitchLocation = (Spinner) findViewById(R.id.sp_twitch_location);
        // Positions in this list also index TWITCH_RTMP_URL_LIST in setStreaming, so both lists
        // must stay aligned.
        ArrayAdapter<String> twitchLocationAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item,
                WebStreamUtils.TWITCH_LOCATION_LIST);
        spTwitchLocation.setAdapter(twitchLocationAdapter);
        
        // With hardware decoding the size spinner offers both sizes, otherwise only 480/576.
        if (GlobalData.sIsHardwareDecoding) {
            SIZE_LIST = SIZE_LIST_720;
        } else {
            SIZE_LIST = SIZE_LIST_640_480;
        }
        
        // Source spinner
        mSpinnerSrc = (Spinner) findViewById(R.id.spinner_switch_src);
        // The source listener is attached now, but createFinishFlag keeps the first selection from
        // switching the device.
        mSpinnerSrc.setAdapter(new ArrayAdapter<String>(this, R.layout.hs602_settings_spinner_item, SRC_LIST));
        mSpinnerSrc.setOnItemSelectedListener(mOnSourceItemSelectedListener);
        mSpinnerSrc.setEnabled(true);
        
        // Size spinner
        mSpinnerSize = (Spinner) findViewById(R.id.spinner_switch_size);
        mSpinnerSize.setAdapter(new ArrayAdapter<String>(this, R.layout.hs602_settings_spinner_item, SIZE_LIST));
        mSpinnerSize.setOnItemSelectedListener(mOnSizeItemSelectedListener);
        mSpinnerSize.setEnabled(true);
        
        //mTvBrightness
        mSbBrightness = (SeekBar) findViewById(R.id.sb_brightness);
        // setProgress runs before the label field is looked up; with createFinishFlag still false,
        // onProgressChanged does not touch the null label. The same holds for the three bars
        // below.
        mSbBrightness.setOnSeekBarChangeListener(mOnSeekBarChangeListener);
        mSbBrightness.setMax(255);
        mSbBrightness.setProgress(128);
        mTvBrightness = (TextView) findViewById(R.id.tv_brightness_value);
        
        //mTvContrast
        mSbContrast = (SeekBar) findViewById(R.id.sb_contrast);
        mSbContrast.setOnSeekBarChangeListener(mOnSeekBarChangeListener);
        mSbContrast.setMax(255);
        mSbContrast.setProgress(128);
        mTvContrast = (TextView) findViewById(R.id.tv_contrast_value);
        
        //mTvHue
        mSbHue = (SeekBar) findViewById(R.id.sb_hue);
        mSbHue.setOnSeekBarChangeListener(mOnSeekBarChangeListener);
        mSbHue.setMax(255);
        mSbHue.setProgress(128);
        mTvHue = (TextView) findViewById(R.id.tv_hue_value);
        
        //mTvSaturation
        mSbSaturation = (SeekBar) findViewById(R.id.sb_saturation);
        mSbSaturation.setOnSeekBarChangeListener(mOnSeekBarChangeListener);
        mSbSaturation.setMax(255);
        mSbSaturation.setProgress(128);
        mTvSaturation = (TextView) findViewById(R.id.tv_saturation_value);
        
        mSpinnerBitrate = (Spinner) findViewById(R.id.spinner_bitrate);
        // A starting list only; changeBitrate replaces it with a five-entry list once a size is
        // picked.
        mSpinnerBitrate.setAdapter(new ArrayAdapter<String>(this, R.layout.hs602_settings_spinner_item, BITRATE_LIST_15M));
        mSpinnerBitrate.setEnabled(true);
        
        // A 0x0 placeholder at 60 Hz until onResume loads the cached resolution.
        nowRect = new ResolutionData();
        nowRect.rect.set(0, 0, 0, 0);
        nowRect.hz = 60;
        
	}
	
	@Override
    protected void onResume() {
        super.onResume();
        
        // Cleared on every resume so onPause restores the device source unless the user saves
        // during this visit.
        setClickedFlag = false;
        
        // Reloads from GlobalData on every resume, so changes made elsewhere show up when the
        // screen returns.
        newUpdateRemoteConfigs();
    }
	
	@Override
	protected void onPause() {
	    super.onPause();
	    
	    queryFlag = false;
	    
	    // Previewing a source with the spinner switches the device without changing
	    // GlobalData.mRemoteSrc; leaving without Set or a save sends the cached source back, on a
	    // worker thread because the call talks to the device.
	    if(setClickedFlag == false)
	    {
    	    new Thread() {
                @Override
                public void run() {
                    GlobalData.GlobalHs602Controller.cmdNewSetSource(GlobalData.mRemoteSrc);
                }
            }.start();
	    }
	}
	
	/**
	 * Resets all four bars and labels to 128 in the widgets only; nothing reaches GlobalData or
	 * the device until Set. The range checks always pass for 128.
	 */
	public void onClickDefault(View v) {
	    mRemoteBrightness = 128;
	    mRemoteContrast = 128;
	    mRemoteHue = 128;
	    mRemoteSaturation = 128;
	    
        mTvBrightness.setText("128");
        mTvContrast.setText("128");
        mTvHue.setText("128");
        mTvSaturation.setText("128");
	    
	    if(mRemoteBrightness >= 0 && mRemoteBrightness <= 255) {
            mSbBrightness.setProgress(mRemoteBrightness);
        }
	    
	    if(mRemoteContrast >= 0 && mRemoteContrast <= 255) {
	        mSbContrast.setProgress(mRemoteContrast);
        }
	    
	    if(mRemoteHue >= 0 && mRemoteHue <= 255) {
	        mSbHue.setProgress(mRemoteHue);
        }
	    
	    if(mRemoteSaturation >= 0 && mRemoteSaturation <= 255) {
	        mSbSaturation.setProgress(mRemoteSaturation);
        }
	}
	
	/**
	 * Fills mChannels for the channel dialog: position 0 uses the location list directly, position
	 * 1 fetches channels over the network on a worker thread, and position 2 offers one entry, the
	 * URL typed in the account field.
	 */
	public void onClickGetChannels(View v) {
		EditText etUserName = (EditText) findViewById(R.id.et_stream_account);
		String userName = etUserName.getText().toString();
		EditText etPassword = (EditText) findViewById(R.id.et_stream_password);
		String password = etPassword.getText().toString();
		int selectedWeb = Website.getSelectedItemPosition();
		
		if(selectedWeb == 0)
		{
			mChannels = WebStreamUtils.TWITCH_LOCATION_LIST;
			mHandler.sendEmptyMessage(UI_UPDATE_CHANNEL_LIST_SPINNER);
		}
		else if (selectedWeb == 1)
		{
			Message msg = mHandler.obtainMessage(UI_SHOW_PROGRESS_DIALOG);
            Bundle data = msg.getData();
            data.putString("title", getString(R.string.Please_wait___));
            data.putString("msg", getString(R.string.Getting_Ustream_channel_list));
            msg.sendToTarget();
			// Returns at once; the worker posts either the list or a failure dialog and then
			// dismisses the progress dialog.
			this.GetUstreamChannel(userName, password);
		}
		else
		{
			mChannels = new String[1];
			mChannels[0] = userName;
			mHandler.sendEmptyMessage(UI_UPDATE_CHANNEL_LIST_SPINNER);
		}
		
	}
	
	public void GetUstreamChannel(final String userName, final String password) {
		new Thread() {
            @Override
            public void run() {
            	// Runs on a worker thread because the fetch uses the network; the result is stored
            	// in the shared mChannels field that the handler reads.
            	mChannels = WebStreamUtils.ustreamGetChannels(userName, password);
            	// The failure dialog's case falls through in the handler and also starts RTMP
            	// status polling.
            	if(mChannels == null || mChannels.length<=0) {
            	    Message msg = mHandler.obtainMessage(UI_GET_RTMPINFO_FAIL);
                    Bundle data = msg.getData();
                    data.putCharSequence("title", getString(R.string.Warning));
                    data.putCharSequence("msg", getString(R.string.Cannot_get_RTMP_information__Please_check_the_UserName_and_Password_));
                    msg.sendToTarget();
            	} else if (mChannels != null) {
            		Message msg = mHandler.obtainMessage(UI_UPDATE_CHANNEL_LIST_SPINNER);
            		msg.obj = mChannels;
                	msg.sendToTarget();
                }
            	// Posted after the result message, so the progress dialog stays until the list or
            	// warning is queued.
            	mHandler.sendEmptyMessage(UI_DISMISS_DIALOG);
            }
        }.start();
	}
	
	/**
	 * Runs setNewStreaming on a worker thread with a progress dialog, then shows either a warning
	 * or a completion dialog whose OK closes the activity; on success it also writes the settings
	 * line.
	 */
	public void SaveLiveInfoToHS602(final int index) {
		new Thread() {
            @Override
            public void run() {
            	Message msg = mHandler.obtainMessage(UI_SHOW_PROGRESS_DIALOG);
                Bundle data = msg.getData();
                data.putCharSequence("title", getString(R.string.Setting_Configurations));
                data.putCharSequence("msg", getString(R.string.Please_wait___));
                msg.sendToTarget();
            	
            	boolean RTMPFailFlag = false;
            	String resultMsg = "";
            	
            	// Marks the visit as saved so onPause does not restore the old source.
            	setClickedFlag = true;
            	
            	// Turns the result code into a message: 0 account problem, 2 channel problem, 3
            	// network problem; 1 counts as success.
            	switch (setNewStreaming(index)) {
                    case 0:
                        RTMPFailFlag = true;
                        resultMsg += getString(R.string.Cannot_get_RTMP_information__Please_check_the_UserName_and_Password_);
                        break;
                        
                    case 2:
                        RTMPFailFlag = true;
                        resultMsg += getString(R.string.Please_Check_Channel);
                        break;
                    
                    case 3:
                        RTMPFailFlag = true;
                        resultMsg += getString(R.string.Please_check_your_network_connection_);
                        break;
                        
                    default:
                        break;
                }
            	
            	mHandler.sendEmptyMessage(UI_DISMISS_DIALOG);
            	
            	if(RTMPFailFlag == true) {
                    msg = mHandler.obtainMessage(UI_GET_RTMPINFO_FAIL);
                    data = msg.getData();
                    data.putCharSequence("title", getString(R.string.Warning));
                    data.putCharSequence("msg", resultMsg);
                    msg.sendToTarget();
                } else {
                    msg = mHandler.obtainMessage(UI_SHOW_DIALOG);
                    data = msg.getData();
                    // Reached only when no failure case ran, so resultMsg is still the initial
                    // literal and the Complete message is shown.
                    if(resultMsg == "") {
                        data.putCharSequence("title", getString(R.string.Complete_0021));
                        data.putCharSequence("msg", getString(R.string.All_configurations_set_to_HS602_0021));
                    } else {
                        data.putCharSequence("title", getString(R.string.Something_Wrong_0021));
                        data.putCharSequence("msg", resultMsg);
                    }
                    msg.sendToTarget();
                    
                    // Fifteen values, each followed by three spaces, in this order: source, width,
                    // height, brightness, contrast, hue, saturation, bitrate, website, user name,
                    // password, channel, URL, key, frame rate. onClickSet writes the same order,
                    // so both must change together.
                    String temp = String.valueOf(GlobalData.mRemoteSrc)+"   "+String.valueOf(GlobalData.mRemoteWidth)+"   "+String.valueOf(GlobalData.mRemoteHeight)+"   "+String.valueOf(GlobalData.mRemoteBrightness)+"   "+String.valueOf(GlobalData.mRemoteContrast)+"   "+String.valueOf(GlobalData.mRemoteHue)+"   "+String.valueOf(GlobalData.mRemoteSaturation)+"   "+String.valueOf(GlobalData.mRemoteBitrate)+"   "+String.valueOf(GlobalData.RTMPWebsite)+"   "+String.valueOf(GlobalData.RTMPUsername)+"   "+String.valueOf(GlobalData.RTMPPassword)+"   "+String.valueOf(GlobalData.RTMPChannel)+"   "+String.valueOf(GlobalData.RTMPUrl)+"   "+String.valueOf(GlobalData.RTMPKey)+"   "+String.valueOf(GlobalData.mRemoteFPS)+"   ";
                    PmpController.writeFile("Setting.txt", temp, false);
                }
            }
        }.start();
	}
	
	/**
	 * Picks a frame rate from the table for the input's refresh rate, indexed by bitrate position
	 * 0..4. For example 50 Hz at position 1 gives 20 fps, and 30 Hz falls to the 24 Hz table,
	 * giving 24 fps at position 2. An index outside 0..4 throws.
	 */
	public int checkFPS(int mRemoteBitrateIndex, int mResHZ) {
		int mWantFps = FPS_LIST_24HZ[mRemoteBitrateIndex];
		switch (mResHZ) {
	    	case 24:
	    		mWantFps = FPS_LIST_24HZ[mRemoteBitrateIndex];
	    		break;
	    	case 25:
	    		mWantFps = FPS_LIST_25HZ[mRemoteBitrateIndex];
	    		break;
	    	case 50:
	    		mWantFps = FPS_LIST_50HZ[mRemoteBitrateIndex];
	    		break;
	    	case 60:
	    		mWantFps = FPS_LIST_60HZ[mRemoteBitrateIndex];
	    		break;
	    	default:
	    		mWantFps = FPS_LIST_24HZ[mRemoteBitrateIndex];
	    		break;
	    }
		return mWantFps;
	}
	
	/**
	 * Stores every setting in GlobalData and the settings file on the main thread; unlike the set*
	 * helpers it sends no device commands. The Get Channel button is disabled here and re-enabled
	 * by HANDLER_SAVE_FINISH.
	 */
	public void onClickSet(View v) {
		GetChannelButton.setEnabled(false);
		
		//set src
		int src = 2;
		 switch (mSpinnerSrc.getSelectedItemPosition()) {
	         case SRC_IDX_YPBPR:
	             src = 2;
	             break;
	         case SRC_IDX_HDMI:
	             src = 3;
	             break;
	         default:
	             break;
	     }
		 
		 GlobalData.mRemoteSrc = src;
		 // Stops onPause from resending the previously cached source.
		 setClickedFlag = true;
		 //end of set src
		 
		//set resolution
		 int w = 640;
		 int h = 480;
		 
		 // For 480/576 the size depends on the input: 576 high gives 720x576, taller inputs such
		 // as 720 or 1080 give 832x468, anything else gives 720x480. With no valid position the
		 // size stays 640x480.
		 switch (mSpinnerSize.getSelectedItemPosition()) {
	         case SIZE_IDX_480_576:
	        	 
	        	 if(nowRect.rect.height() == 576) {
	        		 w = 720;
					 h = 576;
				 } else if(nowRect.rect.height() > 576) {
					 w = 832;
					 h = 468;
				 } else {
					 w = 720;
					 h = 480;
				 }
	        	 
	             break;
	         case SIZE_IDX_1280X720:
	             w = 1280;
	             h = 720;
	             break;
	         default:
	             break;
	     }
		 
		 GlobalData.mRemoteWidth = w;
		 GlobalData.mRemoteHeight = h;
		//end of set resolution
		 
		//set brightness, contrast, hue, saturation
		 GlobalData.mRemoteBrightness = mSbBrightness.getProgress();
		 GlobalData.mRemoteContrast = mSbContrast.getProgress();
		 GlobalData.mRemoteHue = mSbHue.getProgress();
		 GlobalData.mRemoteSaturation = mSbSaturation.getProgress();
		//set brightness, contrast, hue, saturation
		 
		//set bitrate and fps
		 int BitrateIndex = mSpinnerBitrate.getSelectedItemPosition();
		 switch (BitrateIndex) {
	         case 0:
	        	 
	        	 if(mSpinnerSize.getSelectedItemPosition() == SIZE_IDX_480_576) {
	        		 GlobalData.mRemoteBitrate = 500;
	        	 } else {
	        		 GlobalData.mRemoteBitrate = 1000;
	        	 }
	        	 GlobalData.mRemoteFPS = checkFPS(BitrateIndex, nowRect.hz);
	        	 break;
	         case 1:
	        	 
	        	 if(mSpinnerSize.getSelectedItemPosition() == SIZE_IDX_480_576) {
	        		 GlobalData.mRemoteBitrate = 1000;
	        	 } else {
	        		 GlobalData.mRemoteBitrate = 2000;
	        	 }
	        	 GlobalData.mRemoteFPS = checkFPS(BitrateIndex, nowRect.hz);
	        	 break;
	         case 2:
	        	 
	        	 if(mSpinnerSize.getSelectedItemPosition() == SIZE_IDX_480_576) {
	        		 GlobalData.mRemoteBitrate = 2000;
	        	 } else {
	        		 GlobalData.mRemoteBitrate = 3000;
	        	 }
	        	 GlobalData.mRemoteFPS = checkFPS(BitrateIndex, nowRect.hz);
	        	 break;
	         case 3:
	        	 
	        	 if(mSpinnerSize.getSelectedItemPosition() == SIZE_IDX_480_576) {
	        		 GlobalData.mRemoteBitrate = 3000;
	        	 } else {
	        		 GlobalData.mRemoteBitrate = 5000;
	        	 }
	        	 GlobalData.mRemoteFPS = checkFPS(BitrateIndex, nowRect.hz);
	        	 break;
	         case 4:
	        	 
	        	 if(mSpinnerSize.getSelectedItemPosition() == SIZE_IDX_480_576) {
	        		 GlobalData.mRemoteBitrate = 5000;
	        	 } else {
	        		 GlobalData.mRemoteBitrate = 8000;
	        	 }
	        	 GlobalData.mRemoteFPS = checkFPS(BitrateIndex, nowRect.hz);
	        	 break;
	         // With no valid position the lowest step is used, and the frame rate comes from
	         // position 0.
	         default:
	             
	        	 if(mSpinnerSize.getSelectedItemPosition() == SIZE_IDX_480_576) {
	        		 GlobalData.mRemoteBitrate = 500;
	        	 } else {
	        		 GlobalData.mRemoteBitrate = 1000;
	        	 }
	        	 GlobalData.mRemoteFPS = checkFPS(0, nowRect.hz);
	        	 break;
	     }
		//set bitrate and fps
		 
		//write to file
		 String temp = String.valueOf(GlobalData.mRemoteSrc)+"   "+String.valueOf(GlobalData.mRemoteWidth)+"   "+String.valueOf(GlobalData.mRemoteHeight)+"   "+String.valueOf(GlobalData.mRemoteBrightness)+"   "+String.valueOf(GlobalData.mRemoteContrast)+"   "+String.valueOf(GlobalData.mRemoteHue)+"   "+String.valueOf(GlobalData.mRemoteSaturation)+"   "+String.valueOf(GlobalData.mRemoteBitrate)+"   "+String.valueOf(GlobalData.RTMPWebsite)+"   "+String.valueOf(GlobalData.RTMPUsername)+"   "+String.valueOf(GlobalData.RTMPPassword)+"   "+String.valueOf(GlobalData.RTMPChannel)+"   "+String.valueOf(GlobalData.RTMPUrl)+"   "+String.valueOf(GlobalData.RTMPKey)+"   "+String.valueOf(GlobalData.mRemoteFPS)+"   ";
         // Same fifteen-value line as SaveLiveInfoToHS602, now holding the values just stored in
         // GlobalData.
         PmpController.writeFile("Setting.txt", temp, false);
		//write to file
         
        mHandler.sendEmptyMessage(HANDLER_SAVE_FINISH);
        
	}
	
    // Resolution type codes reported by the HS602.
    public class Resolution {
        /**
         * Codes are the values setSrcDynamic and GlobalData.mRemoteResoultion hold; from 20 upward
         * they are not in size order, so checkResolution matches each by name.
         */
        public final static int E1080i_60Hz = 0;
        public final static int E720p_60Hz = 1;
        public final static int E480p_60Hz = 2;
        public final static int E480i_60Hz = 3;
        public final static int ECVBS_NTSC = 4;
        public final static int E1080i_50Hz = 5;
        public final static int E720p_50Hz = 6;
        public final static int E576p_50Hz = 7;
        public final static int E576i_50Hz = 8;
        public final static int ECVBS_PAL = 9;
        public final static int E1080i_60Hz_HDMI = 10;      
        public final static int E720p_60Hz_HDMI = 11;       
        public final static int E480p_60Hz_HDMI = 12;       
        public final static int E480i_60Hz_HDMI = 13;       
        public final static int E1080i_50Hz_HDMI = 14;      
        public final static int E720p_50Hz_HDMI = 15;       
        public final static int E576p_50Hz_HDMI = 16;       
        public final static int E576i_50Hz_HDMI = 17;       
        public final static int ESVIDEO_NTSC = 18;
        public final static int ESVIDEO_PAL = 19;
        public final static int EUnknow = 22;               // Unknown timing
        public final static int E640x480p_60Hz_HDMI = 23;
        public final static int E1080p_60Hz_HDMI = 27;
        public final static int E1080p_50Hz_HDMI = 26;
        public final static int E1080p_30Hz_HDMI = 21;
        public final static int E1080p_24Hz_HDMI = 28;
        public final static int E1080p_25Hz_HDMI = 20;
        public final static int E1080p_30Hz = 24;
        public final static int E1080p_25Hz = 25;
        public final static int E1080p_60Hz = 29;
        public final static int E1080p_50Hz = 30;
        public final static int E1080p_24Hz = 31;
        public final static int E800_600_DVI = 32;
        public final static int E1024_768_DVI = 33;
        public final static int E1152_864_DVI = 34;
        public final static int E1280_768_DVI = 35;
        public final static int E1280_800_DVI = 36;
        public final static int E1280_960_DVI = 37;
        public final static int E1280_1024_DVI = 38;
        public final static int E1360_768_DVI = 39;
        public final static int E1440_900_DVI = 40;
        public final static int E1600_900_DVI = 41;
        public final static int E1680_1050_DVI = 42;
    }
    
    /**
     * A mutable frame size (origin 0,0, so width and height are the right and bottom edges) plus a
     * refresh rate in Hz; hz is 0 until set.
     */
    public static class ResolutionData{
    	public Rect rect = new Rect(0, 0, 0, 0);
    	public int hz;
    }
    
    /**
     * Maps a resolution code to a frame size and refresh rate, returning a new object each time.
     * Interlaced and progressive modes of one height share a size; NTSC-style composite and
     * S-Video map to 720x480 at 60 Hz, PAL-style to 720x576 at 50 Hz, and every DVI mode is 60 Hz.
     */
    public static ResolutionData checkResolution(int index) {
        
    	ResolutionData temp = new ResolutionData();
    	
    	switch (index) {
            case Resolution.E1080i_60Hz:
            	temp.rect.set(0, 0, 1920, 1080);
            	temp.hz = 60;
                break;
            case Resolution.E720p_60Hz:
            	temp.rect.set(0, 0, 1280, 720);
            	temp.hz = 60;
                break;
            case Resolution.E480p_60Hz:
            	temp.rect.set(0, 0, 720, 480);
            	temp.hz = 60;
                break;
            case Resolution.E480i_60Hz:
            	temp.rect.set(0, 0, 720, 480);
            	temp.hz = 60;
                break;
            case Resolution.ECVBS_NTSC:
            	temp.rect.set(0, 0, 720, 480);
            	temp.hz = 60;
                break;
            case Resolution.E1080i_50Hz:
            	temp.rect.set(0, 0, 1920, 1080);
            	temp.hz = 50;
                break;
            case Resolution.E720p_50Hz:
            	temp.rect.set(0, 0, 1280, 720);
            	temp.hz = 50;
                break;
            case Resolution.E576p_50Hz:
            	temp.rect.set(0, 0, 720, 576);
            	temp.hz = 50;
                break;
            case Resolution.E576i_50Hz:
            	temp.rect.set(0, 0, 720, 576);
            	temp.hz = 50;
                break;
            case Resolution.ECVBS_PAL:
            	temp.rect.set(0, 0, 720, 576);
            	temp.hz = 50;
                break;
            case Resolution.E1080i_60Hz_HDMI:
            	temp.rect.set(0, 0, 1920, 1080);
            	temp.hz = 60;
                break;
            case Resolution.E720p_60Hz_HDMI:
            	temp.rect.set(0, 0, 1280, 720);
            	temp.hz = 60;
                break;
            case Resolution.E480p_60Hz_HDMI:
            	temp.rect.set(0, 0, 720, 480);
            	temp.hz = 60;
                break;
            case Resolution.E480i_60Hz_HDMI:
            	temp.rect.set(0, 0, 720, 480);
            	temp.hz = 60;
                break;
            case Resolution.E1080i_50Hz_HDMI:
            	temp.rect.set(0, 0, 1920, 1080);
            	temp.hz = 50;
                break;
            case Resolution.E720p_50Hz_HDMI:
            	temp.rect.set(0, 0, 1280, 720);
            	temp.hz = 50;
                break;
            case Resolution.E576p_50Hz_HDMI:
            	temp.rect.set(0, 0, 720, 576);
            	temp.hz = 50;
                break;
            case Resolution.E576i_50Hz_HDMI:
            	temp.rect.set(0, 0, 720, 576);
            	temp.hz = 50;
                break;
            case Resolution.ESVIDEO_NTSC:
            	temp.rect.set(0, 0, 720, 480);
            	temp.hz = 60;
                break;
            case Resolution.ESVIDEO_PAL:
            	temp.rect.set(0, 0, 720, 576);
            	temp.hz = 50;
                break;
            case Resolution.E640x480p_60Hz_HDMI:
            	temp.rect.set(0, 0, 640, 480);
            	temp.hz = 60;
                break;
            case Resolution.E1080p_25Hz_HDMI:
            	temp.rect.set(0, 0, 1920, 1080);
            	temp.hz = 25;
                break;
            case Resolution.E1080p_30Hz_HDMI:
            	temp.rect.set(0, 0, 1920, 1080);
            	temp.hz = 30;
                break;
            case Resolution.E1080p_30Hz:
            	temp.rect.set(0, 0, 1920, 1080);
            	temp.hz = 30;
                break;
            case Resolution.E1080p_25Hz:
            	temp.rect.set(0, 0, 1920, 1080);
            	temp.hz = 25;
                break;
            case Resolution.E1080p_50Hz_HDMI:
            	temp.rect.set(0, 0, 1920, 1080);
            	temp.hz = 50;
                break;
            case Resolution.E1080p_60Hz_HDMI:
            	temp.rect.set(0, 0, 1920, 1080);
            	temp.hz = 60;
                break;
            case Resolution.E1080p_24Hz:
            	temp.rect.set(0, 0, 1920, 1080);
            	temp.hz = 24;
                break;
            case Resolution.E1080p_60Hz:
            	temp.rect.set(0, 0, 1920, 1080);
            	temp.hz = 60;
                break;
            case Resolution.E1080p_50Hz:
            	temp.rect.set(0, 0, 1920, 1080);
            	temp.hz = 50;
                break;
            case Resolution.E1080p_24Hz_HDMI:
            	temp.rect.set(0, 0, 1920, 1080);
            	temp.hz = 24;
                break;
            case Resolution.E800_600_DVI:
            	temp.rect.set(0, 0, 800, 600);
            	temp.hz = 60;
                break;
            case Resolution.E1024_768_DVI:
            	temp.rect.set(0, 0, 1024, 768);
            	temp.hz = 60;
                break;
            case Resolution.E1152_864_DVI:
            	temp.rect.set(0, 0, 1152, 864);
            	temp.hz = 60;
                break;
            case Resolution.E1280_768_DVI:
            	temp.rect.set(0, 0, 1280, 768);
            	temp.hz = 60;
                break;
            case Resolution.E1280_800_DVI:
            	temp.rect.set(0, 0, 1280, 800);
            	temp.hz = 60;
                break;
            case Resolution.E1280_960_DVI:
            	temp.rect.set(0, 0, 1280, 960);
            	temp.hz = 60;
                break;
            case Resolution.E1280_1024_DVI:
            	temp.rect.set(0, 0, 1280, 1024);
            	temp.hz = 60;
                break;
            case Resolution.E1360_768_DVI:
            	temp.rect.set(0, 0, 1360, 768);
            	temp.hz = 60;
                break;
            case Resolution.E1440_900_DVI:
            	temp.rect.set(0, 0, 1440, 900);
            	temp.hz = 60;
                break;
            case Resolution.E1600_900_DVI:
            	temp.rect.set(0, 0, 1600, 900);
            	temp.hz = 60;
                break;
            case Resolution.E1680_1050_DVI:
            	temp.rect.set(0, 0, 1680, 1050);
            	temp.hz = 60;
                break;
            case Resolution.EUnknow:              // Unknown resolution
            	// A 0x0 size makes changeResolution offer only 480/576 and setBitrate use the
            	// lower steps.
            	temp.rect.set(0, 0, 0, 0);
            	temp.hz = 60;
                break;
            default:
            	// A code not listed here is treated as 720x480 at 60 Hz rather than as unknown.
            	temp.rect.set(0, 0, 720, 480);
            	temp.hz = 60;
                break;
        }
    	return temp;
    }
	
}
