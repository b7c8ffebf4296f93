/*
 * Plays a live video and audio stream from the server held in GlobalData.sSelectedPmp, draws the
 * pictures on a SurfaceView, plays the sound through an AudioTrack and can record the stream to an
 * MP4 file. onResume starts a worker thread that authenticates through PmpController, connects the
 * channels and reads channel info for DVBT or Tuner. It then starts the FFmpeg audio and video
 * parsers, each on its own thread. The parsers pull packets through the two callback objects,
 * which read from the controller and feed the hardware decoder, the screen and the recorder.
 * Worker and parser threads reach the UI only by posting messages to mHandler. pauseFlag,
 * mIsRecording, the SPS/PPS buffers and the format fields are shared across these threads without
 * locks.
 */
package com.calmebex.gameshare;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelmevex.ffmpeg.FfmpegAudioParser;
import com.pelmevex.ffmpeg.FfmpegVideoParser;
import com.pelmevex.hwcodec.HardwareDecoder;
import com.pelmevex.mp4recorder.Mp4Recorder;
import com.pelmevex.pmplayer.PmpController;
import com.pelmevex.pmplayer.PmpServerInfo;
import com.pelmevex.uihider.SystemUiHider;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class PmpPlayActivity extends Activity {
	private static final String LOG_TAG = PmpPlayActivity.class.getSimpleName();
	/**
	 * Created in onCreate. Every network step uses it: authentication, channel switching, reading
	 * media data and closing channels.
	 */
	private PmpController mPmpController;
	// Message types handled by mHandler
	private static final int HANDLER_DISMISS_PROGRESS_DIALOG= 1;
	private static final int HANDLER_DRAW_BMP				= 2;
	private static final int HANDLER_SET_PROGRESS_DIALOG_MSG= 3;
	private static final int HANDLER_SHOW_PROGRESS_DIALOG	= 4;
	private static final int HANDLER_SHOW_TOAST				= 5;
	private static final int HANDLER_UPDATE_FPS				= 6;
	private static final int HANDLER_UPDATE_MEDIA_FORMAT	= 7;
	private static final int UI_UPDATE_RECORD_TIME			= 9;
	private static final int UI_STAT_RECORDING				= 10;
	private static final int UI_STAT_NOT_RECORDING			= 11;
	private static final int HANDLER_CAN_NOT_RECEIVE_DATA	= 12;

	private static final int HANDLER_NO_CHANNEL				= 13;
	private static final int HANDLER_PAUSE_LEAVE				= 14;
	
	/**
	 * Filled by cmdGetChannelInfoDvbt or cmdGetChannelInfoTuner in onResume. The channel buttons
	 * update currentChannel from worker threads.
	 */
	public PmpController.ChannelInfo info;

	// Video
	private HardwareDecoder mHardwareDecoder;
	private SurfaceView mSurfaceView;
	private ImageButton mIbRecord;
	private ImageButton mIbPrevChannel;
	private ImageButton mIbNextChannel;
	private Rect mDstRect;
	private Mp4Recorder mMp4Recorder;
	private boolean mIsRecording;
	/**
	 * The SPS and PPS buffers are filled from demuxed video by Mp4Recorder.parseSps and parsePps.
	 * Their lengths stay at 0 or below until a parameter set is found, and recording starts only
	 * once both are above 0.
	 */
	private byte[] mSpsData	= new byte[128];
	private byte[] mPpsData	= new byte[128];
	private int mSpsLen;
	private int mPpsLen;
	private LinearLayout mRecordTimePanel;
	private TextView mTvRecordTime;
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	/**
	 * Set when recording starts. onVideoDemuxed subtracts it from the frame time to get the
	 * elapsed time it shows.
	 */
	private long mStartRecordTimeMillis;
	private long mRecordTimeMillis;

    /**
     * Both buffers are reused for every read. dataSize is set to -1 when paused or when a read
     * fails, and the parsers see that value through onRequestDataLen.
     */
    private PmpController.MediaData mVideoData = new PmpController.MediaData(new byte[1024*1024]);
    private PmpController.MediaData mAudioData = new PmpController.MediaData(new byte[10*1024]);
    private PmpController.ChannelInfo mDvbtChannelInfo = new PmpController.ChannelInfo();
    // Audio
    private AudioTrack mAudioTrack;

    /**
     * Toggles recording based on mIsRecording. Both directions show a progress dialog first and do
     * the slow work on a new thread, so the UI thread never blocks.
     */
    public void onClickRecord(View v) {
		if (!mIsRecording) {// -->start recorder
			Log.i(LOG_TAG, "Preparing MP4 recoder...");

			// Show progress dialog
			Message msg = mHandler.obtainMessage(HANDLER_SHOW_PROGRESS_DIALOG);
			Bundle data = msg.getData();
			data.putCharSequence("title", getString(R.string.Starting_Recorder___));
			data.putCharSequence("msg", getString(R.string.Please_wait___));
			msg.sendToTarget();

			new Thread() {
				public void run() {
					// File names are precise to the second, so two recordings started within the
					// same second get the same path.
					SimpleDateFormat sdf = new SimpleDateFormat( "yyyy_MM_dd_HH_mm_ss", Locale.getDefault());    
					String strCurrentTime = sdf.format(new Date()); 

					String path = GlobalData.SHARE_VIEW_DIR + "/" + strCurrentTime + ".mp4";
					File file = new File(GlobalData.SHARE_VIEW_DIR);
					if (file.exists() == false) {
						file.mkdirs();
					}

					boolean ret = false;
					// Polls up to 100 times, 100 ms apart, which is about 10 seconds, for SPS and
					// PPS from the video callback. It gives up with a toast if they never arrive.
					// For DVBT these are never parsed, and onCreate hides the record button for
					// that feature.
					for (int i = 0; i < 100; i++) {
						if (mSpsLen > 0 && mPpsLen > 0) {
							Log.i(LOG_TAG, "Got SPS and PPS data :)");
							// The recorder takes its sample rate and frame size from the fields
							// set by the format callbacks, so it needs both formats to have been
							// parsed already.
							mMp4Recorder = new Mp4Recorder(
									path,
									mSamRate,
									mVideoWidth,
									mVideoHeight,
									mSpsData,
									mSpsLen,
									mPpsData,
									mPpsLen);
							mMp4Recorder.start();
							// The start time is set before mIsRecording becomes true, so the first
							// frame written already measures elapsed time from it.
							mStartRecordTimeMillis = System.currentTimeMillis();
							mIsRecording = true;
							ret = true;
							break;
						} else {
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}

					// The dialog is dismissed whether the recorder started or not.
					mHandler.sendEmptyMessage(HANDLER_DISMISS_PROGRESS_DIALOG);

					if (ret) {
						mHandler.sendEmptyMessage(UI_STAT_RECORDING);
						mIsRecording = true;
					} else {
						Message msg = mHandler.obtainMessage(HANDLER_SHOW_TOAST);
						msg.obj = "Failed to start recorder, please try again :(";
						msg.sendToTarget();
						Log.wtf(LOG_TAG, "MP4 recorder not started :(");
					}
				}
			}.start();
		} 
		else {// -->stop recorder
			// Show progress dialog
			Message msg = mHandler.obtainMessage(HANDLER_SHOW_PROGRESS_DIALOG);
			Bundle data = msg.getData();
			data.putCharSequence("title", getString(R.string.Stopping_Recorder___));
			data.putCharSequence("msg", getString(R.string.Please_wait___));
			msg.sendToTarget();

			// Stopping runs off the UI thread. mIsRecording is cleared first, so the callbacks write
			// no more frames to a recorder being stopped.
			new Thread() {
				public void run() {
					mIsRecording = false;
					mMp4Recorder.stop();
					mHandler.sendEmptyMessage(HANDLER_DISMISS_PROGRESS_DIALOG);
					mHandler.sendEmptyMessage(UI_STAT_NOT_RECORDING);
				}
			}.start();
		}
	}
    
    /**
     * Passed to authenticate in onResume. Nothing in this class assigns the width or height, so
     * they hold 0.
     */
    private String mSelectedGrabberSrc;
    private int mSelectedGrabberWidth;
    private int mSelectedGrabberHeight;    

    /**
     * Set once in onCreate from the "selected_feature" intent extra. It decides button visibility,
     * the authentication request, the channel commands and whether SPS/PPS are parsed.
     */
    private int mSelectedFeature;
    /**
     * Runs on a new thread so the controller calls stay off the UI thread. It reads the current
     * channel from the controller and steps back one, wrapping from 0 to the last channel. With 5
     * channels, current 0 gives 4 and current 3 gives 2. It then rereads the channel the
     * controller reports.
     */
    public void onClickPrevChannel(View v) {
    	new Thread() {
    		public void run() {
    			int wantChannel;
    			
    			// Forcing a count of 1 keeps the modulo below from dividing by zero. With one
    			// channel, every switch requests channel 0.
    			if(info.channelCount == 0)
    				info.channelCount = 1;
    			
        		// Every feature except DVBT takes the tuner branch, including desktop, grabber and
        		// webcam.
        		if(mSelectedFeature == PmpServerInfo.FEATURE_DVBT)
        		{
	            	info.currentChannel = mPmpController.GetmDvbtCurrentChannel();
	            	if(info.currentChannel == 0)
	            	{
	            		info.currentChannel = info.channelCount - 1;
	            		wantChannel = info.currentChannel;
	            	}
	            	else
	            		wantChannel = (info.currentChannel - 1) % info.channelCount;
	    			
	    			mPmpController.cmdSwitchDvbtChannel(wantChannel, false);
	            			
	            	info.currentChannel = mPmpController.GetmDvbtCurrentChannel();
        		}
        		else
        		{
	            	info.currentChannel = mPmpController.GetmTunerCurrentChannel();
	            	if(info.currentChannel == 0)
	            	{
	            		info.currentChannel = info.channelCount - 1;
	            		wantChannel = info.currentChannel;
	            	}
	            	else
	            		wantChannel = (info.currentChannel - 1) % info.channelCount;
	    			
	    			mPmpController.cmdSwitchTunnerChannel(wantChannel);
	            			
	            	info.currentChannel = mPmpController.GetmTunerCurrentChannel();
        		}
    		}
    	}.start();
    }
    
    /**
     * Mirror of onClickPrevChannel that steps forward and wraps the last channel to 0. With 5
     * channels, current 4 gives 0 and current 2 gives 3. Only the DVBT and Tuner features switch
     * anything here.
     */
    public void onClickNextChannel(View v) {
    	new Thread() {
    		public void run() {
    			int wantChannel;
    			
    			if(info.channelCount == 0)
    				info.channelCount = 1;
    			
        		if(mSelectedFeature == PmpServerInfo.FEATURE_DVBT)
        		{
	            	info.currentChannel = mPmpController.GetmDvbtCurrentChannel();
	            	if(info.currentChannel == info.channelCount - 1)
	            	{
	            		info.currentChannel = 0;
	            		wantChannel = info.currentChannel;
	            	}
	            	else
	            		wantChannel = (info.currentChannel + 1) % info.channelCount;
	    			
	    			// The boolean passed to the DVBT switch is true here and false in
	    			// onClickPrevChannel.
	    			mPmpController.cmdSwitchDvbtChannel(wantChannel, true);
	            			
	            	info.currentChannel = mPmpController.GetmDvbtCurrentChannel();
        		}
        		else if (mSelectedFeature == PmpServerInfo.FEATURE_TUNER)
        		{
	            	info.currentChannel = mPmpController.GetmTunerCurrentChannel();
	            	if(info.currentChannel == info.channelCount - 1)
	            	{
	            		info.currentChannel = 0;
	            		wantChannel = info.currentChannel;
	            	}
	            	else
	            		wantChannel = (info.currentChannel + 1) % info.channelCount;
	    			
	    			mPmpController.cmdSwitchTunnerChannel(wantChannel);
	            			
	            	info.currentChannel = mPmpController.GetmTunerCurrentChannel();
        		}
    		}
    	}.start();
    }
    
    /**
     * Only posts HANDLER_SHOW_TOAST, with no text set in obj.
     */
    public void onClickConnectAllChannels(View v) {
    	new Thread() {
    		public void run() {
    			Message msg = mHandler.obtainMessage(HANDLER_SHOW_TOAST);
    			msg.sendToTarget();
    		}
    	}.start();
    }

	private SystemUiHider mSystemUiHider;
	/**
	 * Posted 3 seconds after the system UI becomes visible, so the bars and control panels hide
	 * themselves again.
	 */
	private Runnable mHideRunnable = new Runnable() {
		public void run() {
			if (mSystemUiHider != null) {
				mSystemUiHider.hide();
			}
		}
	};

	/**
	 * Builds the UI and the parsers but starts no network work. onResume does that.
	 */
	protected void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, 
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		setContentView(R.layout.activity_pmp_or_hs602_play);
		
		String tmp = getIntent().getStringExtra("selected_feature");
        Log.d(LOG_TAG, "Selected feature: " + tmp);
        // Matches by substring in this order. Both grabber inputs map to FEATURE_GRABBER, and an
        // unmatched value leaves mSelectedFeature at 0, which shows both the channel and record
        // buttons.
        if(tmp.contains("Desktop"))
        	mSelectedFeature = PmpServerInfo.FEATURE_DESKTOP;
        else if(tmp.contains("DVBT"))
        	mSelectedFeature = PmpServerInfo.FEATURE_DVBT;
        else if(tmp.contains("Grabber_Composite"))
        	mSelectedFeature = PmpServerInfo.FEATURE_GRABBER;
        else if(tmp.contains("Grabber_SVideo"))
        	mSelectedFeature = PmpServerInfo.FEATURE_GRABBER;
        else if(tmp.contains("Tuner"))
        	mSelectedFeature = PmpServerInfo.FEATURE_TUNER;
        else if(tmp.contains("Webcam"))
        	mSelectedFeature = PmpServerInfo.FEATURE_WEBCAM;
        
        info = new PmpController.ChannelInfo();
        mPmpController = new PmpController(GlobalData.sSelectedPmp);
		mSurfaceView = (SurfaceView) findViewById(R.id.sv_render_video);
		// Lets the SurfaceView draw normally. Video frames themselves are drawn by locking its
		// holder's canvas in mHandler.
		mSurfaceView.setWillNotDraw(false);
		mSurfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
			public void surfaceDestroyed(SurfaceHolder holder) {
			}

			public void surfaceCreated(SurfaceHolder holder) {
			}

			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
				// The destination rectangle follows the surface size, so in full screen decoded
				// bitmaps are scaled to fill it.
				mDstRect = new Rect(0, 0, width, height);
			}
		});

		// Init media formatter
		mTvStreamFmt	= (TextView) findViewById(R.id.tv_stream_fmt);
		mTvVideoCodec	= (TextView) findViewById(R.id.tv_v_codec);
		mTvVideoSize	= (TextView) findViewById(R.id.tv_v_size);
		mTvPixFmt		= (TextView) findViewById(R.id.tv_pix_fmt);
		mTvFps			= (TextView) findViewById(R.id.tv_fps);
		mTvAudioCodec	= (TextView) findViewById(R.id.tv_a_codec);
		mTvChannels		= (TextView) findViewById(R.id.tv_channels);
		mTvSamRate		= (TextView) findViewById(R.id.tv_sam_rate);
		mIbRecord       = (ImageButton) findViewById(R.id.ib_record_shareview);
		mIbNextChannel  = (ImageButton) findViewById(R.id.ib_next_channel);
		mIbPrevChannel  = (ImageButton) findViewById(R.id.ib_prev_channel);

		// Grabber hides the channel buttons, and DVBT hides the record button. Any other feature,
		// including an unmatched one, shows all three.
		if(mSelectedFeature == PmpServerInfo.FEATURE_GRABBER)
		{
			// Hide channel up/down button
			mIbNextChannel.setVisibility(View.INVISIBLE);
			mIbPrevChannel.setVisibility(View.INVISIBLE);
			mIbRecord.setVisibility(View.VISIBLE);
		}
		else if(mSelectedFeature == PmpServerInfo.FEATURE_DVBT)
		{
			// Enable channel up/down button
			mIbNextChannel.setVisibility(View.VISIBLE);
			mIbPrevChannel.setVisibility(View.VISIBLE);
			mIbRecord.setVisibility(View.INVISIBLE);
		}
		else
		{
			// Enable channel up/down button
			mIbNextChannel.setVisibility(View.VISIBLE);
			mIbPrevChannel.setVisibility(View.VISIBLE);
			mIbRecord.setVisibility(View.VISIBLE);
		}
		
		final LinearLayout mControlPanelLeft = (LinearLayout) findViewById(R.id.ll_play_control_panel);
		final LinearLayout mControlPanelBottom = (LinearLayout) findViewById(R.id.ll_ctrl_panel_bottom_shareview);
		// Set up an instance of SystemUiHider to control the system UI for this
		// activity.
		mSystemUiHider = SystemUiHider.getInstance(this, mSurfaceView, SystemUiHider.FLAG_HIDE_NAVIGATION);
		mSystemUiHider.setup();
		mSystemUiHider.setOnVisibilityChangeListener(new SystemUiHider.OnVisibilityChangeListener() {
			public void onVisibilityChange(boolean visible) {
				mControlPanelLeft.setVisibility(visible ? View.VISIBLE : View.GONE);
				mControlPanelBottom.setVisibility(visible? View.VISIBLE : View.GONE);
				
				if (visible) {
					// Schedule a hide().
					mHandler.removeCallbacks(mHideRunnable);
					mHandler.postDelayed(mHideRunnable, 3000);
				}
			}
		});
		// Playback starts with the system UI and both panels hidden.
		mSystemUiHider.hide();

		// Any touch on the video toggles the controls. It returns false, so the event is not
		// consumed.
		mSurfaceView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				mSystemUiHider.toggle();
				return false;
			}
		});

		mIbRecord = (ImageButton) findViewById(R.id.ib_record_shareview);
		mRecordTimePanel = (LinearLayout) findViewById(R.id.ll_record_time_panel);
		mTvRecordTime = (TextView) findViewById(R.id.tv_record_time);

		// The parsers are only built here. onResume starts them, and onPause stops them.
		mFfmpegJniAudio = new FfmpegAudioParser(mFfmpegJniAudioCallback);
		mFfmpegJniVideo = new FfmpegVideoParser(mFfmpegJniVideoCallback);
		
		// abort dialogue
		mConfirmCloseDialog = new AlertDialog.Builder(this);
		mConfirmCloseDialog.setTitle("Please check the status of network!");
		mConfirmCloseDialog.setCancelable(false); 
		mConfirmCloseDialog.setPositiveButton("Close",  new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}});
	}
 
	/**
	 * Read by the parser callback threads. While it is true, they stop reading from the controller
	 * and report a size of -1.
	 */
	private boolean pauseFlag = false;
	private AlertDialog.Builder mConfirmCloseDialog;
	
	/**
	 * Sets pauseFlag before stopping the parsers, so any audio read loop still running exits on
	 * its next pass. The controller's channels close on a separate thread to keep the UI thread
	 * free.
	 */
	@Override
	protected void onPause() {
		Log.i(LOG_TAG, "onPause()");
		super.onPause();
		pauseFlag =true;
		
		if (mHardwareDecoder != null)
			mHardwareDecoder.stopVideoRenderThread();
			
		mFfmpegJniAudio.stop();
		mFfmpegJniVideo.stop();

		new Thread() {
			public void run() {
				mPmpController.closeAllChannels();
			}
		}.start();
		
		// release audio track
		// A track released by an earlier pause stays until the audio format is parsed again.
		if (mAudioTrack != null && mAudioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
			mAudioTrack.stop();
			mAudioTrack.release();
		}		
	}

	/**
	 * mIsRecording is cleared before the stop thread starts, so the demux callbacks stop writing
	 * to the recorder.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A recording still running when the screen closes is finished here, so its file is
		// complete.
		if (mIsRecording) {
			mIsRecording = false;
			new Thread() {
				public void run() {
					mMp4Recorder.stop();
				}
			}.start();
		}
	}

	/**
	 * The power key marks GlobalData.isPowerOff and closes this screen. Every other key goes
	 * through the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_POWER) {			
			GlobalData.isPowerOff = true;
			finish();
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}

	// Video
	private int mVideoWidth;
	private int mVideoHeight;
	private TextView mTvAudioCodec;
	private TextView mTvChannels;
	private TextView mTvPixFmt;
	private TextView mTvSamRate;
	private TextView mTvStreamFmt;
	private TextView mTvVideoCodec;
	private TextView mTvVideoSize;
	private TextView mTvFps;
	/**
	 * Computed in onVideoDemuxed and shown by HANDLER_UPDATE_FPS.
	 */
	private double mFps;
	private Toast mToast;

	// Applies UI updates posted from worker and decoder threads
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		// Always prints two decimals, so 29.5 shows as "29.50 fps".
		private final DecimalFormat mFpsFormat = new DecimalFormat("#.00");
		private ProgressDialog mProgressDialog;
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Show progress dialog
			case HANDLER_SHOW_PROGRESS_DIALOG: {
				// Clean old dialog if exist
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
				}
				// Get params from bundle obtained from msg
				Bundle data = msg.getData();
				String diaTitle = data.getString("title");
				String diaMsg = data.getString("msg");
				// Show the dialog
				mProgressDialog = ProgressDialog.show(PmpPlayActivity.this,
						diaTitle, diaMsg);
				break;
			}
			// Set message of progress dialog
			case HANDLER_SET_PROGRESS_DIALOG_MSG:
				if (mProgressDialog != null)
					mProgressDialog.setMessage((String) msg.obj);
				break;
			// Dismiss progress dialog
			case HANDLER_DISMISS_PROGRESS_DIALOG:
				if (mProgressDialog != null) {
					mProgressDialog.dismiss();
					mProgressDialog = null;
				}
				break;

			// When the canvas cannot be locked, for example before the surface exists, the frame
			// is dropped. In full screen the bitmap is scaled into mDstRect from surfaceChanged.
			// Otherwise it is drawn unscaled at the top-left corner.
			case HANDLER_DRAW_BMP:
				if (mSurfaceView != null) {
					Canvas c = mSurfaceView.getHolder().lockCanvas();
					if (c != null) {
						if (GlobalData.sIsFullScreen)
							c.drawBitmap((Bitmap) msg.obj, null, mDstRect, mPaint);
						else
							c.drawBitmap((Bitmap) msg.obj, 0, 0, mPaint);
						mSurfaceView.getHolder().unlockCanvasAndPost(c);
					} else {
						Log.e(LOG_TAG, "What the hell!?");
					}
				}
				break;

			case HANDLER_SHOW_TOAST:
				// The earlier toast is cancelled, so a new message shows at once instead of
				// waiting in a queue.
				if (mToast != null) {
					mToast.cancel();
				}
				mToast = Toast.makeText(PmpPlayActivity.this, (String) msg.obj, Toast.LENGTH_LONG);
				mToast.show();
				break;

			case HANDLER_UPDATE_FPS:
				mTvFps.setText(mFpsFormat.format(mFps) + " fps");
				break;

			// Posted by both the audio and video format callbacks. Whichever runs first shows null
			// or 0 for the other stream's fields.
			case HANDLER_UPDATE_MEDIA_FORMAT:
				mTvStreamFmt.setText("PMPlayer Stream");
				mTvVideoCodec.setText(mVideoCodec);
				mTvVideoSize.setText(mVideoWidth + " x " + mVideoHeight);
				mTvPixFmt.setText(mPixFmt);

				mTvAudioCodec.setText(mAudioCodec);
				mTvChannels.setText(mChannels + "");
				mTvSamRate.setText(mSamRate + " Hz");
				break;

			case UI_UPDATE_RECORD_TIME:
				mTvRecordTime.setText((String) msg.obj);
				break;

			// The time label is reset before showing. onVideoDemuxed updates it only once more
			// than one second has been recorded.
			case UI_STAT_RECORDING:
				mTvRecordTime.setText("00:00:00");
				mRecordTimePanel.setVisibility(View.VISIBLE);
				mIbRecord.setImageResource(R.drawable.ic_stop_record_ratoc);
				break;

			case UI_STAT_NOT_RECORDING:
				mRecordTimePanel.setVisibility(View.INVISIBLE);
				mIbRecord.setImageResource(R.drawable.ic_record_ratoc);
				break;
			// The error dialog is built from mConfirmCloseDialog, which cannot be cancelled. Its
			// Close button finishes the activity.
			case HANDLER_CAN_NOT_RECEIVE_DATA:
			{
				String dialogMsg = "Please check the status of network!!";
				mConfirmCloseDialog.setMessage(dialogMsg);
				mConfirmCloseDialog.show();
				break;
			}
			// Posted from onResume when DVBT or Tuner reports zero channels. Tapping OK closes the
			// dialog and ends the activity.
			case HANDLER_NO_CHANNEL:
			{
				AlertDialog.Builder dialog = new AlertDialog.Builder(PmpPlayActivity.this);
                String alertMsg = "No channel, please use VivaTV to scan channel on the PC!";
                dialog.setTitle(getString(R.string.Warning));
                dialog.setMessage(alertMsg);
                dialog.setCancelable(false);
                
                dialog.setNegativeButton("Ok",
                    new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog,
                                int which)
                        {
                            dialog.dismiss();
                            finish();
                        }
                    });
                dialog.show();
                break;
			}
			// Shows a non-cancelable "TimeOut" warning. Tapping OK ends the activity.
			case HANDLER_PAUSE_LEAVE:
			{
				AlertDialog.Builder dialog = new AlertDialog.Builder(PmpPlayActivity.this);
                String alertMsg = "TimeOut";
                dialog.setTitle(getString(R.string.Warning));
                dialog.setMessage(alertMsg);
                dialog.setCancelable(false);
                
                dialog.setNegativeButton("Ok",
                    new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog,
                                int which)
                        {
                            dialog.dismiss();
                            finish();
                        }
                    });
                dialog.show();
                break;
			}
			}
		}
	};

	/**
	 * Audio format fields set by onAudioFormatParsed. mSamRate is also passed to the MP4 recorder.
	 */
	private String mAudioCodec;
	private int mChannels;
	private int mSamRate;
	private String mVideoCodec;
	private String mPixFmt;

	/**
	 * Runs after every resume and redoes the full sequence: clear pauseFlag, show the progress
	 * dialog, then authenticate, connect and start the parsers on a worker thread. The progress
	 * dialog is dismissed later by onAudioFormatParsed or on a failure path.
	 */
	protected void onResume() {
		Log.i(LOG_TAG, "onResume()");
		super.onResume();

		pauseFlag =false;
		// Show progress dialog
		Message msg = mHandler.obtainMessage(HANDLER_SHOW_PROGRESS_DIALOG);
		Bundle data = msg.getData();
		data.putString("title", getString(R.string.Preparing___));
		data.putString("msg", "Authenticating...");
		msg.sendToTarget();
		
		// Authenticate, connect all channels then parse media format, finally decode media
		// data
		new Thread() {
			public void run() {
				
				// For grabbers, GlobalData.PMPlayerFeature must exactly equal one of the three
				// input names to add a bit to the requested mask. Any other name adds none.
				int OtherPMPFEATURE_REQUIRE = 0;
				if(mSelectedFeature == PmpServerInfo.FEATURE_GRABBER)
				{
					if(GlobalData.PMPlayerFeature.compareTo("Grabber_Composite") == 0)
						OtherPMPFEATURE_REQUIRE |= 0x200000;
					else if(GlobalData.PMPlayerFeature.compareTo("Grabber_SVideo") == 0)
						OtherPMPFEATURE_REQUIRE |= 0x400000;
					else if(GlobalData.PMPlayerFeature.compareTo("Grabber_YPbPr") == 0)
					{
						OtherPMPFEATURE_REQUIRE |= 0x800000;
					}
				}
				
				// Failure shows a toast, drops the dialog and finishes the activity from the
				// worker thread. Success moves on to connecting channels.
				if (!mPmpController.authenticate(mSelectedFeature, 310,
						0x2000 | OtherPMPFEATURE_REQUIRE, mSelectedGrabberWidth, mSelectedGrabberHeight)) 
				{
					Message msg = mHandler.obtainMessage(HANDLER_SHOW_TOAST);
					msg.obj = "Authentication failed!";
					msg.sendToTarget();
					mHandler.sendEmptyMessage(HANDLER_DISMISS_PROGRESS_DIALOG);
					finish();
				} 
				else 
				{
					Message msg = mHandler.obtainMessage(HANDLER_SET_PROGRESS_DIALOG_MSG);
					msg.obj = "Authentication passed!\nConnecting channels...";
					msg.sendToTarget();
					if (!mPmpController.connectAllChannels()) 
					{
						msg = mHandler.obtainMessage(HANDLER_SHOW_TOAST);
						msg.obj = "Failed to connect channels!";
						msg.sendToTarget();
						mHandler.sendEmptyMessage(HANDLER_DISMISS_PROGRESS_DIALOG);
						finish();
					} 
					else 
					{	
						if(mSelectedFeature == PmpServerInfo.FEATURE_DVBT)
						{
							mPmpController.cmdGetChannelInfoDvbt(info);
							// DVBT clears the global hardware-decoding flag, so its video is
							// decoded by FFmpeg. The flag stays cleared for any later playback.
							GlobalData.sIsHardwareDecoding = false;
							
							// A zero channel count only posts the warning. The parsers below are
							// still started.
							if(info.channelCount == 0)
							{
								Message msg1 = mHandler.obtainMessage(HANDLER_NO_CHANNEL);
				                msg1.obj = "No Channel";
				                msg1.sendToTarget();
							}
						}
						else if(mSelectedFeature == PmpServerInfo.FEATURE_TUNER)
						{
							mPmpController.cmdGetChannelInfoTuner(info);
							Log.e(LOG_TAG, "PmpProtocol.FEATURE_TUNER");
							
							if(info.channelCount == 0)
							{
								Message msg1 = mHandler.obtainMessage(HANDLER_NO_CHANNEL);
				                msg1.obj = "No Channel";
				                msg1.sendToTarget();
							}
						}
						else
						{
							Log.e(LOG_TAG, "PmpProtocol.else");
						}
						
						msg = mHandler.obtainMessage(HANDLER_SET_PROGRESS_DIALOG_MSG);
						msg.obj = "Authentication passed!\nChannels connected!\nParsing media format...";
						msg.sendToTarget();

						// Each parser is started on its own thread. The audio parser always starts
						// with 1, as the video parser does when it decodes itself.
						new Thread() {
				            public void run() {
				                mFfmpegJniAudio.start(1);
				            }
				        }.start();
				        
				        new Thread() {
				            public void run() {
				            	// With hardware decoding on, FFmpeg only demuxes and
				            	// onVideoDemuxed passes packets to HardwareDecoder. Otherwise
				            	// FFmpeg decodes and returns bitmaps through onPictureDecoded.
				            	if (GlobalData.sIsHardwareDecoding) {
	           						Log.i(LOG_TAG, "HW decoding enabled, start FFmpeg w/o decoding!");
				            		mFfmpegJniVideo.start(0);
				            	} else {
				            		Log.i(LOG_TAG, "HW decoding disabled, start FFmpeg w/ decoding!");
				            		mFfmpegJniVideo.start(1);
				            	}
				            }
				        }.start();
					}
				}
			}
		}.start();
	}
	
	private FfmpegAudioParser mFfmpegJniAudio;
	private FfmpegVideoParser mFfmpegJniVideo;

	// Video decoder
	private FfmpegVideoParser.Callback mFfmpegJniVideoCallback = new FfmpegVideoParser.Callback() {
		private final DecimalFormat mFormatter = new DecimalFormat("00");
		private long mCurTimeMillis;
		private long mFpsStartTimeMillis;
		private int mFrameCnt;
		private final long mFpsUpdatePeriodMillis = 2000;

		// Returns the size set by the latest onRequestData, or -1 after a pause or a failed read.
		public int onRequestDataLen() {
			return mVideoData.dataSize;
		}

		// While paused, the controller is not read. A failed read is reported to the parser the
		// same way, as a size of -1.
		public byte[] onRequestData() {
			if (pauseFlag) {
				mVideoData.dataSize = -1;
	            return mVideoData.buffer;
			}
			
	        if(mPmpController.readVideoData(mVideoData))
	        {
	            return mVideoData.buffer;
	        }
	        else
	        {
	        	Log.e(LOG_TAG, "WTF");
	            mVideoData.dataSize = -1;
	            return mVideoData.buffer;
	        }
	    }

		// Hands each decoded bitmap to the UI thread, where HANDLER_DRAW_BMP draws it.
		public void onPictureDecoded(Bitmap bmp, long pts) {
			Message msg = mHandler.obtainMessage(HANDLER_DRAW_BMP);
			msg.obj = bmp;
			msg.sendToTarget();
		}

		// Counts frames over windows of just over 2 seconds. For example, 50 frames counted when
		// 2001 ms have passed give 1000 * 50 / 2001, about 24.99 fps. The count then resets and
		// the window restarts at this frame.
		public void onVideoDemuxed(byte[] data, int len) {
			mFrameCnt++;
			mCurTimeMillis = System.currentTimeMillis();

			// A period to update FPS
			if (mCurTimeMillis - mFpsStartTimeMillis > mFpsUpdatePeriodMillis) {
				mFps = (double) 1000 * mFrameCnt / (mCurTimeMillis - mFpsStartTimeMillis);
				mHandler.sendEmptyMessage(HANDLER_UPDATE_FPS);
				mFrameCnt = 0;
				mFpsStartTimeMillis = mCurTimeMillis;
			}

			// HW decoding invoked here
			if (GlobalData.sIsHardwareDecoding) {
				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				mHardwareDecoder.putVideoData(data, len);
			} else {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}

			// Each parameter set is searched for only until its length is positive. After that,
			// the stored bytes are kept for every later recording.
			if (mSelectedFeature != PmpServerInfo.FEATURE_DVBT) {
				// Parse SPS and PPS before MP4 recorder start
				if (mSpsLen <= 0) {
					mSpsLen = Mp4Recorder.parseSps(data, mSpsData);
				}
				if (mPpsLen <= 0) {
					mPpsLen = Mp4Recorder.parsePps(data, mPpsData);
				}
			}

			if (mIsRecording) {
				mMp4Recorder.writeVideoData(data, len, (int) mCurTimeMillis);
				mRecordTimeMillis = mCurTimeMillis - mStartRecordTimeMillis;
				// Elapsed time is shown as hh:mm:ss. For 3,725,000 ms: sec is 3725, min is 62 and
				// hr is 1, and after the modulo steps the label is "01:02:05".
				if (mRecordTimeMillis > 1000) {
					int sec = (int) mRecordTimeMillis / 1000;
				    int min = sec / 60;
				    int hr = min / 60;
					sec = sec % 60;
			    	min = min % 60;
					String recordTime = mFormatter.format(hr) + ":" + mFormatter.format(min)+ ":" + mFormatter.format(sec);
					
					Message msg = mHandler.obtainMessage(UI_UPDATE_RECORD_TIME);
					msg.obj = recordTime;
					msg.sendToTarget();
				}
			}
		}

		// Runs before frames arrive. It publishes the size and codec, creates and starts the
		// hardware decoder on the SurfaceView's surface when enabled, and opens the first FPS
		// window.
		public void onVideoFormatParsed(String codec, int width, int height, String pixFmt) {
			mVideoWidth = width;
			mVideoHeight = height;
			mVideoCodec = codec;
			mPixFmt = pixFmt;
			mHandler.sendEmptyMessage(HANDLER_UPDATE_MEDIA_FORMAT);
			Message msg = mHandler.obtainMessage(HANDLER_SHOW_TOAST);
			msg.obj = "Got video format:" + codec + ", " + width + "x" + height + ", " + pixFmt;
			msg.sendToTarget();

			if (GlobalData.sIsHardwareDecoding) {
				mHardwareDecoder = new HardwareDecoder();
				mHardwareDecoder.createVideoDecoder("video/avc", width, height,
						mSurfaceView.getHolder().getSurface());
				mHardwareDecoder.runVideoOutputThread();
			}
			// The FPS window starts with the first frames of this format.
			mFpsStartTimeMillis = System.currentTimeMillis();
			mFrameCnt = 0;
		}
	};

	// Audio decoder
	private FfmpegAudioParser.Callback mFfmpegJniAudioCallback = new FfmpegAudioParser.Callback() {
		public int onRequestDataLen() {
			return mAudioData.dataSize;
		}

		// Reads until it gets a packet no more than 100 ms behind the latest video timestamp, or
		// until pauseFlag is set. With video at 5000, audio at 4850 gives a diff of 150 and is
		// skipped, while 4950 gives 50 and is returned. Audio that is ahead of the video, giving a
		// negative diff, is always returned.
		public byte[] onRequestData() {
			int skipCnt = 0;
			while(!pauseFlag) {
				// A failed read posts the network dialog and returns size -1 at once, without
				// waiting for more data.
				if(!mPmpController.readAudioData(mAudioData))
				{
		            Message msg = mHandler.obtainMessage(HANDLER_CAN_NOT_RECEIVE_DATA);
		            msg.obj = "Please check the status of network!!";
		            msg.sendToTarget();
					Log.e(LOG_TAG, "WTF");
					mAudioData.dataSize = -1;
					return mAudioData.buffer;
				}

				// Drop audio that lags more than 100 ms behind the video
				int diff = mVideoData.timeStamp - mAudioData.timeStamp;
				if (diff > 100) {
					if (skipCnt == 0) {
						Log.w(LOG_TAG, "Audio delayed: " + diff + " ms slower than video!");
					}

					skipCnt++;
				} else {
					if (skipCnt != 0) {
						Log.w(LOG_TAG, "Skipped " + skipCnt + " delayed audio data!");
					}

					return mAudioData.buffer;
				}
			}
			
			mAudioData.dataSize = -1;
			return mAudioData.buffer;
		}

		// Writes decoded PCM to the track created in onAudioFormatParsed.
		public void onAudioDecoded(byte[] data, int len, long pts) {
			mAudioTrack.write(data, 0, len);
		}

		// Reaching this point ends preparation, so the progress dialog is dismissed here. The
		// track is always stereo 16-bit PCM at the parsed rate, whatever channel count was
		// reported, and uses the smallest buffer AudioTrack allows for that format.
		public void onAudioFormatParsed(String codec, int channels, int sampleRate) {
			mAudioCodec = codec;
			mChannels = channels;
			mSamRate = sampleRate;
			mHandler.sendEmptyMessage(HANDLER_UPDATE_MEDIA_FORMAT);
			Message msg = mHandler.obtainMessage(HANDLER_SHOW_TOAST);
			msg.obj = "Got audio format:" + codec + ", channel num " + channels + ", " + sampleRate
					+ " Hz";
			msg.sendToTarget();
			mHandler.sendEmptyMessage(HANDLER_DISMISS_PROGRESS_DIALOG);

			// Init AudioTrack
			int minBufferSize = AudioTrack.getMinBufferSize(sampleRate,
					AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
			mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate,
					AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize,
					AudioTrack.MODE_STREAM);
			mAudioTrack.play();
		}

		// While recording, compressed audio packets go to the recorder, stamped with the
		// wall-clock time cast to int.
		public void onAudioDemuxed(byte[] data, int len) {
			if (mIsRecording) {
				mMp4Recorder.writeAudioData(data, len, (int) System.currentTimeMillis());
			}
		}
	};

}
