/*
 * Main screen that scans the local Wi-Fi network for two kinds of devices, through Hs602Controller
 * and PmpController, lists them in two ListViews and opens play or settings screens when a row is
 * clicked. Every view change goes through mHandler's message codes; worker threads (device
 * queries, the scan timeout and the background poller started in onCreate) send messages instead
 * of touching views. Shared state lives in GlobalData: the single Hs602Controller, the client
 * counts, the capture and streaming settings, and the live-stream state, which the poller
 * refreshes about every two seconds. onCreate must run first, because it creates the adapters, the
 * scan button and the switch that the handler and StartScan use. onResume starts a scan each time
 * the screen returns, and each click that leaves the screen stops it.
 */
package com.calmebex.gameshare;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.pelmevex.pmplayer.PmpController;
import com.pelmevex.pmplayer.PmpServerInfo;
import com.calmebex.hs602controller.Hs602Controller;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends Activity {
	
	private static final String LOG_TAG = MainActivity.class.getSimpleName();
	/**
	 * Request code for PmpSettingsActivity; onActivityResult matches it to copy the chosen feature
	 * back into the PMP row.
	 */
	private static final int ACTIVITY_PMP_SETTINGS = 1;
	
	/**
	 * Holds at most one progress dialog: each case that shows one dismisses the previous one
	 * first, and UI_DISMISS_DIALOG dismisses it and sets this to null.
	 */
	private ProgressDialog mProgressDialog;
	/**
	 * Both adapters are built in onCreate over mHs602ListData and mPmpListData; after any change
	 * to those lists, notifyDataSetChanged must run on the UI thread.
	 */
	private SimpleAdapter mHs602ListAdapter;
	private SimpleAdapter mPmpListAdapter;
	
	/**
	 * IPs of HS602 devices already queried or listed. onDiscovered skips these, so repeated
	 * announcements of one device do not start another query; onMissed removes an IP when its row
	 * is dropped.
	 */
	private HashSet<String> mDiscoveredHs602s = new HashSet<String>();
	/**
	 * Keyed by IP, so a device announced again is not listed twice, and onClickPmpItem looks up
	 * the full server info from the IP text shown in the row.
	 */
	private Hashtable<String, PmpServerInfo> mDiscoveredPmps = new Hashtable<String, PmpServerInfo>();
		
	/**
	 * Message codes for mHandler's switch on msg.what; each value must stay distinct. Many of them
	 * are sent from worker threads so that dialogs and views are touched only on the UI thread.
	 */
	private static final int HANDLER_SHOW_SCANNING_DIALOG = 1;
	private static final int HANDLER_UPDATE_PMP_LIST = 2;
	private static final int HANDLER_UPDATE_HS602_LIST = 3;
	private static final int HANDLER_NO_NETWORK = 4;
	private static final int HANDLER_GET_HS602_INFO = 5;
	private static final int HANDLER_RTMP_IS_PLAYING = 6;
	private static final int HANDLER_RTMP_IS_STOPING = 7;
	private static final int HANDLER_LIVE_BUTTON = 8;
	private static final int HANDLER_SETTING_FOR_PREVIEW = 9;
	private static final int HANDLER_CHANGE_TO_PREVIEW = 10;
	private static final int HANDLER_NO_INPUT_SOURCE = 11;
	private static final int HANDLER_RECHECK_INPUT_SOURCE = 12;
	/**
	 * UI_SHOW_PROGRESS_DIALOG reads "title", "msg" and "type" strings from the message bundle;
	 * UI_SET_DIALOG_MSG takes its text from msg.obj.
	 */
	private static final int UI_SHOW_PROGRESS_DIALOG = 13;
	private static final int UI_SET_DIALOG_MSG = 14;
	private static final int UI_DISMISS_DIALOG = 15;
	
	private static final int HANDLER_YOU_ARE_NOT_CONTROLLER = 16;
	private static final int HANDLER_RTMP_INFO_NOT_SET = 17;
	private static final int HANDLER_HDCP_ON = 18;
	private static final int HANDLER_LEAVE = 19;
	private static final int HANDLER_UPDATE_CLIENT_NUMBER = 20;
	
	private static final int HANDLER_NEED_UPDATE_FW = 21;
	private static final int HANDLER_PREVIEW_PREPARING = 22;
	private static final int HANDLER_PREVIEW_PREPARING_READY = 23;
	private static final int HANDLER_ONLY_NO_INPUT_SOURCE = 24;
	private static final int UI_CAN_NOT_DETECT_YPbPr = 25;
	private static final int UI_CAN_NOT_DETECT_HDMI = 26;
	
	/**
	 * Shows "Client_Number/Total_Client_Number", for example "1/3"; it starts at "0/0" and is
	 * rewritten by HANDLER_UPDATE_CLIENT_NUMBER.
	 */
	private TextView clientNumberTextView;
	
	/**
	 * Its checked state follows GlobalData.mRemoteRtmp. onCreate disables it;
	 * HANDLER_UPDATE_HS602_LIST enables it once a device has been added or dropped and this client
	 * is number 0 or 1.
	 */
	private Switch LiveSwitch;
	
	/**
	 * The handler is created while the activity is constructed on the main thread, so it uses that
	 * thread's Looper and handleMessage always runs on the UI thread.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
	        @Override
	        public void handleMessage(Message msg) {
	        	switch (msg.what) {
	        	case HANDLER_SHOW_SCANNING_DIALOG:
	        		// Non-cancelable scanning dialog. Stop ends the scan at once; otherwise the
	        		// timer below ends it after five seconds.
	        		final AlertDialog scanning = new AlertDialog.Builder(MainActivity.this, AlertDialog.THEME_HOLO_DARK)
	        		.setCancelable(false)
	        		.setView(getLayoutInflater().inflate(R.layout.scanning_dialog_view, null))
	        		.setNegativeButton(getString(R.string.Stop), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							StopScan();
						}
					}).show();
	        		// Fixed window size in pixels, applied after show() because the window layout
	        		// takes effect only once the dialog is showing.
	        		scanning.getWindow().setLayout(500, 380);
	        		
	        		/* 5 sec timeout */
	        		final Timer t = new Timer();
	        		// Timer runs its task on its own thread; cancelling inside the task ends that
	        		// thread after the single run.
	        		t.schedule(new TimerTask() {
						
						@Override
						public void run() {
							t.cancel();
							// The dialog and the scan button belong to the UI thread. A screen
							// destroyed meanwhile has lost its dialog and stopped its scan.
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									if (mDestroyed) {
										return;
									}
									scanning.dismiss();
									StopScan();
								}
							});
						}
					}, 5 * 1000L);
                    break;
	        	case HANDLER_UPDATE_PMP_LIST:
	        		mPmpListAdapter.notifyDataSetChanged();
	        		break;
	        	case HANDLER_UPDATE_HS602_LIST:
	        		// Only a controlling client (count 0 or 1) changes the switch. The empty-list
	        		// check runs second, so it wins: after a removal sets missFlag and leaves the
	        		// list empty, the switch ends up disabled.
	        		if(GlobalData.Client_Number<=1){
	        			if(missFlag){
	        				LiveSwitch.setEnabled(true);
	           				
	           			}
	        			if(mHs602ListData.size()==0){
	        				LiveSwitch.setEnabled(false);
	        				
	        			}
	        			
	        		}
	        		
	        		mHs602ListAdapter.notifyDataSetChanged();
	        		break;
	        	// OK stops scanning and clears both device lists, so a later scan starts from
	        	// nothing.
	        	case HANDLER_NO_NETWORK:
	        		new AlertDialog.Builder(MainActivity.this)
	        		.setCancelable(false)
	        		.setTitle(getString(R.string.Warning))
	        		.setMessage(getString(R.string.Please_check_your_network_connection_))
	        		.setNegativeButton(getString(R.string.OK),
	        				new DialogInterface.OnClickListener() {
	        					@Override
	        					public void onClick(DialogInterface dialog, int whichButton) {
	        						StopScanAndClean();
	        					}
	        				}).show();        		
	        		break;
	        		
	        	case HANDLER_GET_HS602_INFO:{
	        		Bundle data = msg.getData();
					final String nowIP=data.getString("ip");
					// Only the first discovered device gets a controller. Later discoveries reuse
					// it, so the row added below carries the controller's target IP, which is not
					// necessarily nowIP, and that IP is what the list is searched for.
					if(GlobalData.GlobalHs602Controller==null){
						GlobalData.GlobalHs602Controller=new Hs602Controller(MainActivity.this,nowIP);
					}
					String targetIP = GlobalData.GlobalHs602Controller.getTargetIP();
					// Linear search over the rows for the controller's target IP; a match means no
					// new query is started.
					boolean findFlag = false;
					/* check if already in the mHs602ListData */
					for(int i = 0; i < mHs602ListData.size(); i++) {
		        		Hashtable<String, String> tempHash = mHs602ListData.get(i);
		        		String tempIP = tempHash.get("ip");
		        		if(targetIP.contentEquals(tempIP)){
		        			findFlag = true;
		        		}
					}
					
					if (!findFlag) {
						/* add to mHs602ListData */
						Thread getThread = new Thread(){
							@Override
							public void run() {
								if(GlobalData.GlobalHs602Controller.connect()){
									GlobalData.GlobalHs602Controller.cmdGetVersion();
									String ver=GlobalData.FWVersion;
									// The firmware version text is compared as an integer: for
									// example "141127" parses to 141127, below versionBase
									// (141128), so the update warning is shown; the query still
									// goes on.
									int version=Integer.valueOf(ver);
									if(version<versionBase){
										mHandler.sendEmptyMessage(HANDLER_NEED_UPDATE_FW);
									}
									// A client number of -1 is taken as failure: the shared
									// controller and the counts are reset, the no-network dialog
									// opens and no row is added.
									GlobalData.Client_Number = GlobalData.GlobalHs602Controller.cmdGetClientNumber();
									if(GlobalData.Client_Number==-1){
										GlobalData.GlobalHs602Controller = null;
										GlobalData.Client_Number = 0;
										GlobalData.Total_Client_Number = 0;
										mHandler.sendEmptyMessage(HANDLER_NO_NETWORK);
										return;
									}

									String ip = GlobalData.GlobalHs602Controller.getTargetIP();
									mDiscoveredHs602s.add(ip);
									final Hashtable<String, String> data = new Hashtable<String, String>();
									data.put("ip", ip);
									// The list backs the adapter, so it changes on the UI thread.
									mHandler.post(new Runnable() {
										@Override
										public void run() {
											mHs602ListData.add(data);
											mHandler.sendEmptyMessage(HANDLER_UPDATE_HS602_LIST);
											// The update message sent just above is handled only
											// after this runnable returns on the same thread, so
											// it already sees missFlag as true.
											missFlag = true;
										}
									});
									
								}
							}
						};
						getThread.start();
					}
					break;
	        	}
	        	// The poller sends this about every two seconds while mRemoteRtmp is 1; showFlag
	        	// limits the toast to once per streaming run until HANDLER_RTMP_IS_STOPING resets
	        	// it.
	        	case HANDLER_RTMP_IS_PLAYING:
	        		if (showFlag == 0) {
	        		Toast.makeText(MainActivity.this, getString(R.string.Live_Running), Toast.LENGTH_SHORT).show();
	        		showFlag = 1;
	        		}
	        		LiveSwitch.setChecked(true);
	        		mHandler.sendEmptyMessage(HANDLER_LIVE_BUTTON);
	        		break;
	        		
	        	case HANDLER_RTMP_IS_STOPING:
	        		showFlag = 0;
	        		LiveSwitch.setChecked(false);
	        		break;
	        		
	        	// Sets the switch from the last known streaming state: checked only when
	        	// mRemoteRtmp is 1, unchecked for 0, -1 or anything else.
	        	case HANDLER_LIVE_BUTTON:
	        		if(GlobalData.mRemoteRtmp == 1){
	        			LiveSwitch.setChecked(true);
	        		}else{
	        			LiveSwitch.setChecked(false);
	        		}
	        		break;
	        	// OK queues a recheck of both inputs under a progress dialog; Cancel closes the
	        	// progress dialog that is still showing.
	        	case HANDLER_NO_INPUT_SOURCE:
	        		AlertDialog.Builder dialog10 = new AlertDialog.Builder(MainActivity.this);
	    			dialog10.setTitle(getString(R.string.Warning));
	    			dialog10.setMessage(getString(R.string.Can_not_detect_any_input_0021_0021_Please_check_the_device_0021_0021));
	    			dialog10.setCancelable(false);
	    			dialog10.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							mHandler.sendEmptyMessage(HANDLER_RECHECK_INPUT_SOURCE);
	        				dialog.dismiss();
						}
					});
	    			dialog10.setNegativeButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							mHandler.sendEmptyMessage(UI_DISMISS_DIALOG);
	        				dialog.dismiss();
						}
					});
	    			dialog10.show();
	        		break;
	        		
	        	// The "type" is set to the Check string, which makes UI_SHOW_PROGRESS_DIALOG start
	        	// the input probe thread as well as showing the dialog.
	        	case HANDLER_RECHECK_INPUT_SOURCE:
	        		Message msg1 = mHandler.obtainMessage(UI_SHOW_PROGRESS_DIALOG);
	        		Bundle data1 = msg1.getData();
	        		data1.putCharSequence("title", getString(R.string.ReCheck_input));
	        		data1.putCharSequence("msg", getString(R.string.Please_wait___));
	        		data1.putCharSequence("type", getString(R.string.Check));
	        		msg1.sendToTarget();
	        		break;
	        		
	        	// Any previous progress dialog is dismissed first, so only one stays visible.
	        	case UI_SHOW_PROGRESS_DIALOG:
	        		if (mProgressDialog != null) {
	        			mProgressDialog.dismiss();
	        		}
	        		final Bundle data = msg.getData();
	    			String diaTitle = data.getString("title");
	    			String diaMsg = data.getString("msg");
	    			String type = data.getString("type");
	    			mProgressDialog = ProgressDialog.show(MainActivity.this, diaTitle, diaMsg);
	    			// Only the Check type starts probing; other types, such as the Live type sent
	    			// by onClickLive, only show the dialog, and their sender dismisses it later.
	    			if (type.contentEquals(getString(R.string.Check))) {
		    			Thread scannigRead = new Thread() {
		    				@Override
		    				public void run() {
		    					// Probe the current source first, then the other one. The first
		    					// that does not return EUnknow becomes mRemoteSrc, and its result
		    					// becomes mRemoteResoultion. If both return it the no-input dialog
		    					// opens, and the progress dialog stays up until OK rechecks or
		    					// Cancel closes it.
		    					if (GlobalData.GlobalHs602Controller.isConnect()) {
		    						if(GlobalData.mRemoteSrc==3){
		    							GlobalData.mRemoteResoultionHDMI = GlobalData.GlobalHs602Controller.cmdNewSetSource(3);
		    							if (GlobalData.mRemoteResoultionHDMI == Hs602SettingsActivity.Resolution.EUnknow) {
		    								GlobalData.mRemoteResoultionYPbPr = GlobalData.GlobalHs602Controller.cmdNewSetSource(2);
		    								if (GlobalData.mRemoteResoultionYPbPr == Hs602SettingsActivity.Resolution.EUnknow) {
		    				        			mHandler.sendEmptyMessage(HANDLER_NO_INPUT_SOURCE);
		    				        		}else{
		    				        			GlobalData.mRemoteSrc = 2;
		    				        			GlobalData.mRemoteResoultion = GlobalData.mRemoteResoultionYPbPr;
		    				        			mHandler.sendEmptyMessage(UI_DISMISS_DIALOG);
		    				        		}
		    				        	} else {
		    				        		GlobalData.mRemoteSrc = 3;
		    				        		GlobalData.mRemoteResoultion = GlobalData.mRemoteResoultionHDMI;
		    				        		mHandler.sendEmptyMessage(UI_DISMISS_DIALOG);
		    				        	}	
		    						}else{
		    							GlobalData.mRemoteResoultionYPbPr = GlobalData.GlobalHs602Controller.cmdNewSetSource(2);
			    						if (GlobalData.mRemoteResoultionYPbPr == Hs602SettingsActivity.Resolution.EUnknow) {
			    							GlobalData.mRemoteResoultionHDMI = GlobalData.GlobalHs602Controller.cmdNewSetSource(3);
			    							if (GlobalData.mRemoteResoultionHDMI == Hs602SettingsActivity.Resolution.EUnknow) {
			    				        			mHandler.sendEmptyMessage(HANDLER_NO_INPUT_SOURCE);
			    				        		}else{
			    				        			GlobalData.mRemoteSrc = 3;
			    				        			GlobalData.mRemoteResoultion = GlobalData.mRemoteResoultionHDMI;
			    				        			mHandler.sendEmptyMessage(UI_DISMISS_DIALOG);
			    				        		}
			    				        	} else {
			    				        		GlobalData.mRemoteSrc = 2;
			    				        		GlobalData.mRemoteResoultion = GlobalData.mRemoteResoultionYPbPr;
			    				        		mHandler.sendEmptyMessage(UI_DISMISS_DIALOG);
			    				        	}
		    						}
		    					}
		    				}
		    			};
		    			scannigRead.start();
	    			}
	    			break;
	    			
	        	// msg.obj must be a String; the message is ignored when no progress dialog is
	        	// showing.
	        	case UI_SET_DIALOG_MSG:
	        		if (mProgressDialog != null) {
	        			mProgressDialog.setMessage((String) msg.obj);
	        		}
	        		break;
	        		
	        	case UI_DISMISS_DIALOG:
	        		if (mProgressDialog != null) {
	        			mProgressDialog.dismiss();
	        			mProgressDialog = null;
	        		}
	        		break;
	        		
	        	// Title and message come from the bundle, filled by onClickHs602Settings and
	        	// onClickLive with texts naming the settings page or live streaming.
	        	case HANDLER_YOU_ARE_NOT_CONTROLLER:
	        		final Bundle data3 = msg.getData();
	    			String diaTitle3 = data3.getString("title");
	    			String diaMsg3 = data3.getString("msg");
	    			AlertDialog.Builder dialog16 = new AlertDialog.Builder(MainActivity.this);
	    			dialog16.setTitle(diaTitle3);
	    			dialog16.setMessage(diaMsg3);
	    			dialog16.setCancelable(false);
	    			dialog16.setNegativeButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
	        				dialog.dismiss();
						}
					});
	    			dialog16.show();
	        		break;
	        		
	        	// OK inverts LiveSwitch's checked state before closing the dialog.
	        	case HANDLER_RTMP_INFO_NOT_SET:
	        		AlertDialog.Builder dialog17 = new AlertDialog.Builder(MainActivity.this);
	    			dialog17.setTitle(getString(R.string.Warning));
	    			dialog17.setMessage(getString(R.string.No_information_of_live_please_set));
	    			dialog17.setCancelable(false);
	    			dialog17.setNegativeButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if(LiveSwitch.isChecked()){LiveSwitch.setChecked(false);}
							else {LiveSwitch.setChecked(true);}
	        				dialog.dismiss();
						}
					});
	    			dialog17.show();
	        		break;
	        		
	        	// Sent by onClickLive when cmdGetHDCP returns anything but 0; OK inverts the
	        	// switch the same way as above.
	        	case HANDLER_HDCP_ON:
	        		AlertDialog.Builder dialog18 = new AlertDialog.Builder(MainActivity.this);
	    			dialog18.setTitle(getString(R.string.Warning));
	    			dialog18.setMessage(getString(R.string.Cannot_do_Live_Stream_with_HDCP_content_));
	    			dialog18.setCancelable(false);
	    			dialog18.setNegativeButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if(LiveSwitch.isChecked()){LiveSwitch.setChecked(false);}
							else {LiveSwitch.setChecked(true);}
	        				dialog.dismiss();
						}
					});
	    			dialog18.show();
	        		break;
	        		
	        	// Back-key confirmation. The positive button is labelled Cancel and only closes
	        	// the dialog; the negative button is labelled OK and ends the process with
	        	// System.exit(0).
	        	case HANDLER_LEAVE:
	        		AlertDialog.Builder dialog = new AlertDialog.Builder(MainActivity.this);
	    			dialog.setTitle(getString(R.string.Warning));
	    			dialog.setMessage(getString(R.string.Sure_To_Exit));
	    			dialog.setPositiveButton(getString(R.string.Cancel), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
	        				dialog.dismiss();
						}
					});
	    			dialog.setNegativeButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
	        				System.exit(0);
						}
					});
	    			dialog.show();
	        		break;
	        		
	        	// When this client is number 1, the list update runs again so the switch's enabled
	        	// state follows the new count.
	        	case HANDLER_UPDATE_CLIENT_NUMBER:
	        		String temp = "";
	        		temp += Integer.toString(GlobalData.Client_Number) + "/" + Integer.toString(GlobalData.Total_Client_Number);
	        		clientNumberTextView.setText(temp);
	        		if(GlobalData.Client_Number==1){
	        			mHandler.sendEmptyMessage(HANDLER_UPDATE_HS602_LIST);
	        		}
	        		break;
	        		
	        		
	        	// The count text is hidden when the firmware is below versionBase, and then the
	        	// warning opens.
	        	case HANDLER_NEED_UPDATE_FW:
	        		clientNumberTextView.setVisibility(View.INVISIBLE);
	        		AlertDialog.Builder dialog21 = new AlertDialog.Builder(MainActivity.this);
	    			dialog21.setTitle(getString(R.string.Warning));
	    			dialog21.setMessage(getString(R.string.FW_NEED_UPDATE));
	    			dialog21.setCancelable(false);
	    			dialog21.setNegativeButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
	        				dialog.dismiss();
						}
					});
	    			dialog21.show();
	        		break;
	        	// Prepares the preview. A controlling client (count 0 or 1) selects mRemoteSrc
	        	// and, if it reports a resolution, pushes size, colour values, bitrate and fps
	        	// before opening the player. Other clients only check that a resolution is known.
	        	// For example, mRemoteSrc 2 returning EUnknow shows the YPbPr message.
	        	case HANDLER_PREVIEW_PREPARING:
	        		if (mProgressDialog != null) {
	        			mProgressDialog.dismiss();
	        		}
	    			String diaTitle4 = getString(R.string.Warning);
	    			String diaMsg4 = getString(R.string.Preparing___);
	    			mProgressDialog = ProgressDialog.show(MainActivity.this, diaTitle4, diaMsg4);
	    			if(GlobalData.Client_Number<=1){
	    				Thread scannigRead = new Thread() {
		    				@Override
		    				public void run() {
		    					GlobalData.mRemoteResoultionHDMI = GlobalData.GlobalHs602Controller.cmdNewSetSource(GlobalData.mRemoteSrc);
		        				// EUnknow is treated as nothing detected on the chosen source. The
		        				// message names that source when it is 2 or 3.
		        				if(GlobalData.mRemoteResoultionHDMI == Hs602SettingsActivity.Resolution.EUnknow){
		        					mHandler.sendEmptyMessage(UI_DISMISS_DIALOG);
		        					if(GlobalData.mRemoteSrc==2){
		        						mHandler.sendEmptyMessage(UI_CAN_NOT_DETECT_YPbPr);
		        					}else if(GlobalData.mRemoteSrc==3){
		        						mHandler.sendEmptyMessage(UI_CAN_NOT_DETECT_HDMI);
		        					}else{
		        						mHandler.sendEmptyMessage(HANDLER_NO_INPUT_SOURCE);
		            				}
		        				}else{
		        					// Applied only after the source check passes, so a source with
		        					// nothing detected leaves the device's settings as they were.
		        					GlobalData.GlobalHs602Controller.cmdSetSize(GlobalData.mRemoteWidth, GlobalData.mRemoteHeight);
		                			GlobalData.GlobalHs602Controller.cmdSetBrightness(GlobalData.mRemoteBrightness);
		                			GlobalData.GlobalHs602Controller.cmdSetContrast(GlobalData.mRemoteContrast);
		                			GlobalData.GlobalHs602Controller.cmdSetHue(GlobalData.mRemoteHue);
		                			GlobalData.GlobalHs602Controller.cmdSetSaturation(GlobalData.mRemoteSaturation);
		                			GlobalData.GlobalHs602Controller.cmdSetBitrate(GlobalData.mRemoteBitrate);
		                			GlobalData.GlobalHs602Controller.cmdSetFps(GlobalData.mRemoteFPS);
		                			mHandler.sendEmptyMessage(UI_DISMISS_DIALOG);
		                			mHandler.sendEmptyMessage(HANDLER_PREVIEW_PREPARING_READY);
		        				}
		    				}
		    			};
		    			scannigRead.start();
	    			}else{
	    				Thread scannigRead2 = new Thread() {
		    				@Override
		    				public void run() {
			    				if(GlobalData.GlobalHs602Controller.cmdGetResolution() == Hs602SettingsActivity.Resolution.EUnknow){
			    					mHandler.sendEmptyMessage(UI_DISMISS_DIALOG);
			    					mHandler.sendEmptyMessage(HANDLER_ONLY_NO_INPUT_SOURCE);
			    				}else{
			    					mHandler.sendEmptyMessage(UI_DISMISS_DIALOG);
			    					mHandler.sendEmptyMessage(HANDLER_PREVIEW_PREPARING_READY);
			    				}
		    				}
		    			};
		    			scannigRead2.start();
	    			}
	        		break;
	        	// Opens the player; GlobalData.sSelectedHs602Ip was set by onClickHs602Item before
	        	// preparation started.
	        	case HANDLER_PREVIEW_PREPARING_READY:{
	        		Intent i = new Intent(MainActivity.this, Hs602PlayActivity.class);
					startActivity(i);
					break;
	        	}
	        	// Same text as HANDLER_NO_INPUT_SOURCE but with no recheck option, since
	        	// non-controlling clients do not select sources.
	        	case HANDLER_ONLY_NO_INPUT_SOURCE:
	        		AlertDialog.Builder dialog24 = new AlertDialog.Builder(MainActivity.this);
	    			dialog24.setTitle(getString(R.string.Warning));
	    			dialog24.setMessage(getString(R.string.Can_not_detect_any_input_0021_0021_Please_check_the_device_0021_0021));
	    			dialog24.setCancelable(false);
	    			dialog24.setNegativeButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
	        				dialog.dismiss();
	        				
						}
					});
	    			dialog24.show();
	    			break;
	    			
	        	case UI_CAN_NOT_DETECT_YPbPr:
	        		AlertDialog.Builder dialog25 = new AlertDialog.Builder(MainActivity.this);
	    			dialog25.setTitle(getString(R.string.Warning));
	    			dialog25.setMessage(getString(R.string.Please_check_the_input_of_YPbPr_));
	    			dialog25.setCancelable(false);
	    			dialog25.setNegativeButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
	        				dialog.dismiss();
						}
					});
	    			dialog25.show();
	    			break;
	    			
	        	case UI_CAN_NOT_DETECT_HDMI:
	        		AlertDialog.Builder dialog26 = new AlertDialog.Builder(MainActivity.this);
	    			dialog26.setTitle(getString(R.string.Warning));
	    			dialog26.setMessage(getString(R.string.Please_check_the_input_of_HDMI_));
	    			dialog26.setCancelable(false);
	    			dialog26.setNegativeButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
	        				dialog.dismiss();
	        				
						}
					});
	    			dialog26.show();
	    			break;
	        	
	        	default:
	        		break;
	        	}
	        }
		};
		/**
		 * Set true when a device row is added or dropped; HANDLER_UPDATE_HS602_LIST reads it to
		 * enable the switch.
		 */
		boolean missFlag=false;
	/**
	 * Runs for each announced HS602. Only IPs not yet in mDiscoveredHs602s are passed on, as a
	 * CharSequence under "ip" that the handler reads back with getString.
	 */
	private Hs602Controller.OnDiscoveredCallback mHs602DiscoveredCallback = new Hs602Controller.OnDiscoveredCallback() {
		
		@Override
		public void onDiscovered(String ip) {
			Log.d(LOG_TAG, "HS602 discovered: " + ip);
			if(!mDiscoveredHs602s.contains(ip)) {
				Message msg = mHandler.obtainMessage(HANDLER_GET_HS602_INFO);
				Bundle data = msg.getData();
				data.putCharSequence("ip", ip);
				msg.sendToTarget();
			}
		}
	};
	private Hs602Controller.OnMissedCallback mHs602MissedCallback = new Hs602Controller.OnMissedCallback() {
		
		@Override
		public void onMissed(String ip) {
			Log.d(LOG_TAG, "HS602 discovered: " + ip);
			/* While scanning, drop the device from the list if it no longer answers */
			if(scanFlag && mDiscoveredHs602s.contains(ip)) {
				for(int i = 0; i < mHs602ListData.size(); i++) {
	        		Hashtable<String, String> tempHash = mHs602ListData.get(i);
	        		String tempIP = tempHash.get("ip");
	        		if(tempIP.contentEquals(ip)){
	        			Hs602Controller controller = GlobalData.GlobalHs602Controller; // the poller may drop it meanwhile
	        			if(controller == null || controller.mTargetIp.contentEquals(ip)){
	        	        	// With no controller, -1 is used directly, so the row is removed
	        	        	// without any command.
	        	        	GlobalData.mRemoteRtmp = controller == null ? -1 : controller.cmdGetRtmp();
	        	        	if(GlobalData.mRemoteRtmp==-1){
	        	        		mHs602ListData.remove(i);
	        	        		mDiscoveredHs602s.remove(ip);
	        	        		if(controller != null) controller.closeConnection();
	        	        		GlobalData.GlobalHs602Controller = null;
	        	        		missFlag=true;
	        	    			mHandler.sendEmptyMessage(HANDLER_UPDATE_HS602_LIST);
	        	        	}
	        			}
	        			break;
	        		}
				}
			}
		}
	};
	/**
	 * Runs for each announced PMP server and lists each IP once. The shown feature comes from
	 * PMPSetting.txt: "Grabber_Composite" shows as "GrabberCo", "Grabber_SVideo" as "GrabberSV",
	 * any other text as stored, and empty text as "Webcam". GlobalData.PMPlayerFeature keeps the
	 * full stored text.
	 */
	private PmpController.OnDiscoveredCallback mPmpDiscoveredCallback = new PmpController.OnDiscoveredCallback() {
	        @Override
	        public void onDiscovered(PmpServerInfo servInfo) {
	            Log.d(LOG_TAG, "PMPlayer discovered:\n>\tip = " + servInfo.ip +
	                    "\n>\tservName = " + servInfo.servName);
	            if(!mDiscoveredPmps.containsKey(servInfo.ip)) {
	                Log.d(LOG_TAG, "Put \"" + servInfo.ip + "\" to Hashtable!");
	                mDiscoveredPmps.put(servInfo.ip, servInfo);
	                final Hashtable<String, String> data = new Hashtable<String, String>();
	                data.put("name", servInfo.servName);
	                data.put("ip", servInfo.ip);
	                data.put("features", servInfo.getSupportedFeatures());
	                String temp = PmpController.readFile("PMPSetting.txt");
	                if(temp.length() > 0){
	                	if(temp.equals("Grabber_Composite"))
	                	{
	                		data.put("selected_feature", "GrabberCo");
	                	}
	                	else{
		                	if(temp.equals("Grabber_SVideo"))
		                	{
		                		data.put("selected_feature", "GrabberSV");
		                	}else
		                		data.put("selected_feature", temp);
	                	}
	                	GlobalData.PMPlayerFeature=temp;
	                }
	                else{
	                    data.put("selected_feature", "Webcam");
	                    GlobalData.PMPlayerFeature="Webcam";
	                }               
	                // The list backs the adapter, so it changes on the UI thread.
	                mHandler.post(new Runnable() {
	                    @Override
	                    public void run() {
	                        mPmpListData.add(data);
	                        mHandler.sendEmptyMessage(HANDLER_UPDATE_PMP_LIST);
	                    }
	                });
	            }
	        }
	};
	/**
	 * Each row is a Hashtable whose keys match the adapters' "from" arrays: "name", "ip" and
	 * "selected_feature" for PMP rows, and "ip" for HS602 rows.
	 */
	private ArrayList<Hashtable<String, String>> mPmpListData =
            new ArrayList<Hashtable<String, String>>();
	private ArrayList<Hashtable<String, String>> mHs602ListData =
			new ArrayList<Hashtable<String, String>>();
	
	/**
	 * True between a StartScan on Wi-Fi and the next StopScan; it guards StopScan and limits
	 * onMissed to an active scan.
	 */
	private boolean scanFlag = false;
	private ImageButton ScanButton;
	
	private boolean haveSettingFileFlag = false;
	
	/**
	 * 0 until the first HANDLER_RTMP_IS_PLAYING of a streaming run, then 1, so the running toast
	 * appears once.
	 */
	public int showFlag = 0;
	/**
	 * Lowest firmware version, as an integer, that passes without the update warning.
	 */
	private int versionBase=141128;
	private int versionYearBase=14;
	private int versionMonthBase=11;
	private int versionDayBase=28;
	
	@Override
	protected void onActivityResult(int reqCode, int resultCode, Intent data) {
	    // The feature names are mapped as in mPmpDiscoveredCallback. A matching row returns
	    // without StartScan; otherwise control falls through to default and a scan starts.
	    switch(reqCode) {
	        case ACTIVITY_PMP_SETTINGS:
	            /* Set "selected_feature" back into local HashTable */
	            String ip = data.getStringExtra("ip");
	            Hashtable<String, String> tmp = null;
	            for(Iterator<Hashtable<String, String>> iterator = mPmpListData.iterator();
	                    iterator.hasNext();) {
	                tmp = iterator.next();
	                if(tmp.get("ip").equals(ip)) {
	                    if(GlobalData.PMPlayerFeature.equals("Grabber_Composite")){
	                    	tmp.put("selected_feature", "GrabberCo");
	                    }else{
	                    	if(GlobalData.PMPlayerFeature.equals("Grabber_SVideo")){
		                    	tmp.put("selected_feature", "GrabberSV");
		                    }else{
		                    	tmp.put("selected_feature", GlobalData.PMPlayerFeature);
		                    }

	                    }
	                    mPmpListAdapter.notifyDataSetChanged();
	                    return;
	                }
	            }
	        default:
	            break;
	    }
	    StartScan();
	}
	
	/**
	 * Each handler that leaves this screen stops the scan first; onResume starts a new one on
	 * return.
	 */
	public void onClickGlobalSettings(View v) {
		StopScan();
		Intent i = new Intent(this, GlobalSettingsActivity.class);
		startActivity(i);
	}
	
	/**
	 * The IP is read from the clicked row's TextView and stored in GlobalData before preview
	 * preparation starts.
	 */
	public void onClickHs602Item(View v) {
		StopScan();
		TextView tv = (TextView) v.findViewById(R.id.tv_hs602_item_ip);
		String ip = (String) tv.getText();
		Log.d(LOG_TAG, "HS602 clicked: " + ip);
		GlobalData.sSelectedHs602Ip = ip;
		mHandler.sendEmptyMessage(HANDLER_PREVIEW_PREPARING);
	}
	/**
	 * Only a controlling client (count 0 or 1) may open the device settings; others get a warning.
	 * The gear view sits inside the row's RelativeLayout, which holds the IP text.
	 */
	public void onClickHs602Settings(View v) {
		if(GlobalData.Client_Number>1){
			Message msg = mHandler.obtainMessage(HANDLER_YOU_ARE_NOT_CONTROLLER);
			final Bundle data = msg.getData();
			data.putCharSequence("title", getString(R.string.Warning));
			data.putCharSequence("msg", getString(R.string.Only_the_1st_connected_ShareView_can_access_setting_page_));	
			msg.sendToTarget();
		}
		else
		{
			StopScan();
			TextView tv = (TextView) ((RelativeLayout)v.getParent()).findViewById(R.id.tv_hs602_item_ip);
			String ip = (String) tv.getText();
			Log.d(LOG_TAG, "HS602 clicked: " + ip);
			GlobalData.sSelectedHs602Ip = ip;
			Intent i = new Intent(this, Hs602SettingsActivity.class);
			startActivity(i);
		}
	}
	
	public void onClickPlayback(View v) {
		StopScan();
		Intent i = new Intent(this, FileListActivity.class);
		startActivity(i);
	}
	
	/**
	 * The feature passed on is GlobalData.PMPlayerFeature, not the text shown in the clicked row.
	 */
	public void onClickPmpItem(View v) {
		StopScan();
		TextView tv = (TextView) v.findViewById(R.id.tv_ip);
		String ip = (String) tv.getText();
		Log.d(LOG_TAG, "PMPlayer clicked: " + ip);
		GlobalData.sSelectedPmp = mDiscoveredPmps.get(ip);
		Intent i = new Intent(this, PmpPlayActivity.class);
		i.putExtra("selected_feature", GlobalData.PMPlayerFeature);
		startActivity(i);
	}
	
	/**
	 * The row's IP and shown feature go to PmpSettingsActivity; the result returns to
	 * onActivityResult under ACTIVITY_PMP_SETTINGS.
	 */
	public void onClickPmpSettings(View v) {
		StopScan();
		RelativeLayout parent = (RelativeLayout)v.getParent();
		TextView tv = (TextView)parent.findViewById(R.id.tv_ip);
		String ip = (String) tv.getText();
		TextView tv1 = (TextView)parent.findViewById(R.id.tv_selected_feature);
		String selectedFeature = (String) tv1.getText();
		Intent i = new Intent(this, PmpSettingsActivity.class);
		i.putExtra("ip", ip);
		i.putExtra("selected_feature", selectedFeature);
		startActivityForResult(i, ACTIVITY_PMP_SETTINGS);
	}
	
	/**
	 * Stops both controllers only while a scan runs, but always queues a client-count refresh,
	 * including from onDestroy.
	 */
	public void StopScan() {
		if(scanFlag) {
			Hs602Controller.stopScanning();
			PmpController.stopScanning();
			scanFlag = false;
			
			/*Enable Scan button*/
			ScanButton.setEnabled(true);
        }
		mHandler.sendEmptyMessage(HANDLER_UPDATE_CLIENT_NUMBER);
	}
	
	/**
	 * Scans only when the active network is connected, available and of type WIFI. No active
	 * network (null info), or for example a connected "MOBILE" network, leaves result false and
	 * opens the no-network dialog.
	 */
	public void StartScan() {
		boolean result = false;
		ConnectivityManager CM = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo info = CM.getActiveNetworkInfo();
		//check if WiFi wireless network is available
		if (info == null || !info.isConnected()) {
			result = false; //not connected
		} else {
			if (!info.isAvailable()) {
				result = false; //not available
			} else {
				// network is available for use
				String type = info.getTypeName();
				if(type.equalsIgnoreCase("WIFI")) {
					result = true; // Wi-Fi Network available
				} else {
					result = false;
				}
			}
		}
		if(result) {
			// The dialog message is queued and handled after this method returns, so scanning has
			// already started when the dialog appears.
			mHandler.sendEmptyMessage(HANDLER_SHOW_SCANNING_DIALOG);
			scanFlag = true;
			
			Hs602Controller.startScanning(this, mHs602DiscoveredCallback, mHs602MissedCallback);
			PmpController.startScanning(this, mPmpDiscoveredCallback);
		} else {
			scanFlag = false;
			mHandler.sendEmptyMessage(HANDLER_NO_NETWORK);
		}
	}
	
	/**
	 * Checks run in order: controller present, controller connected, this client is number 0 or 1,
	 * RTMP URL and key each at least 5 characters. Then a worker thread requires cmdGetHDCP to
	 * return 0, re-selects the source, sets bitrate and fps and toggles streaming. With a
	 * controller that is not connected, nothing happens.
	 */
	public void onClickLive(View v) {
		
		if (GlobalData.GlobalHs602Controller == null)
		{
			Toast.makeText(this, getString(R.string.Device_is_gone), Toast.LENGTH_SHORT).show();
		}
		else
		{
			if(GlobalData.GlobalHs602Controller.isConnect()){
				if(GlobalData.Client_Number <= 1){
					if(GlobalData.RTMPUrl.length() >= 5 && GlobalData.RTMPKey.length()>=5){
						Thread checkThread = new Thread(){
							@Override
							public void run() {
								int cmdResult=GlobalData.GlobalHs602Controller.cmdGetHDCP();
								if(cmdResult==0){
									GlobalData.mRemoteResoultionHDMI = GlobalData.GlobalHs602Controller.cmdNewSetSource(GlobalData.mRemoteSrc);
				    				// Nothing detected on the source: the matching warning opens
				    				// and the switch is reset from the last known state.
				    				if(GlobalData.mRemoteResoultionHDMI == Hs602SettingsActivity.Resolution.EUnknow){
				    					if(GlobalData.mRemoteSrc==2){
				    						mHandler.sendEmptyMessage(UI_CAN_NOT_DETECT_YPbPr);
				    					}else if(GlobalData.mRemoteSrc==3){
				    						mHandler.sendEmptyMessage(UI_CAN_NOT_DETECT_HDMI);
				    					}else{
				    						mHandler.sendEmptyMessage(HANDLER_NO_INPUT_SOURCE);
				    					}
				    					mHandler.sendEmptyMessage(HANDLER_LIVE_BUTTON);
				    					
				    				}else{
				    					GlobalData.GlobalHs602Controller.cmdSetBitrate(GlobalData.mRemoteBitrate);
										GlobalData.GlobalHs602Controller.cmdSetFps(GlobalData.mRemoteFPS);
										
										// URL and key are sent only on this screen's first live
										// start while streaming is off, under a progress dialog;
										// later clicks only toggle with cmdSetRtmp.
										if(!firstClickLiveFlag && GlobalData.mRemoteRtmp == 0){
											Message msg = mHandler.obtainMessage(UI_SHOW_PROGRESS_DIALOG);
											final Bundle data = msg.getData();
											data.putCharSequence("title", getString(R.string.Preparing___));
											data.putCharSequence("msg", getString(R.string.Please_wait___));	
											data.putCharSequence("type", getString(R.string.Live));
											msg.sendToTarget();
											GlobalData.GlobalHs602Controller.cmdSetRtmpUrl(GlobalData.RTMPUrl);
                                            GlobalData.GlobalHs602Controller.cmdSetRtmpKey(GlobalData.RTMPKey);
                                            firstClickLiveFlag = true;
										}
					
										GlobalData.GlobalHs602Controller.cmdSetRtmp();
										// The state read back from the device, not the requested
										// one, decides the switch through HANDLER_LIVE_BUTTON.
										GlobalData.mRemoteRtmp = GlobalData.GlobalHs602Controller.cmdGetRtmp();
										
										mHandler.sendEmptyMessage(HANDLER_LIVE_BUTTON);
										mHandler.sendEmptyMessage(UI_DISMISS_DIALOG);
									}
								}else{
									mHandler.sendEmptyMessage(HANDLER_HDCP_ON);
								}
							}
						};
						checkThread.start();
						
					}else{
						mHandler.sendEmptyMessage(HANDLER_RTMP_INFO_NOT_SET);
					}
				}else{
					Message msg = mHandler.obtainMessage(HANDLER_YOU_ARE_NOT_CONTROLLER);
					final Bundle data = msg.getData();
					data.putCharSequence("title", getString(R.string.Warning));
					data.putCharSequence("msg", getString(R.string.Only_the_1st_connected_ShareView_can_operate_this_));	
					msg.sendToTarget();
				}
			}
		}
		
	}
	
	/**
	 * Clears the IP filters, the list data and both adapters together, so later announcements of
	 * the same devices are treated as new.
	 */
	public void StopScanAndClean() {
		if(scanFlag) {
			StopScan();
		}
		mDiscoveredHs602s.clear();
		mHs602ListData.clear();
		mHs602ListAdapter.notifyDataSetChanged();
		mDiscoveredPmps.clear();
		mPmpListData.clear();
		mPmpListAdapter.notifyDataSetChanged();		
	}
	
	/**
	 * Same clearing as StopScanAndClean, followed by a fresh scan.
	 */
	public void onClickScan(View v) {
		if(scanFlag) {
			StopScan();
		}
		mDiscoveredHs602s.clear();
		mHs602ListData.clear();
		mHs602ListAdapter.notifyDataSetChanged();
		mDiscoveredPmps.clear();
		mPmpListData.clear();
		mPmpListAdapter.notifyDataSetChanged();
		StartScan();
	}
	
	/**
	 * Order matters: views and adapters exist before any handler message or scan, and defaults are
	 * written to GlobalData before ReadSetting overrides them.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_main);
		
		clientNumberTextView=(TextView) findViewById(R.id.ClientNumberTextView);
		clientNumberTextView.setText("0/0");
		
		mHs602ListAdapter = new SimpleAdapter(this, mHs602ListData,
				R.layout.hs602_list_item, new String[] { "ip" },
				new int[] { R.id.tv_hs602_item_ip });
		ListView lv = (ListView) findViewById(R.id.lv_hs602_list);
		lv.setAdapter(mHs602ListAdapter);
		
		mPmpListAdapter = new SimpleAdapter(this, mPmpListData,
                  R.layout.pmp_list_item,
                  new String[] {"name", "ip", "selected_feature"},
                  new int[] {R.id.tv_name, R.id.tv_ip, R.id.tv_selected_feature});
		ListView lv1 = (ListView) findViewById(R.id.lv_pmp_list);
		lv1.setAdapter(mPmpListAdapter);
		
		ScanButton = (ImageButton) findViewById(R.id.ib_scan);
		
		String temp = PmpController.readFile("Setting.txt");
		temp.length();
		
		LiveSwitch=(Switch) findViewById(R.id.live_switch);
		LiveSwitch.setChecked(false);
		LiveSwitch.setEnabled(false);
		
		// Text "0" turns hardware decoding off; any other content, including empty text, turns it
		// on.
		temp = PmpController.readFile("HardwareAcceleration.txt");
		if(temp.contentEquals("0")) {
			GlobalData.sIsHardwareDecoding = false;
		} else {
			GlobalData.sIsHardwareDecoding = true;
		}
		
		GlobalData.mRemoteSrc=3;
        GlobalData.mRemoteWidth=640;
        GlobalData.mRemoteHeight=480;
        GlobalData.mRemoteBrightness=128;
        GlobalData.mRemoteContrast=128;
        GlobalData.mRemoteHue=128;
        GlobalData.mRemoteSaturation=128;
        GlobalData.mRemoteBitrate=3000;
        GlobalData.RTMPWebsite=0;
        GlobalData.RTMPUsername= "";
        GlobalData.RTMPPassword= "";
        GlobalData.RTMPChannel= "";
        GlobalData.RTMPUrl="";
        GlobalData.RTMPKey="";
		// ReadSetting returns false when the file is empty or has fewer than 8 fields; then the
		// defaults are written again.
		haveSettingFileFlag = ReadSetting();
		if(!haveSettingFileFlag) {
			GlobalData.mRemoteSrc=3;
            GlobalData.mRemoteWidth=640;
	        GlobalData.mRemoteHeight=480;
	        GlobalData.mRemoteBrightness=128;
	        GlobalData.mRemoteContrast=128;
	        GlobalData.mRemoteHue=128;
	        GlobalData.mRemoteSaturation=128;
	        GlobalData.mRemoteBitrate=3000;
			GlobalData.RTMPWebsite=0;
			GlobalData.RTMPUsername= "";
			GlobalData.RTMPPassword= "";
			GlobalData.RTMPChannel= "";
			GlobalData.RTMPUrl="";
			GlobalData.RTMPKey="";
		}else{
			//*********check all setting********
	    	if(GlobalData.mRemoteSrc>3 || GlobalData.mRemoteSrc<2){
	    		GlobalData.mRemoteSrc = 3;
	    	}
	    	if(GlobalData.mRemoteWidth>1280 || GlobalData.mRemoteWidth<640){
	    		GlobalData.mRemoteWidth = 640;
	    	}
	    	if(GlobalData.mRemoteHeight>720 && GlobalData.mRemoteHeight<480){
	    		GlobalData.mRemoteHeight = 480;
	    	}
	    	if(GlobalData.mRemoteBrightness>255 || GlobalData.mRemoteBrightness<0){
		        GlobalData.mRemoteBrightness=128;
	    	}
	    	if(GlobalData.mRemoteContrast>255 || GlobalData.mRemoteContrast<0){
	    		GlobalData.mRemoteContrast=128;
	    	}
	    	if(GlobalData.mRemoteHue>255 || GlobalData.mRemoteHue<0){
		        GlobalData.mRemoteHue=128;
	    	}
	    	if(GlobalData.mRemoteSaturation>255 || GlobalData.mRemoteSaturation<0){
		        GlobalData.mRemoteSaturation=128;
	    	}

	    	if(GlobalData.mRemoteBitrate>15000 && GlobalData.mRemoteBitrate<3000){
		        GlobalData.mRemoteBitrate=3000;
	    	}
	    	
			if(GlobalData.RTMPWebsite>2 || GlobalData.RTMPWebsite<0){
		        GlobalData.RTMPWebsite=0;
	    	}
	    	
	    }
		
		// Background poller. After a two-second delay it reads the streaming state and client
		// count from the current controller every two seconds, until onDestroy, and posts the
		// results to mHandler. A -1 from either command is taken as a lost connection: the shared
		// controller is dropped, counts reset to 0 and the no-network dialog is shown.
		Thread RTMPThread = new Thread() {

			@Override
			public void run() {
				try {
					sleep(2000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				while (!mDestroyed) {
					// A local copy, since a discovery or missed callback may drop the shared
					// controller between the check and its use.
					Hs602Controller controller = GlobalData.GlobalHs602Controller;
					if (controller != null) {

						GlobalData.mRemoteRtmp = controller.cmdGetRtmp();
						if (GlobalData.mRemoteRtmp == 1) {
							mHandler.sendEmptyMessage(HANDLER_RTMP_IS_PLAYING);
						} else {
							if(GlobalData.mRemoteRtmp==-1){
								GlobalData.GlobalHs602Controller = null;
								GlobalData.Client_Number = 0;
								GlobalData.Total_Client_Number = 0;
								mHandler.sendEmptyMessage(HANDLER_UPDATE_CLIENT_NUMBER);
								mHandler.sendEmptyMessage(HANDLER_NO_NETWORK);
								// Skips the sleep; the next pass sees no controller and sleeps
								// then.
								continue;
							}else{
								mHandler.sendEmptyMessage(HANDLER_RTMP_IS_STOPING);
							}
						}
						// The client count is read after the streaming state; a -1 here resets the
						// same way as a -1 from cmdGetRtmp.
						GlobalData.Client_Number = controller.cmdGetClientNumber();
						if(GlobalData.Client_Number==-1){
							GlobalData.GlobalHs602Controller = null;
							GlobalData.Client_Number = 0;
							GlobalData.Total_Client_Number = 0;
							mHandler.sendEmptyMessage(HANDLER_UPDATE_CLIENT_NUMBER);
							mHandler.sendEmptyMessage(HANDLER_NO_NETWORK);
							continue;
						}
						mHandler.sendEmptyMessage(HANDLER_UPDATE_CLIENT_NUMBER);
					}
					try {
						sleep(2000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		};
		RTMPThread.start();
	}
	
	/**
	 * Read the settings from file system to Global Data
	 * @return true if parse successfully, false otherwise
	 */

	public static boolean ReadSetting() {
		// Fields are split on exactly three spaces, in the order listed below. For example "3
		// 1280   720   128   128   128   128   5000" gives 8 fields, enough to return true. An
		// empty field keeps the current GlobalData value, fields past index 14 are ignored, and a
		// non-numeric numeric field throws NumberFormatException out of this method.
		String temp = PmpController.readFile("Setting.txt");
		boolean result = false;
		int i = 0;
		int resultLength = 0;
		if(temp.length() > 0) {
			/*-	0: Source
			 * -	1: Width
			 * -	2: Height
			 * -	3: Brightness
			 * -	4: Contrast
			 * -	5: Hue
			 * -	6: Saturation
			 * -	7: Bitrate	
			 * -	8: RTMPWebsite
			 * - 	9: RTMPUsername
			 * -	10: RTMPPassword
			 * -	11: RTMPChannel
			 * -	12: RTMPUrl
			 * -	13: RTMPKey
			 * -	14: mRemoteFPS*/
			String[] setting = temp.split("   ");//every setting space 3
			resultLength = setting.length;
			// With fewer than 8 fields nothing is assigned and false is returned, so the caller
			// restores defaults.
			if(resultLength >= 8) {
				
				result = true;
				for (i = 0; i < resultLength; i++)
				{
					switch (i)
					{
					case 0:
						if(setting[0].length() > 0)
							GlobalData.mRemoteSrc = Integer.parseInt(setting[0]);
						break;
					case 1:
						if(setting[1].length() > 0)
							GlobalData.mRemoteWidth = Integer.parseInt(setting[1]);
						break;
					case 2:
						if(setting[2].length() > 0)
							GlobalData.mRemoteHeight = Integer.parseInt(setting[2]);
						break;
					case 3:
						if(setting[3].length() > 0)
							GlobalData.mRemoteBrightness = Integer.parseInt(setting[3]);
						break;
					case 4:
						if(setting[4].length() > 0)
							GlobalData.mRemoteContrast = Integer.parseInt(setting[4]);
						break;
					case 5:
						if(setting[5].length() > 0)
							GlobalData.mRemoteHue = Integer.parseInt(setting[5]);
						break;
					case 6:
						if(setting[6].length() > 0)
							GlobalData.mRemoteSaturation = Integer.parseInt(setting[6]);
						break;
					case 7:
						if(setting[7].length() > 0)
							GlobalData.mRemoteBitrate = Integer.parseInt(setting[7]);
						break;
					case 8:
						if(setting[8].length() > 0)
							GlobalData.RTMPWebsite = Integer.parseInt(setting[8]);
						break;
					case 9:
						if(setting[9].length() > 0)
							GlobalData.RTMPUsername = setting[9];
						break;
					case 10:
						if(setting[10].length() > 0)
							GlobalData.RTMPPassword = setting[10];
						break;
					case 11:
						if(setting[11].length() > 0)
							GlobalData.RTMPChannel = setting[11];
						break;
					case 12:
						if(setting[12].length() > 0)
							GlobalData.RTMPUrl = setting[12];
						break;
					case 13:
						if(setting[13].length() > 0)
							GlobalData.RTMPKey = setting[13];
						break;
					case 14:
						if(setting[14].length() > 0)
							GlobalData.mRemoteFPS = Integer.parseInt(setting[14]);
						break;
					}

				}
			}
		}
		return result;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back shows the exit confirmation instead of the default handling, and the key is
		// reported as consumed.
		if (keyCode==KeyEvent.KEYCODE_BACK)
		{
			mHandler.sendEmptyMessage(HANDLER_LEAVE);
			return true;
		}else
		{
			return super.onKeyDown(keyCode, event);
		}			
	}


	/**
	 * Set at onDestroy. It ends the background poller that onCreate starts, and a scan timeout
	 * that fires later leaves the gone screen alone.
	 */
	private volatile boolean mDestroyed = false;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The flag ends the poller loop and makes a pending scan timeout skip its dialog work;
		// StopScan then stops any running scan.
		mDestroyed = true;
		StopScan();
	}

	@Override
	protected void onResume() {
		Log.i(LOG_TAG, "onResume()");
		super.onResume();
		// Listed devices are not cleared here, so devices already known stay listed and their
		// announcements are filtered out.
		StartScan();
	}
	/**
	 * Set true once the URL and key have been sent to the device in onClickLive.
	 */
	boolean firstClickLiveFlag=false;
}
