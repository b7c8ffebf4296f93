/*
 * Plays a live MPEG transport stream received over UDP from an HS602 device on a SurfaceView,
 * plays its audio, and can record it to MP4. onResume connects on a worker thread, opens the TS
 * port and starts FfmpegTsParser. The parser's callback pulls packets either straight from the
 * controller or from mPackBuffer, which a receiver thread fills when GlobalData.useQueueFlag is
 * set. Callbacks and worker threads send numbered messages to mHandler for all dialog, toast and
 * view work; with hardware decoding, demuxed video goes to a HardwareDecoder that is given the
 * surface. leaveFlag is the shared stop signal: onPause or a detected resolution change sets it,
 * after which the parser callbacks stop doing work and the activity finishes.
 */
package com.calmebex.gameshare;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelmevex.ffmpeg.FfmpegTsParser;
import com.pelmevex.hwcodec.HardwareDecoder;
import com.pelmevex.mp4recorder.Mp4Recorder;
import com.pelmevex.uihider.SystemUiHider;
import com.calmebex.hs602controller.Hs602Controller;

import java.io.File;
import java.net.DatagramPacket;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Every onPause ends in finish(), so an instance plays one session: onCreate builds the views and
 * parser once, and onResume starts the connection and streaming.
 */
public class Hs602PlayActivity extends Activity {

    private final static String LOG_TAG = Hs602PlayActivity.class.getSimpleName();

    /**
     * Message codes for mHandler. Worker threads and parser callbacks send these codes instead of
     * touching views, dialogs or toasts themselves, so that UI work runs on the main thread. The
     * values only need to be distinct.
     */
    private final static int HANDLER_DISMISS_PROGRESS_DIALOG = 1;
    private final static int HANDLER_DRAW_BMP = 2;
    private final static int HANDLER_SET_PROGRESS_DIALOG_MSG = 3;
    private final static int HANDLER_SHOW_PROGRESS_DIALOG = 4;
    private final static int HANDLER_SHOW_TOAST = 5;
    private final static int HANDLER_UPDATE_FPS = 6;
    private final static int HANDLER_UPDATE_MEDIA_FORMAT = 7;
    private final static int UI_UPDATE_RECORD_TIME = 9;
    private final static int UI_STAT_RECORDING = 10;
    private final static int UI_STAT_NOT_RECORDING = 11;
    private final static int HANDLER_CAN_NOT_RECEIVE_DATA = 12;
    private final static int HANDLER_HDCP_ON = 13;
    private final static int HANDLER_MASS_STORAGE = 14;//SD卡可能被PC或者是其他矿机挂在了
    private final static int HANDLER_DETECT_OUTPUT_SIZE_CHANGED = 15;//检测到分辨率发生了变化，开始退出
    private final static int HANDLER_QUERY_DETECT_START = 16;//启动检测分辨率发生变化的线程
    private final static int HANDLER_SPACE_NOT_ENOUGH = 17;//SD卡空间不足
    private final static int HANDLER_SPACE_NOT_ENOUGH_ON_RECORDING = 18;//SD卡空间不足


    private final static int HANDLER_START_RECEIVE_TS = 19;//开始接受TS的包

    /**
     * Keeps the resolution watcher thread looping. onResume sets it; the watcher clears it when it
     * sees a size change.
     */
    private boolean detectOutputSizeFlag = false;

    private final static String visibility = null;

    private LinearLayout mCtrlPanelBottom;

    /**
     * Stop signal read by every parser callback, by the receiver thread and by the startup wait
     * loop. onPause sets it, and so does the resolution watcher; onResume clears it.
     */
    private boolean leaveFlag = false;

    private LinearLayout mRecordTimePanel;
    private TextView mTvRecordTime;

    private SystemUiHider mSystemUiHider;
    private SurfaceView mSurfaceView;

    private TextView mTvStreamFmt;
    private TextView mTvVideoCodec;
    private TextView mTvVideoSize;
    private TextView mTvPixFmt;
    private TextView mTvFps;
    private TextView mTvAudioCodec;
    private TextView mTvChannels;
    private TextView mTvSamRate;
    /**
     * Media format and FPS values are written on the parser's callback thread and read by mHandler
     * when the matching update message arrives. They are therefore assigned before that message is
     * sent.
     */
    private double mFps;
    private int mVideoWidth;
    private int mVideoHeight;
    private String mStreamFmt;
    private String mVideoCodec;
    private String mPixFmt;
    private String mAudioCodec;
    private int mChannels;
    private int mSamRate;

    private ImageButton mIbNextChannel;
    private ImageButton mIbPrevChannel;

    private ImageButton mIbRecord;

    /**
     * Set in surfaceChanged to the surface's full size. It is used only for full-screen software
     * drawing and is null until the surface reports a size.
     */
    private Rect mDstRect;

    private FfmpegTsParser mFfmpegTsParser;
    private HardwareDecoder mHardwareDecoder;

    /**
     * Created in onStreamFormatParsed once the sample rate is known, so it stays null until then;
     * onPause checks for that.
     */
    private AudioTrack mAudioTrack;

    /**
     * mIsRecording gates the writes in onVideoDemuxed and onAudioDemuxed. mStartRecordTimeMillis
     * is the base for the elapsed time shown while recording.
     */
    private boolean mIsRecording;
    private long mStartRecordTimeMillis;
    private long mRecordTimeMillis;
    private Mp4Recorder mMp4Recorder;
    private Toast mToast;

    private AlertDialog.Builder mConfirmCloseDialog;

    private boolean readyPlayFlag = false;

    /**
     * Hand-off queue used in queue mode. The receiver thread adds one array per UDP packet,
     * onRequestData polls from it, and onResume's startup thread watches its size. The concurrent
     * queue lets these threads share it without locks.
     */
    private Queue<byte[]> mPackBuffer = new ConcurrentLinkedQueue<byte[]>();

    /**
     * Bridges the parser to the activity: it supplies input bytes on request and receives demuxed
     * frames, decoded frames and the parsed stream format. All of its methods are called by
     * FfmpegTsParser after start().
     */
    private FfmpegTsParser.Callback mFfmpegTsParserCallback = new FfmpegTsParser.Callback() {

        // Length of the FPS measuring window. mFrameCnt counts frames since mFpsStartTimeMillis.
        private final long mFpsUpdatePeriodMillis = 2000;

        private int mFrameCnt;
        private long mCurTimeMillis;
        private long mFpsStartTimeMillis;

        // Packet last read in direct (non-queue) mode. Its length is reported by onRequestDataLen.
        private DatagramPacket mPack;//传输数据的载体
        private int dataLength = 0;//保存长度

        private final DecimalFormat mFormatter = new DecimalFormat("00");

        // Length the parser should read from the array returned by onRequestData. It is -1 while
        // leaving, and -1 in queue mode until onRequestData has returned an array. In queue mode
        // dataLength is the length of the array last returned, the 1-byte placeholder included.
        @Override
        public int onRequestDataLen() {
            if (!leaveFlag) {
                if (GlobalData.useQueueFlag) {
                    if (dataLength > 0) {
                        return dataLength;
                    }
                } else if (mPack != null) {
                    // In direct mode only getLength() bytes of the packet's buffer are valid, so
                    // the length comes from the packet rather than from the array returned by
                    // getData().
                    return mPack.getLength();
                }
            } else {
                return -1;
            }
            return -1;
        }

        @Override
        public byte[] onRequestData() {
            if (!leaveFlag) {
                readyPlayFlag = true;
                if (GlobalData.useQueueFlag) {
                    byte[] bs = null;
                    // Waits for the receiver thread to queue a packet: at most 200 checks with 5
                    // ms sleeps, about one second, before giving up. Setting leaveFlag also ends
                    // the wait.
                    int counts = 0;
                    while (!leaveFlag) {
                        if (counts++ < 200) {
                            if (mPackBuffer.size() > 0) {
                                break;
                            } else {
                                try {
                                    Thread.sleep(5);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                continue;
                            }
                        } else
                            break;
                    }
                    // The queue can still be empty after the wait. A 1-byte array is then returned
                    // and dataLength becomes 1, so the parser is never handed null.
                    if (mPackBuffer.size() > 0) {
                        bs = mPackBuffer.poll();
                    } else {
                        bs = new byte[1];
                    }
                    dataLength = bs.length;
                    return bs;
                } else {
                    // In direct mode the packet is read on the parser's own call, one packet per
                    // request.
                    mPack = GlobalData.GlobalHs602Controller.receiveTsData();
                    if (mPack != null) {
                        return mPack.getData();
                    } else {
                        // Every failed receive posts the network dialog again and leaves mPack
                        // null. onRequestDataLen then answers -1 for the 1-byte array returned
                        // here.
                        Message msg = mHandler.obtainMessage(HANDLER_CAN_NOT_RECEIVE_DATA);
                        msg.obj = getString(R.string.Please_check_your_network_connection_);
                        msg.sendToTarget();

                        Log.e(LOG_TAG, "Failed to receive TS data!");
                        return new byte[1];
                    }
                }
            } else {
                return new byte[1];
            }
        }

        @Override
        public void onVideoDecoded(Bitmap bmp, long pts) {
            if (!leaveFlag) {
                // The bitmap goes to the main thread, which draws it on the surface in the
                // HANDLER_DRAW_BMP case.
                Message msg = mHandler.obtainMessage(HANDLER_DRAW_BMP);
                msg.obj = bmp;
                msg.sendToTarget();
            }
        }

        @Override
        public void onAudioDecoded(byte[] data, int size, long pts) {
            if (!leaveFlag) {
                // Decoded PCM goes straight into the AudioTrack that onStreamFormatParsed created
                // with the stream's sample rate.
                mAudioTrack.write(data, 0, size);
            }
        }

        @Override
        public void onVideoDemuxed(byte[] data, int size) {
            if (!leaveFlag) {
                // FPS is frames counted over a window longer than 2000 ms. For example, 120 frames
                // in 2010 ms gives 120000 / 2010 = 59.70. The count and the window start then
                // reset for the next window.
                mFrameCnt++;
                mCurTimeMillis = System.currentTimeMillis();
                if (mCurTimeMillis - mFpsStartTimeMillis > mFpsUpdatePeriodMillis) {
                    mFps = (mFrameCnt * 1000.0) / (mCurTimeMillis - mFpsStartTimeMillis);
                    mHandler.sendEmptyMessage(HANDLER_UPDATE_FPS);
                    mFrameCnt = 0;
                    mFpsStartTimeMillis = mCurTimeMillis;
                }


                // Each demuxed frame holds the parser's callback thread for a fixed time: 20 ms
                // with hardware decoding, 10 ms otherwise.
                if (GlobalData.sIsHardwareDecoding) {
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Skip the first 6 bytes before handing the frame to the hardware decoder
                    byte[] tmp = Arrays.copyOfRange(data, 6, size);
                    // lent equals tmp.length. For example, a 1000-byte frame gives 994 bytes to
                    // the decoder.
                    int lent = size - 6;
                    mHardwareDecoder.putVideoData(tmp, lent);
                } else {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // SPS and PPS are parsed from incoming frames until a positive length is found,
                // then kept in the 128-byte buffers. onClickRecord waits for both lengths to be
                // positive before it creates the recorder.
                if (mSpsLen <= 0) {
                    mSpsLen = Mp4Recorder.parseSps(data, mSpsData);
                }
                if (mPpsLen <= 0) {
                    mPpsLen = Mp4Recorder.parsePps(data, mPpsData);
                }
                if (mIsRecording) {
                    // Video and audio timestamps both come from System.currentTimeMillis cast to
                    // int, so the two tracks share one clock.
                    mMp4Recorder.writeVideoData(data, size, (int) mCurTimeMillis);
                    mRecordTimeMillis = mCurTimeMillis - mStartRecordTimeMillis;
                    // The time display starts after the first second. For example, 3725000 ms
                    // gives sec 3725, min 62 and hr 1, which become sec 5 and min 2, shown as
                    // 01:02:05.
                    if (mRecordTimeMillis > 1000) {
                        int sec = (int) mRecordTimeMillis / 1000;
                        int min = sec / 60;
                        int hr = min / 60;
                        sec = sec % 60;
                        min = min % 60;

                        String recordTime = new StringBuilder()
                                .append(mFormatter.format(hr)).append(":")
                                .append(mFormatter.format(min)).append(":")
                                .append(mFormatter.format(sec)).toString();
                        Message msg = mHandler.obtainMessage(UI_UPDATE_RECORD_TIME);
                        msg.obj = recordTime;
                        msg.sendToTarget();
                    }
                }
            }
        }

        @Override
        public void onStreamFormatParsed(String stmFmt
                , String videoCodec, int videoWidth, int videoHeight, String pixFmt
                , String audioCodec, int channels, int samRate) {
            if (!leaveFlag) {
                // Fields are set before HANDLER_UPDATE_MEDIA_FORMAT is sent, because the handler
                // reads them when it runs.
                mStreamFmt = stmFmt;
                mVideoWidth = videoWidth;
                mVideoHeight = videoHeight;
                mVideoCodec = videoCodec;
                mPixFmt = pixFmt;
                mAudioCodec = audioCodec;
                mChannels = channels;
                mSamRate = samRate;

                mHandler.sendEmptyMessage(HANDLER_UPDATE_MEDIA_FORMAT);
                Message msg = mHandler.obtainMessage(HANDLER_SHOW_TOAST);
                msg.obj = new StringBuilder().append(getString(R.string.Got_TS_format))
                        .append(":\n\t").append(getString(R.string.Video_MIME)).append(":").append(videoCodec)
                        .append("\n\t").append(getString(R.string.Resolution)).append(":").append(videoWidth)
                        .append(" x ").append(videoHeight)
                        .append("\n\t").append(getString(R.string.Pixel_Format)).append(":").append(pixFmt)
                        .append("\n\t").append(getString(R.string.Audio_MIME)).append(":").append(audioCodec)
                        .append("\n\t").append(getString(R.string.Channel)).append(":").append(channels)
                        .append("\n\t").append(getString(R.string.SampleRate)).append(":").append(samRate).append("Hz")
                        .toString();
                msg.sendToTarget();

                // Closes the connecting progress dialog that onResume opened, now that the format
                // is known.
                mHandler.sendEmptyMessage(HANDLER_DISMISS_PROGRESS_DIALOG);

                // Output is always opened as stereo 16-bit PCM at the stream's sample rate, with
                // the minimum buffer size for that setup. The parsed channel count is only
                // displayed.
                int bufSize = AudioTrack.getMinBufferSize(samRate
                        , AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
                mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, samRate
                        , AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT
                        , bufSize, AudioTrack.MODE_STREAM);
                mAudioTrack.play();

                if (GlobalData.sIsHardwareDecoding) {
                    // The hardware decoder is built here because the video size is known only at
                    // this point. It is created for "video/avc" on the SurfaceView's surface, and
                    // onVideoDemuxed then feeds it frames.
                    mHardwareDecoder = new HardwareDecoder();

                    mHardwareDecoder.createVideoDecoder("video/avc"
                            , videoWidth, videoHeight, mSurfaceView.getHolder().getSurface());
                    //开启显示
                    mHardwareDecoder.runVideoOutputThread();
                }
                // Restarts the FPS window so that the first reading measures from format parse
                // rather than from object creation.
                mFpsStartTimeMillis = System.currentTimeMillis();
                mFrameCnt = 0;
                // Starts the resolution watcher only after mVideoWidth and mVideoHeight hold the
                // parsed size it compares against.
                mHandler.sendEmptyMessage(HANDLER_QUERY_DETECT_START);
            }
        }

        @Override
        public void onAudioDemuxed(byte[] data, int size) {
            if (!leaveFlag) {
                if (mIsRecording) {
                    // Demuxed audio is written only while recording; playback uses onAudioDecoded
                    // instead.
                    mMp4Recorder.writeAudioData(data, size, (int) System.currentTimeMillis());
                }
            }
        }
    };//...mFfmpegTsParserCallback

    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {

        // At most one progress dialog is kept. It is replaced on show and cleared to null on
        // dismiss.
        private ProgressDialog mProgressDialog;

        private final DecimalFormat mFpsFormat = new DecimalFormat("#.00");

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case HANDLER_CAN_NOT_RECEIVE_DATA://网络出现异常；
                    // Reuses the builder from onCreate, whose Close button finishes the activity.
                    // Each message creates and shows a new dialog from that builder.
                    mConfirmCloseDialog.setTitle(getString(R.string.Warning));
                    mConfirmCloseDialog.setMessage(getString(R.string.Please_check_your_network_connection_));
                    mConfirmCloseDialog.show();
                    break;
                case HANDLER_DRAW_BMP:
                    // In full screen mDstRect comes from surfaceChanged, so each bitmap is scaled
                    // to fill the current surface size; otherwise it is drawn at its own size.
                    // lockCanvas gives null when the surface is not ready, and that frame is dropped.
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

                // Only updates a dialog that is showing, so a message that arrives after dismissal
                // is ignored.
                case HANDLER_SET_PROGRESS_DIALOG_MSG:
                    if (mProgressDialog != null) {
                        mProgressDialog.setMessage((String) msg.obj);
                    }
                    break;

                case HANDLER_DISMISS_PROGRESS_DIALOG:
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                        mProgressDialog = null;
                    }
                    break;

                case HANDLER_SHOW_PROGRESS_DIALOG: {
                    // Any open progress dialog is dismissed before a new one is shown. Senders put
                    // the title and text into the message Bundle under the keys "title" and "msg".
                    if (mProgressDialog != null) {
                        mProgressDialog.dismiss();
                    }
                    Bundle bd = msg.getData();
                    String diaTitle = bd.getString("title");
                    String diaMsg = bd.getString("msg");
                    mProgressDialog = ProgressDialog.show(Hs602PlayActivity.this, diaTitle, diaMsg);
                }
                break;

                case HANDLER_SHOW_TOAST:
                    // Cancelling the previous toast means a new message replaces it instead of
                    // waiting behind it.
                    if (mToast != null) {
                        mToast.cancel();
                    }
                    mToast = Toast.makeText(Hs602PlayActivity.this, (String) msg.obj, Toast.LENGTH_LONG);
                    mToast.show();
                    break;

                case HANDLER_UPDATE_FPS:
                    // The "#.00" pattern gives two decimals; for example, 59.7 is shown as 59.70.
                    mTvFps.setText(new StringBuilder().append(mFpsFormat.format(mFps)).append(" ").append(getString(R.string.fps)).toString());
                    break;

                case HANDLER_UPDATE_MEDIA_FORMAT:
                    mTvStreamFmt.setText(mStreamFmt);
                    mTvVideoCodec.setText(mVideoCodec);
                    mTvVideoSize.setText(mVideoWidth + " x " + mVideoHeight);
                    mTvPixFmt.setText(mPixFmt);
                    mTvAudioCodec.setText(mAudioCodec);
                    mTvChannels.setText("" + mChannels);
                    mTvSamRate.setText(mSamRate + " " + getString(R.string.Hz));
                    break;

                case UI_UPDATE_RECORD_TIME: {
                    mTvRecordTime.setText((String) msg.obj);
                }
                break;

                case UI_STAT_RECORDING:
                    // Resets the clock display because onVideoDemuxed only starts sending times
                    // after one second of recording.
                    mTvRecordTime.setText("00:00:00");
                    mRecordTimePanel.setVisibility(View.VISIBLE);
                    mIbRecord.setImageResource(R.drawable.ic_stop_record_ratoc);
                    break;

                case UI_STAT_NOT_RECORDING:
                    mRecordTimePanel.setVisibility(View.INVISIBLE);
                    mIbRecord.setImageResource(R.drawable.ic_record_ratoc);
                    break;

                case HANDLER_DETECT_OUTPUT_SIZE_CHANGED:
                    // The dialog cannot be cancelled. Its OK button finishes the activity, whose
                    // playback leaveFlag has already stopped.
                    final AlertDialog.Builder dialog = new AlertDialog.Builder(Hs602PlayActivity.this);
                    dialog.setTitle(getString(R.string.Warning));
                    dialog.setMessage(getString(R.string.The_output_size_was_changed_so_we_need_close_it));
                    dialog.setCancelable(false);
                    dialog.setNegativeButton(getString(R.string.OK), new OnClickListener() {

                        @Override
                        public void onClick(DialogInterface d, int which) {
                            d.dismiss();
                            finish();
                        }
                    });
                    dialog.show();
                    break;
                // Recording is refused while external storage is shared; the dialog only informs
                // the user.
                case HANDLER_MASS_STORAGE:
                    final AlertDialog.Builder dialogMs = new AlertDialog.Builder(Hs602PlayActivity.this);
                    dialogMs.setTitle(getString(R.string.Warning));
                    dialogMs.setMessage(getString(R.string.MASS_STORAGE_can_not_recorded));
                    dialogMs.setCancelable(false);
                    dialogMs.setNegativeButton(getString(R.string.OK), new OnClickListener() {

                        @Override
                        public void onClick(DialogInterface d, int which) {
                            d.dismiss();
                        }
                    });
                    dialogMs.show();
                    break;
                // Recording is refused while the device reports HDCP; this dialog only informs the
                // user.
                case HANDLER_HDCP_ON:
                    AlertDialog.Builder dialog2 = new AlertDialog.Builder(Hs602PlayActivity.this);
                    dialog2.setTitle(getString(R.string.Warning));
                    dialog2.setMessage(getString(R.string.Cannot_do_record_with_HDCP_content_));
                    dialog2.setCancelable(false);
                    dialog2.setNegativeButton(getString(R.string.OK), new OnClickListener() {

                        @Override
                        public void onClick(DialogInterface d, int which) {
                            d.dismiss();
                        }
                    });
                    dialog2.show();
                    break;
                case HANDLER_START_RECEIVE_TS:
                    // Receiver thread for queue mode. It runs until leaveFlag is set or receiving
                    // fails, then empties the queue before ending.
                    new Thread() {
                        public void run() {
                            int errorCounts = 0;
                            while (!leaveFlag) {
                                DatagramPacket mPackTemp = GlobalData.GlobalHs602Controller.receiveTsData();//接收数据
                                if (mPackTemp != null) {
                                    // Copies exactly getLength() bytes into a new array, so each
                                    // queued entry holds one packet in its own storage.
                                    byte[] mRecvBuf = new byte[mPackTemp.getLength()];
                                    System.arraycopy(mPackTemp.getData(), 0, mRecvBuf, 0, mPackTemp.getLength());
                                    mPackBuffer.add(mRecvBuf);
                                } else {
                                    // Failures add up across the thread's life and are never reset
                                    // on success. The check compares the value before the
                                    // increment, so the loop ends on the seventh null packet.
                                    if (errorCounts++ > 5) {
                                        Message msg = mHandler.obtainMessage(HANDLER_CAN_NOT_RECEIVE_DATA);
                                        msg.obj = getString(R.string.Please_check_your_network_connection_);
                                        msg.sendToTarget();
                                        Log.e(LOG_TAG, "Failed to receive TS data!");
                                        break;
                                    }
                                }
                                // When more than 200 packets are waiting, errorCounts is forced to
                                // 200, so the next failed receive ends the thread at once.
                                if (mPackBuffer.size() > 200) {
                                    errorCounts = 200;
                                }
                            }//..end of while
                            // Empties the queue once receiving stops.
                            while (mPackBuffer.size() > 0) {
                                mPackBuffer.poll();
                            }
                        }
                    }.start();
                    break;


                case HANDLER_QUERY_DETECT_START:
                    // The resolution watcher runs only when GlobalData.Client_Number is above 1.
                    // It polls the device's output size once a second while detectOutputSizeFlag
                    // stays set.
                    new Thread() {
                        public void run() {
                            if (GlobalData.Client_Number > 1) {
                                while (detectOutputSizeFlag) {
                                    int[] temp = GlobalData.GlobalHs602Controller.cmdGetSize();
                                    // A reported size of 0 is ignored. For example, with a parsed
                                    // stream of 1920 x 1080, a report of 1280 x 720 fails the
                                    // width test and ends playback.
                                    if (temp[0] != mVideoWidth && temp[0] != 0) {//怀疑分辨率发生了变化，退出；
                                        // leaveFlag is set before the dialog message, so the
                                        // parser callbacks stop working while the user reads it.
                                        leaveFlag = true;
                                        mHandler.sendEmptyMessage(HANDLER_DETECT_OUTPUT_SIZE_CHANGED);
                                        detectOutputSizeFlag = false;
                                        break;
                                    } else if (temp[1] != mVideoHeight && temp[1] != 0) {//怀疑分辨率发生了变化，退出；
                                        leaveFlag = true;
                                        mHandler.sendEmptyMessage(HANDLER_DETECT_OUTPUT_SIZE_CHANGED);
                                        detectOutputSizeFlag = false;
                                        break;
                                    }
                                    try {
                                        Thread.sleep(1000);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }.start();
                    break;
                case HANDLER_SPACE_NOT_ENOUGH_ON_RECORDING:
                    AlertDialog.Builder dialogNoSDCardOnRecording = new AlertDialog.Builder(
                            Hs602PlayActivity.this);
                    dialogNoSDCardOnRecording.setTitle(getString(R.string.Warning));
                    dialogNoSDCardOnRecording.setMessage(getString(R.string.Device_ran_out_of_storage_space__Stop_recording_));
                    dialogNoSDCardOnRecording.setCancelable(false);
                    dialogNoSDCardOnRecording.setNegativeButton(getString(R.string.OK), new OnClickListener() {
                        @Override
                        public void onClick(DialogInterface d, int which) {
                            d.dismiss();
                        }
                    });
                    dialogNoSDCardOnRecording.show();
                    break;

                case HANDLER_SPACE_NOT_ENOUGH:
                    AlertDialog.Builder dialogNoSDCard = new AlertDialog.Builder(
                            Hs602PlayActivity.this);
                    dialogNoSDCard.setTitle(getString(R.string.Warning));
                    dialogNoSDCard.setMessage(R.string.Device_ran_out_of_storage_space__Stop_recording_);
                    dialogNoSDCard.setCancelable(false);
                    dialogNoSDCard.setNegativeButton(getString(R.string.OK), new OnClickListener() {
                        @Override
                        public void onClick(DialogInterface d, int which) {
                            d.dismiss();
                        }
                    });
                    dialogNoSDCard.show();
                    break;

                default:
                    Log.e(LOG_TAG, "Invalid case: " + msg.what);
                    break;
            }
        }
    };//...mHandler

    /**
     * Starts recording when idle and stops it otherwise. Before starting it checks, in this order,
     * the HDCP flag, shared storage and free space. Only then does a worker thread wait for SPS
     * and PPS and build the recorder.
     */
    public void onClickRecord(View v) {
        if (!mIsRecording) {
            if (HDCPFlag != 0) {
                Message msg = mHandler
                        .obtainMessage(HANDLER_HDCP_ON);
                msg.sendToTarget();
            } else {
                // Environment.MEDIA_SHARED means external storage is exported to a host over USB
                // and cannot be written.
                String state = Environment.getExternalStorageState();
                if (Environment.MEDIA_SHARED.equals(state)) {
                    Message msg = mHandler
                            .obtainMessage(HANDLER_MASS_STORAGE);
                    msg.sendToTarget();
                } else {
                    Log.i(LOG_TAG, "Preparing MP4 recoder...");

                    // The directory is created first so that StatFs has an existing path to
                    // measure.
                    File file = new File(GlobalData.SHARE_VIEW_DIR);
                    if (!file.exists()) {
                        file.mkdirs();
                    }
                    StatFs stat = new StatFs(file.getPath());
                    stat.restat(file.getPath());
                    // The block count is cast to long before the multiply so the byte total does
                    // not overflow int. For example, 50000 blocks of 4096 bytes is 204800000
                    // bytes, which is below limitSpace, so recording is refused.
                    long available = (long) stat.getAvailableBlocks() * stat.getBlockSize();
                    if (available < limitSpace) {
                        Message msg = mHandler.obtainMessage(HANDLER_SPACE_NOT_ENOUGH);
                        msg.sendToTarget();
                    } else {
                        Message msg = mHandler.obtainMessage(HANDLER_SHOW_PROGRESS_DIALOG);
                        Bundle bd = msg.getData();
                        bd.putCharSequence("title", getString(R.string.Starting_Recorder___));
                        bd.putCharSequence("msg", getString(R.string.Please_wait___));
                        msg.sendToTarget();

                        new Thread() {
                            @Override
                            public void run() {
                                // Files are named from the current time with the pattern
                                // yyyy_MM_dd_HH_mm_ss plus ".mp4", inside
                                // GlobalData.SHARE_VIEW_DIR.
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.getDefault());
                                String strCurrentTime = sdf.format(new Date());
                                String path = new StringBuilder().append(GlobalData.SHARE_VIEW_DIR)
                                        .append("/").append(strCurrentTime).append(".mp4").toString();
                                boolean ret = false;
                                // Polls up to 100 times at 100 ms, about ten seconds, for
                                // onVideoDemuxed to have captured both SPS and PPS. The recorder
                                // needs both at construction.
                                for (int i = 0; i < 100; ++i) {
                                    if (mSpsLen > 0 && mPpsLen > 0) {
                                        Log.i(LOG_TAG, "Got SPS and PPS data :)");
                                        // mStartRecordTimeMillis is set after start(), and
                                        // onVideoDemuxed measures the displayed elapsed time from
                                        // it.
                                        mMp4Recorder = new Mp4Recorder(path, mSamRate
                                                , mVideoWidth, mVideoHeight, mSpsData, mSpsLen, mPpsData, mPpsLen);
                                        mMp4Recorder.start();
                                        mStartRecordTimeMillis = System.currentTimeMillis();
                                        mIsRecording = true;
                                        GlobalData.IsRecording = true;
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
                                mHandler.sendEmptyMessage(HANDLER_DISMISS_PROGRESS_DIALOG);
                                if (ret) {
                                    mHandler.sendEmptyMessage(UI_STAT_RECORDING);
                                    mIsRecording = true;
                                    GlobalData.IsRecording = true;
                                    // Free-space monitor: every 500 ms while recording, it stops
                                    // the recorder and resets the UI if space falls below
                                    // limitSpace.
                                    new Thread() {
                                        public void run() {
                                            File file = new File(GlobalData.SHARE_VIEW_DIR);
                                            StatFs stat = new StatFs(file.getPath());
                                            while (mIsRecording) {
                                                stat.restat(file.getPath());
                                                long available = (long) stat.getAvailableBlocks() * stat.getBlockSize();
                                                // On low space mIsRecording becomes false.
                                                // GlobalData.IsRecording is briefly set back to true
                                                // at the end of that pass, but the loop then exits
                                                // and the line after it clears the flag.
                                                if (available < limitSpace) {
                                                    Message msg = mHandler.obtainMessage(HANDLER_SPACE_NOT_ENOUGH_ON_RECORDING);
                                                    msg.sendToTarget();
                                                    mIsRecording = false;
                                                    mMp4Recorder.stop();
                                                    mHandler.sendEmptyMessage(HANDLER_DISMISS_PROGRESS_DIALOG);
                                                    mHandler.sendEmptyMessage(UI_STAT_NOT_RECORDING);
                                                    GlobalData.IsRecording = false;
                                                }
                                                GlobalData.IsRecording = true;
                                                try {
                                                    Thread.sleep(500);
                                                } catch (Exception e) {
                                                    e.getLocalizedMessage();
                                                }
                                            }
                                            GlobalData.IsRecording = false;
                                        }
                                    }.start();
                                } else {
                                    Message msg = mHandler.obtainMessage(HANDLER_SHOW_TOAST);
                                    msg.obj = new StringBuilder()
                                            .append(getString(R.string.Failed_to_start_recorder))
                                            .append(", ").append(getString(R.string.please_try_again))
                                            .toString();
                                    msg.sendToTarget();
                                    Log.wtf(LOG_TAG, "MP4 recorder not started :(");
                                }
                            }//..end of run
                        }.start();
                    }
                }
            }
        } else {
            // The stop branch keeps the progress dialog up for about three seconds: 1.5 s before
            // the record button resets and another 1.5 s before the dialog closes.
            Message msg = mHandler.obtainMessage(HANDLER_SHOW_PROGRESS_DIALOG);
            Bundle bd = msg.getData();
            bd.putCharSequence("title", getString(R.string.Stopping_Recorder___));
            bd.putCharSequence("msg", getString(R.string.Please_wait___));
            msg.sendToTarget();

            new Thread() {
                @Override
                public void run() {
                    // Cleared before stop so that the parser callbacks write no more frames to a
                    // recorder being stopped.
                    mIsRecording = false;
                    mMp4Recorder.stop();

                    try {
                        Thread.sleep(1500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    mHandler.sendEmptyMessage(UI_STAT_NOT_RECORDING);

                    try {
                        Thread.sleep(1500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    mHandler.sendEmptyMessage(HANDLER_DISMISS_PROGRESS_DIALOG);

                    GlobalData.IsRecording = false;
                }
            }.start();
        }
    }//...onClickRecord()

    /**
     * Hides the system UI. onVisibilityChange schedules it three seconds after the UI is shown.
     */
    private Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            if (mSystemUiHider != null) {
                mSystemUiHider.hide();
            }
        }
    };

    private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * SPS and PPS buffers, filled by onVideoDemuxed. Lengths stay 0 until parsing succeeds.
     */
    private byte[] mSpsData = new byte[128];
    private int mSpsLen;
    private byte[] mPpsData = new byte[128];
    private int mPpsLen;
    /**
     * Set in onResume from cmdGetHDCP; any non-zero value makes onClickRecord refuse to record.
     */
    private int HDCPFlag = 0;
    /**
     * Minimum free space for recording: 209715200 bytes, which is 200 MiB. It is checked before
     * start and every 500 ms while recording.
     */
    public long limitSpace = 209715200L;// SD剩余空间小于点数时，提示。

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The screen stays on while this window is shown, since playback has no other user input
        // to keep it awake.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_pmp_or_hs602_play);

        // The controller lives in GlobalData and is created here only if it does not exist yet,
        // using the IP of the selected HS602.
        if (GlobalData.GlobalHs602Controller == null) {
            GlobalData.GlobalHs602Controller = new Hs602Controller(this
                    , GlobalData.sSelectedHs602Ip);
        }

        mSurfaceView = (SurfaceView) findViewById(R.id.sv_render_video);
        mSurfaceView.setWillNotDraw(false);

        mSurfaceView.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                // The draw rectangle always tracks the surface size, so in full screen software
                // frames are stretched to fill it.
                mDstRect = new Rect(0, 0, width, height);
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
            }
        });

        mTvStreamFmt = (TextView) findViewById(R.id.tv_stream_fmt);
        mTvVideoCodec = (TextView) findViewById(R.id.tv_v_codec);
        mTvVideoSize = (TextView) findViewById(R.id.tv_v_size);
        mTvPixFmt = (TextView) findViewById(R.id.tv_pix_fmt);

        mTvFps = (TextView) findViewById(R.id.tv_fps);

        mTvAudioCodec = (TextView) findViewById(R.id.tv_a_codec);
        mTvChannels = (TextView) findViewById(R.id.tv_channels);
        mTvSamRate = (TextView) findViewById(R.id.tv_sam_rate);

        mIbNextChannel = (ImageButton) findViewById(R.id.ib_next_channel);
        mIbPrevChannel = (ImageButton) findViewById(R.id.ib_prev_channel);
        // Channel buttons are hidden, so this screen offers no channel switching.
        mIbNextChannel.setVisibility(View.INVISIBLE);
        mIbPrevChannel.setVisibility(View.INVISIBLE);

        final LinearLayout layout = (LinearLayout) findViewById(R.id.ll_play_control_panel);

        mIbRecord = (ImageButton) findViewById(R.id.ib_record_ratoc);

        final LinearLayout mControlPanelBottom = (LinearLayout) findViewById(R.id.ll_ctrl_panel_bottom_ratoc);
        mControlPanelBottom.setVisibility(View.VISIBLE);

        // Hides the navigation bar over the video; the bottom control panel follows the system UI
        // visibility.
        mSystemUiHider = SystemUiHider.getInstance(this, mSurfaceView, SystemUiHider.FLAG_HIDE_NAVIGATION);
        mSystemUiHider.setup();
        mSystemUiHider.setOnVisibilityChangeListener(new SystemUiHider
                .OnVisibilityChangeListener() {

            @Override
            public void onVisibilityChange(boolean visible) {
                mControlPanelBottom.setVisibility(visible ? View.VISIBLE : View.GONE);
                if (visible) {
                    // Each time the UI appears, any pending hide is removed and a new one is
                    // scheduled for three seconds later.
                    mHandler.removeCallbacks(mHideRunnable);
                    mHandler.postDelayed(mHideRunnable, 3000);
                }
            }//..end of onVisibilityChange()
        });//...end of mSystemUiHider

        mSystemUiHider.hide();

        mSurfaceView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // A touch on the video toggles the system UI. Returning false leaves the event
                // unconsumed.
                mSystemUiHider.toggle();
                return false;
            }
        });

        mRecordTimePanel = (LinearLayout) findViewById(R.id.ll_record_time_panel);
        mTvRecordTime = (TextView) findViewById(R.id.tv_record_time);

        // One parser per activity instance. onResume starts it and onPause stops it.
        mFfmpegTsParser = new FfmpegTsParser(mFfmpegTsParserCallback);

        // Shared network-error dialog builder. mHandler changes its title and message before
        // showing it.
        mConfirmCloseDialog = new AlertDialog.Builder(this);
        mConfirmCloseDialog.setTitle(getString(R.string.Please_check_your_network_connection_));
        mConfirmCloseDialog.setCancelable(false);
        mConfirmCloseDialog.setPositiveButton(getString(R.string.Close), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Hs602PlayActivity.this.finish();
            }
        });
    }//...end of onCreate()

    @Override
    protected void onPause() {
        Log.i(LOG_TAG, "onPause()");
        super.onPause();

        // Set first so the parser callbacks, the receiver thread and the startup wait stop before
        // the parser and audio are torn down.
        leaveFlag = true;

        if (mHardwareDecoder != null) {
            mHardwareDecoder.stopVideoRenderThread();
        }

        mFfmpegTsParser.stop();

        if (mAudioTrack != null) {
            mAudioTrack.stop();
            mAudioTrack.release();
        }

        // The recorder is stopped on a worker thread so that onPause does not wait for the file to
        // be finalised.
        if (mIsRecording) {
            new Thread() {
                @Override
                public void run() {
                    mMp4Recorder.stop();
                    mIsRecording = false;
                    GlobalData.IsRecording = false;
                }
            }.start();
        }
        // The UDP channel is closed, and finish() ends this instance, so coming back to playback
        // takes a new activity.
        GlobalData.GlobalHs602Controller.closeUdpStreamChannel();
        finish();
    }

    @Override
    protected void onResume() {
        Log.i(LOG_TAG, "onResume()");
        super.onResume();

        // Resets the flags that onPause or the resolution watcher may have set, before any worker
        // thread reads them.
        detectOutputSizeFlag = true;
        leaveFlag = false;
        readyPlayFlag = false;

        Message msg = mHandler.obtainMessage(HANDLER_SHOW_PROGRESS_DIALOG);
        Bundle bd = msg.getData();
        bd.putString("title", getString(R.string.Preparing___));
        bd.putString("msg", getString(R.string.Connecting_to_HS602));
        msg.sendToTarget();

        // Connecting runs off the main thread; progress reaches the UI only through mHandler
        // messages.
        new Thread() {
            @Override
            public void run() {

                if (!GlobalData.GlobalHs602Controller.connect()) {

                    Message msg = mHandler.obtainMessage(HANDLER_SHOW_TOAST);
                    msg.obj = getString(R.string.Failed_to_connect_to_HS602);
                    msg.sendToTarget();

                    mHandler.sendEmptyMessage(HANDLER_DISMISS_PROGRESS_DIALOG);

                    // On a failed connection the activity finishes after the toast and the dialog
                    // dismissal are queued.
                    Hs602PlayActivity.this.finish();
                } else {
                    GlobalData.GlobalHs602Controller.openTSUDPPort();

                    // HDCP state is read once per connection and later checked by onClickRecord.
                    HDCPFlag = GlobalData.GlobalHs602Controller.cmdGetHDCP();

                    Message msg = mHandler.obtainMessage(HANDLER_SET_PROGRESS_DIALOG_MSG);
                    msg.obj = getString(R.string.HS602_connected_Parsing_TS_format);
                    msg.sendToTarget();
                    // In queue mode the receiver thread starts before the parser, so packets build
                    // up while the parser thread waits below.
                    if (GlobalData.useQueueFlag) {
                        mHandler.sendEmptyMessage(HANDLER_START_RECEIVE_TS);
                    }
                    new Thread() {
                        public void run() {
                            if (GlobalData.useQueueFlag) {
                                // In queue mode the parser starts only once more than 10 packets,
                                // that is at least 11, are queued, or once playback is leaving.
                                while (mPackBuffer.size() <= 10 && !leaveFlag) {//最少要收到10包数据才开始解析
                                    try {
                                        Thread.sleep(50);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            // The second argument to start is 0 with hardware decoding and 1
                            // without; the log lines pair these with FFmpeg running without and
                            // with decoding.
                            if (GlobalData.sIsHardwareDecoding) {
                                Log.i(LOG_TAG, "HW decoding enabled, start FFmpeg w/o decoding!");
                                mFfmpegTsParser.start(1, 0);
                            } else {
                                Log.i(LOG_TAG, "HW decoding disabled, start FFmpeg w/ decoding!");
                                mFfmpegTsParser.start(1, 1);
                            }
                        }//..end of run
                    }.start();//...mFfmpegTsParser.start() thread
                }//..end of connect ok, open stream channel
            }//...end of run()
        }.start();//...GlobalHs602Controller.connect() thread
    }//...end of onResume()

}//...end of class
