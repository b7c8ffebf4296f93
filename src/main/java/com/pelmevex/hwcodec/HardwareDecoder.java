package com.pelmevex.hwcodec;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;
import android.view.Surface;

import java.nio.ByteBuffer;

import lombok.SneakyThrows;

/**
 * Create a decoder and start its output thread before feeding data through put*Data.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public class HardwareDecoder {
	private static final String LOG_TAG = "HardwareDecoder";

	private MediaCodec mAudioDecoder;
	private String mAudioMime;
	private ByteBuffer[] mAudioInBufs;
	private ByteBuffer[] mAudioOutBufs;

	private MediaCodec mVideoDecoder;
	private String mVideoMime;
	private ByteBuffer[] mVideoInBufs;
	private Surface mSurface;
	private int mWidth;
	private int mHeight;
	private MediaFormat mVideoFormat;

	private OnAudioDecodedCallback mAudioCallback;
	private int mSampleRate;
	private int mChannels;
	private volatile boolean mAudioOutputRunning = false;
	private volatile boolean mVideoOutputRunning = false;
	private volatile boolean mIsAudioDecodeThreadStopped;
	private volatile boolean mIsVideoRenderThreadStopped;
	/**
	 * Decoded audio is copied here for the callback. The array is reused for every frame, and a
	 * frame over 19200 bytes makes the copy throw.
	 */
	private final byte[] mAudioOutBuf = new byte[19200];

	/**
	 * Creates a hardware audio decoder.
	 * 
	 * @param mineType
	 *            The MIME type of an audio codec :)
	 * @param sampleRate
	 *            Sample rate of input audio data.
	 * @param channelCount
	 *            Channel count of input audio data.
	 */
	@SneakyThrows
	public void createAudioDecoder(String mineType, int sampleRate,
			int channelCount, OnAudioDecodedCallback callback) {
		mAudioMime = mineType;
		mSampleRate = sampleRate;
		mChannels = channelCount;
		mAudioCallback = callback;
		Log.d(LOG_TAG + ".createVideoDecoder()", "Audio format: \n> "
				+ "   MIME = " + mineType + "\n> " + "   sampleRate = "
				+ sampleRate + "\n> " + "   channels = " + channelCount);
		// Only configured here; runAudioOutputThread starts it.
		mAudioDecoder = MediaCodec.createDecoderByType(mineType);
		MediaFormat format = MediaFormat.createAudioFormat(mAudioMime,
				mSampleRate, mChannels);
		// csd-0 is always built as AAC LC, whatever the MIME type.
		ByteBuffer csd0Buf = createAacCsd0Bitpacking(mSampleRate, mChannels);
		format.setByteBuffer("csd-0", csd0Buf);
		mAudioDecoder.configure(format, null, null, 0);
		Log.d("createAudioDecoder", "Done!");
	}

	/**
	 * Creates a hardware video decoder that renders to the given surface.
	 * 
	 * @return Whether the decoder could be configured.
	 */
	@SneakyThrows
	public boolean createVideoDecoder(String mime, int width, int height,
			Surface surface) {
		Log.d(LOG_TAG + ".createVideoDecoder()", "Video format: \n> "
				+ "   MIME = " + mime + "\n> " + "   width = " + width + "\n> "
				+ "   height = " + height);
		mVideoMime = mime;
		mWidth = width;
		mHeight = height;
		mSurface = surface;
		mVideoFormat = MediaFormat.createVideoFormat(mime, width, height);
		// A packet larger than an input buffer makes buf.put in putVideoData throw.
		mVideoFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 800000); // 800K
		mVideoDecoder = MediaCodec.createDecoderByType(mime);
		// On false the codec stays created but not configured, and it must not be started.
		try {
			mVideoDecoder.configure(mVideoFormat, mSurface, null, 0);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Spins until the thread has released the codec. The run methods clear the done flag before
	 * the thread starts, so a stop made at once, or after the thread has ended, still returns.
	 */
	public void stopAudioDecodeThread() {
		mAudioOutputRunning = false;
		while (!mIsAudioDecodeThreadStopped) {
		}
	}

	public void stopVideoRenderThread() {
		mVideoOutputRunning = false;
		while (!mIsVideoRenderThreadStopped) {
		}
	}

	public boolean putAudioData(byte[] data, int length) {
		int index;
		try {
			// The timeout is in microseconds. False means no input buffer was free, and the caller
			// must send the data again.
			index = mAudioDecoder.dequeueInputBuffer(5);
			if (index < 0) {
				return false;
			}
		} catch (IllegalStateException e) {
			Log.e(LOG_TAG + ".putAudioData()", "IllegalStateException (1) ");
			return false;
		}

		// Fill in encoded data (skipping the 7-byte header) and queue to decoder
		ByteBuffer buf = mAudioInBufs[index];
		buf.clear();
		// length must be at least 7; a smaller value gives a negative count and put throws.
		buf.put(data, 7, length - 7);
		try {
			mAudioDecoder.queueInputBuffer(index, 0, length - 7, 0, 0);
		} catch (IllegalStateException e) {
			Log.e(LOG_TAG + ".putAudioData()", "IllegalStateException (2) ");
			return false;
		}
		return true;
	}

	public boolean putVideoData(byte[] data, int length) {
		int index;
		try {
			index = mVideoDecoder.dequeueInputBuffer(25);
			if (index < 0) {
				return false;
			}
		} catch (IllegalStateException e) {
			Log.e(LOG_TAG + ".putVideoData()", "IllegalStateException (1) ");
			return false;
		}

		// Fill in encoded data and queue to decoder
		ByteBuffer buf = mVideoInBufs[index];
		buf.clear();
		buf.put(data, 0, length);
		try {
			mVideoDecoder.queueInputBuffer(index, 0, length, 0, 0);
		} catch (IllegalStateException e) {
			Log.e(LOG_TAG + ".putVideoData()", "IllegalStateException (2) ");
			return false;
		}
		return true;
	}

	/**
	 * Input buffers exist only after start, so putAudioData must not be called before this.
	 */
	public void runAudioOutputThread() {
		// Start the decoder, get buffers
		mAudioDecoder.start();
		mAudioInBufs = mAudioDecoder.getInputBuffers();
		mAudioOutBufs = mAudioDecoder.getOutputBuffers();

		// Run the output thread
		mIsAudioDecodeThreadStopped = false;
		mAudioOutputRunning = true;
		new Thread() {
			private final String LOG_TAG = "HardwareDecoder" + ".runAudioOutputThread()";
			private int mBufIdx;
			private MediaCodec.BufferInfo mBufInfo = new MediaCodec.BufferInfo();

			@Override
			public void run() {
				while (mAudioOutputRunning) {
					try {
						mBufIdx = mAudioDecoder.dequeueOutputBuffer(mBufInfo, 0);
					} catch (IllegalStateException e) {
						// Rebuild with the saved parameters and fetch both buffer arrays again,
						// since indices now refer to the new codec.
						Log.e(LOG_TAG, "Error happened, trying to restart audio decoder :(");
						mAudioDecoder.stop();
						mAudioDecoder.release();
						try {
							createAudioDecoder(mAudioMime, mSampleRate, mChannels, mAudioCallback);
						} catch (Exception notConfigured) {
							// It can't start: release it and end here.
							Log.e(LOG_TAG, "Audio decoder could not be configured again :(");
							mAudioDecoder.release();
							mIsAudioDecodeThreadStopped = true;
							return;
						}
						mAudioDecoder.start();
						mAudioInBufs = mAudioDecoder.getInputBuffers();
						mAudioOutBufs = mAudioDecoder.getOutputBuffers();
						Log.w(LOG_TAG, "Audio decoder restarted! ");
						continue;
					}

					if (mBufIdx != MediaCodec.INFO_TRY_AGAIN_LATER) {
						if (mBufIdx >= 0) {
							ByteBuffer buf = mAudioOutBufs[mBufIdx];
							buf.get(mAudioOutBuf, 0, mBufInfo.size); // Copy decoded data
							buf.clear();
							mAudioCallback.onAudioDecoded(mAudioOutBuf,
									mBufInfo.size);
							mAudioDecoder.releaseOutputBuffer(mBufIdx, false);
						} else if (mBufIdx == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
							Log.w(LOG_TAG, "Output buffers changed!");
							mAudioOutBufs = mAudioDecoder.getOutputBuffers();
						} else if (mBufIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
							Log.w(LOG_TAG, "New format: "
									+ mAudioDecoder.getOutputFormat());
						} else
							Log.e(LOG_TAG, "Impossible to get there :(");
					}
				}

				// Release the thing :)
				mAudioDecoder.stop();
				mAudioDecoder.release();
				// Set only after stop and release, so the stop method returns once the codec is
				// gone.
				mIsAudioDecodeThreadStopped = true;
			}
		}.start();
	}

	public void runVideoOutputThread() {
		// Start the decoder, get buffers
		mVideoDecoder.start();
		mVideoInBufs = mVideoDecoder.getInputBuffers();
		
		// Run the output thread
		mIsVideoRenderThreadStopped = false;
		mVideoOutputRunning = true;
		new Thread() {
			private final String LOG_TAG = "HardwareDecoder" + ".runVideoOutputThread()";
			private int mBufIdx;
			private MediaCodec.BufferInfo mBufInfo = new MediaCodec.BufferInfo();

			@Override
			public void run() {
				while (mVideoOutputRunning) {
					try {
						mBufIdx = mVideoDecoder.dequeueOutputBuffer(mBufInfo, 0);
					} catch (IllegalStateException e) {
						Log.e(LOG_TAG, "Error happened, trying to restart video decoder :(");
						mVideoDecoder.stop();
						mVideoDecoder.release();
						if (!createVideoDecoder(mVideoMime, mWidth, mHeight, mSurface)) {
							// Not configured, so it can't start: release it and end here.
							Log.e(LOG_TAG, "Video decoder could not be configured again :(");
							mVideoDecoder.release();
							mIsVideoRenderThreadStopped = true;
							return;
						}
						mVideoDecoder.start();
						mVideoInBufs = mVideoDecoder.getInputBuffers();
						Log.w(LOG_TAG, "Video decoder restarted! ");
						continue;
					}
					
					if (mBufIdx != MediaCodec.INFO_TRY_AGAIN_LATER) {
						// true renders the frame to the surface; video output never reaches Java.
						if (mBufIdx >= 0)
							mVideoDecoder.releaseOutputBuffer(mBufIdx, true);
						else if (mBufIdx == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED)
							Log.w(LOG_TAG, "Output buffers changed!");
						else if (mBufIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
							Log.w(LOG_TAG, "New format: " + mVideoDecoder.getOutputFormat());
						else
							Log.e(LOG_TAG, "Impossible to get there :(");
					}
				}
				
				// Release the thing :)
				mVideoDecoder.stop();
				mVideoDecoder.release();
				mIsVideoRenderThreadStopped = true;
			}
		}.start();
	}

	/**
	 * Builds the two-byte AAC LC audio specific config used as csd-0.
	 * 
	 * @param sampleRate
	 *            Sample rate of the audio.
	 * @param channels
	 *            Channel count of the audio.
	 * @return The wrapped config bytes.
	 */
	private ByteBuffer createAacCsd0Bitpacking(int sampleRate, int channels) {
		int aacFrequencyIndex;
		// Profile 2 is AAC LC. The config packs 5 bits of profile, 4 of frequency index and 4 of
		// channel config.
		int aacProfile = 2;
		// Counts above 15 overflow into the neighbouring bits.
		int aacChannelConfig = channels;

		// Map the sample rate to its AAC sampling frequency index
		switch (sampleRate) {
		case 96000:
			aacFrequencyIndex = 0;
			break;
		case 88200:
			aacFrequencyIndex = 1;
			break;
		case 64000:
			aacFrequencyIndex = 2;
			break;
		case 48000:
			aacFrequencyIndex = 3;
			break;
		case 44100:
			aacFrequencyIndex = 4;
			break;
		case 32000:
			aacFrequencyIndex = 5;
			break;
		case 24000:
			aacFrequencyIndex = 6;
			break;
		case 22050:
			aacFrequencyIndex = 7;
			break;
		case 16000:
			aacFrequencyIndex = 8;
			break;
		case 12000:
			aacFrequencyIndex = 9;
			break;
		case 11025:
			aacFrequencyIndex = 10;
			break;
		case 8000:
			aacFrequencyIndex = 11;
			break;
		case 7350:
			aacFrequencyIndex = 12;
			break;
		default:
			aacFrequencyIndex = 4; // =44100
		}

		// Pack profile, frequency index and channel config
		byte[] csd0 = new byte[2];
		// The top three bits of the index go into byte1 and the lowest into bit 7 of byte2.
		// Example: 44100 Hz gives index 4, so byte1 = (2 << 3) + 2 = 0x12.
		byte byte1 = (byte) ((byte) (aacProfile << 3)
				+ (byte) ((aacFrequencyIndex & 14) >> 1));
		byte byte2 = (byte) ((byte) ((aacFrequencyIndex & 1) << 7) +
				(byte) (aacChannelConfig << 3));
		csd0[0] = byte1;
		csd0[1] = byte2;

		return ByteBuffer.wrap(csd0);
	}

	public interface OnAudioDecodedCallback {
		void onAudioDecoded(byte[] data, int dataLen);
	}
}
