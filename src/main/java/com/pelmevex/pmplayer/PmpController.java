/*
 * Runs a client session with a media server: it finds servers by UDP broadcast, authenticates over
 * one channel, and then opens a set of channels for audio, video and XML commands. The static
 * scanning methods work without any instance. A controller instance must call authenticate and
 * then connectAllChannels before the cmd methods or the read*Data methods can work, because those
 * two steps fill the remote ports, the connected flag and the video token. Channel counts fetched
 * by the cmdGetChannelInfo methods stay in fields that later bound the switch methods. Two static
 * helpers write and read text lines under the share directory.
 */
package com.pelmevex.pmplayer;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.calmebex.gameshare.GlobalData;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Hashtable;

public class PmpController {
	
	private static final String LOG_TAG = PmpController.class.getSimpleName();
	public String fileName = GlobalData.SHARE_VIEW_DIR + "/log.txt";

	/************************************************************************/
	// Server discovery
	/************************************************************************/

	private static DatagramSocket sBroadcastSock;

	public static InetAddress getBroadcastAddr(Context ctx)
	{
		WifiManager wifiMgr = (WifiManager) ctx.getSystemService(Context.WIFI_SERVICE);
		DhcpInfo dhcp = wifiMgr.getDhcpInfo();

		if (dhcp != null) {
			int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
			byte[] quads = new byte[4];
			// The int is taken apart lowest byte first, so its low byte becomes the first octet of
			// the address.
			for (int k = 0; k < 4; k++) {
			    quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
			}
			
			try {
				InetAddress addr = InetAddress.getByAddress(quads);
				Log.d(LOG_TAG, "Broadcast addr is " + addr.getHostAddress() + ".");
				return addr;
			} catch (UnknownHostException e) {
				e.printStackTrace();
				return null;
			}
		}
		else
		{
			Log.e(LOG_TAG, "Null DHCP info!");
			return null;
		}
	}

	/**
	 * Called on the listener thread, not on the caller's thread, once per received packet, so a
	 * server that answers every announcement is reported again each time.
	 */
	public interface OnDiscoveredCallback
	{
		public void onDiscovered(PmpServerInfo server);
	}

	/**
	 * Binds local UDP port 6619 and starts two threads that share that socket: one listens for
	 * replies and one sends an announcement to port 6618. Returns false without starting any
	 * thread when there is no broadcast address or the bind fails, for example while a previous
	 * scan's socket is still bound. Both threads run until the socket is closed.
	 */
	public static boolean startScanning(final Context ctx, final OnDiscoveredCallback callback)
	{
		// The threads keep their own socket, so after stopScanning they end even if a new scan has begun.
		final DatagramSocket sock;
		// Without DHCP info there is nowhere to broadcast to, and send would throw.
		final InetAddress broadcastAddr = getBroadcastAddr(ctx);
		if (broadcastAddr == null) {
			return false;
		}
		try {
			// The socket is stored both locally for the threads and in the static field, so that
			// stopScanning can close it.
			sock = sBroadcastSock = new DatagramSocket(6619);
		} catch (SocketException e) {
			e.printStackTrace();
			return false;
		}
		
		new Thread() {
			@Override
			public void run() {
				// The socket cuts replies longer than 204 bytes to this size, so the parser only
				// ever sees these bytes.
				byte[] buffer = new byte[204];
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
				
				try {
					while (true) {
						Log.i(LOG_TAG, "Broadcast listening...");
						// receive blocks until a packet arrives. Closing the socket makes it
						// throw, and that is the only way out of this loop.
						sock.receive(packet);
						Log.d(LOG_TAG, "Got broadcast response from " + packet.getAddress().getHostAddress() + "!");
						callback.onDiscovered(PmpProtocol.parseBroadcastResponse(packet));
					}
				} catch (IOException e) { e.printStackTrace(); }
				
				Log.w(LOG_TAG, "Broadcast listening stopped!");
			}
		}.start();
		
		new Thread() {
			@Override
			public void run() {
				// The announcement bytes are built once and resent unchanged on every cycle.
				byte[] buffer = PmpProtocol.generateBroadcastMessage("fuck", "tester@mail.example", "demovendor", (short) 5566, (byte) 4);
				DatagramPacket packet = new DatagramPacket(buffer, buffer.length, broadcastAddr, 6618);
				
				while (true) {
					try {
						// A send failure, such as on a closed socket, breaks the loop and ends the
						// thread.
						sock.send(packet);
						Log.i(LOG_TAG, "Broadcast message sent!");
					} catch (IOException e) { e.printStackTrace(); break; }
					
					try {
						// Waits 1.5 seconds between announcements. An interrupted sleep is only
						// logged, and sending goes on.
						Thread.sleep(1500);
					} catch (InterruptedException e) { e.printStackTrace(); }
				}
				
				Log.w(LOG_TAG, "Broadcast sending stopped!");
			}
		}.start();
		
		return true;
	}
	
	/**
	 * Closing the shared socket ends both scan threads. The static field is not cleared, so a
	 * second call closes the same socket again.
	 */
	public static void stopScanning()
	{
		if (sBroadcastSock != null)
		{
			sBroadcastSock.close();
		}
	}

	/**
	 * Reusable, caller-owned buffer for one media frame. Its length caps the payload size that is
	 * accepted. dataSize and timeStamp are set only after a whole payload has been read.
	 */
	public static class MediaData
	{
		public final byte[] buffer;
		
		public int dataSize;
		public int timeStamp;
		
		public MediaData(byte[] buffer) { this.buffer = buffer; }
	}

	/************************************************************************/
	// Instance data members
	/************************************************************************/
	
	private final PmpServerInfo mTarget;
	
	/**
	 * Set only by a successful authenticate; connectAllChannels refuses to run while it is false.
	 */
	private boolean mIsAuthPassed;
	/**
	 * True only after all seven channels and both handshakes have succeeded; sendCommand checks
	 * it.
	 */
	private boolean mIsAllChannelsConnected;

	private PmpChannel mChannelAuth;
	private PmpChannel mChannelAudio;
	private PmpChannel mChannelControl;
	private PmpChannel mChannelVideo;
	private PmpChannel mChannelCommandWrite;
	private PmpChannel mChannelCommandRead;
	private PmpChannel mChannelDataWrite;
	private PmpChannel mChannelDataRead;
	
	/**
	 * Both ports come from the authentication response. The audio channel uses the first, and the
	 * other six channels all connect to the video port.
	 */
	private int mRemoteAudioPort;
	private int mRemoteVideoPort;
	/**
	 * Built by the video handshake and written before every frame that readVideoData reads.
	 */
	private byte[] mVideoTokenNormal;
	
	/**
	 * Filled by cmdGetChannelInfoDvbt. It stays 0 until then, so the bound check in
	 * cmdSwitchDvbtChannel rejects every index.
	 */
	private int mDvbtChannelCount;
	private int mDvbtCurrentChannel;
	
	private int mTunerChannelCount ;
	private int mTunerCurrentChannel;
	
	public int GetmDvbtCurrentChannel() {
		return mDvbtCurrentChannel;
	}
	
	public int GetmTunerCurrentChannel() {
		return mTunerCurrentChannel;
	}
	

	/************************************************************************/
	// PmpController public interfaces
	/************************************************************************/
	
	public PmpController(PmpServerInfo target)
	{
		mTarget = target;
	}
	
	/**
	 * Opens a short-lived channel to the server's ip and port and sends an XML request with
	 * message type 1. It then reads a 6-byte header whose bytes 4 and 5 hold the payload length,
	 * and then that many payload bytes. Succeeds only when the parsed accept value is 0, in which
	 * case it stores both ports. Each call first resets mIsAuthPassed, so a failed
	 * re-authentication blocks connectAllChannels.
	 */
	public boolean authenticate(int requestFeature, int featureOptions, int requirement, int grabberWidth, int grabberHeight)
	{
		mIsAuthPassed = false;

		// Try to connect to authentication channel
		mChannelAuth = new PmpChannel(mTarget.ip, mTarget.port, 10000);
		
		if (mChannelAuth.isConnected())
		{
			Log.i(LOG_TAG, "mChannelAuth created!");
			
			//
			// Construct authentication request data
			//
			
			String payloadXmlString = PmpProtocol.generateAuthRequestXmlString("", "", requestFeature, 7788, "peer_name", featureOptions, true, requirement, grabberWidth, grabberHeight);
			byte[] payloadBytes = payloadXmlString.getBytes();
			// The header carries type 1 and the payload length, and it goes on the wire before the
			// payload.
			byte[] messageHeader = PmpProtocol.generateMessageHeader((short) 1, (byte) 1, (byte) 0, payloadBytes.length);
			byte[] sizeBuffer = new byte[6];
			
			//
			// Write data
			//
			
			mChannelAuth.write(messageHeader, 0, messageHeader.length);
			mChannelAuth.write(payloadBytes, 0, payloadBytes.length);
			
			//
			// Read response
			//
			
			mChannelAuth.read(sizeBuffer, 0, sizeBuffer.length);
			// The size is an unsigned 16-bit field.
			int payloadSize = PmpProtocol.getShort(sizeBuffer, 4) & 0xFFFF;
			
			// For example, a size field whose short value is -32768 becomes 32768 after the mask.
			byte[] packetBuffer = new byte[payloadSize];
			
			// read payload
			mChannelAuth.read(packetBuffer, 0, packetBuffer.length);
			
			payloadXmlString = new String(packetBuffer, 0, packetBuffer.length);
			
			// The auth channel is closed here, before parsing, whatever the result;
			// closeAllChannels never touches it.
			mChannelAuth.close();
			
			Hashtable<String, Integer> data = PmpProtocol.parseAuthResponseXml(payloadXmlString);
			
			if (data == null)
			{
				Log.e(LOG_TAG, "Error parsing authentication response!");
				return false;
			}
			
			final int accept = data.get("accept");
			
			if (accept != 0)
			{
				return false;
			}
			
			switch (accept)
			{
				case 0:
				
					// The ports are stored before the flag is set, so connectAllChannels never
					// sees the flag true with ports unset.
					mRemoteAudioPort = data.get("audio_port");
					mRemoteVideoPort = data.get("video_port");
					mIsAuthPassed = true;
					
					return true;
				
				case 1:
				
					Log.e(LOG_TAG, "Authentication failed: Rejected!");
					return false;
				
				case 2:
				
					Log.e(LOG_TAG, "Authentication failed: Busy!");
					return false;
				
				case 3:
				
					Log.e(LOG_TAG, "Authentication failed: Feature not supported!");
					return false;
				
				default:
					
					Log.e(LOG_TAG, "Authentication failed: " + data.get(""));
					return false;
			}
		}
		else
		{
			Log.e(LOG_TAG, "Failed to create mChannelAuth!");
			return false;
		}
	}

	/**
	 * Needs a successful authenticate first. Opens the audio channel on the audio port, then six
	 * channels on the video port in a fixed order: control, video, command write, command read,
	 * data write, data read. Then it runs the audio handshake and the video handshake. The first
	 * failure returns false. A call while already connected closes everything and connects again.
	 */
	public boolean connectAllChannels()
	{		
		if (!mIsAuthPassed)
		{
			Log.e(LOG_TAG, "Authentication not passed yet, please call authenticate() first!");
			return false;
		}
		
		if (mIsAllChannelsConnected)
		{
			Log.w(LOG_TAG, "All channels already connected!");
			// The old channels are closed before new ones replace them.
			closeAllChannels();
		}

		mChannelAudio = new PmpChannel(mTarget.ip, mRemoteAudioPort, 10000);
		
		if (mChannelAudio.isConnected())
		{
			Log.i(LOG_TAG, "Audio channel connected!");
			
			mChannelControl = new PmpChannel(mTarget.ip, mRemoteVideoPort, 10000);
			
			if (mChannelControl.isConnected())
			{
				Log.i(LOG_TAG, "Control channel connected!");
				
				// These six connections go to the same ip and port, so the order in which they are
				// opened is the only difference between them in this code; moving a block changes
				// that order.
				mChannelVideo = new PmpChannel(mTarget.ip, mRemoteVideoPort, 10000);
				
				if (mChannelVideo.isConnected())
				{
					Log.i(LOG_TAG, "Video channel connected!");
					
					mChannelCommandWrite = new PmpChannel(mTarget.ip, mRemoteVideoPort, 10000);
					
					if (mChannelCommandWrite.isConnected())
					{
						Log.i(LOG_TAG, "Command Write channel connected!");
						
						mChannelCommandRead = new PmpChannel(mTarget.ip, mRemoteVideoPort, 10000);
				
				
						if (mChannelCommandRead.isConnected())
						{
							Log.i(LOG_TAG, "Command Read channel connected!");
							
							mChannelDataWrite = new PmpChannel(mTarget.ip, mRemoteVideoPort, 10000);
							
							if (mChannelDataWrite.isConnected())
							{
								Log.i(LOG_TAG, "Data Write channel connected!");
								
								mChannelDataRead = new PmpChannel(mTarget.ip, mRemoteVideoPort, 10000);
								
								if (mChannelDataRead.isConnected())
								{
									Log.i(LOG_TAG, "Data Read channel connected!");
								
									// The audio handshake consumes the first bytes of the audio
									// stream. The video handshake also builds mVideoTokenNormal,
									// which readVideoData needs.
									if (doAudioChannelHandshake())
									{
										Log.i(LOG_TAG, "Audio channel handshake done!");
										
										if (doVideoChannelHandshake())
										{
											Log.i(LOG_TAG, "Video channel handshake done!");
											
											mIsAllChannelsConnected = true;
											
											return true;
										}
										else
										{
											Log.e(LOG_TAG, "Video channel handshake failed!");

											closeAllChannels();
											return false;
										}
									}
									else
									{									
										Log.e(LOG_TAG, "Audio channel handshake failed!");

										closeAllChannels();
										return false;
									}
								}
								else
								{
									Log.e(LOG_TAG, "Failed to connect Data Read channel!");

									closeAllChannels();
									return false;
								}
							}
							else
							{
								Log.e(LOG_TAG, "Failed to connect Data Write channel!");

								closeAllChannels();
								return false;
							}
						}
						else
						{
							Log.e(LOG_TAG, "Failed to connect Command Read channel!");

							closeAllChannels();
							return false;
						}
					} 
					else
					{
						Log.e(LOG_TAG, "Failed to connect Command Write channel!");

						closeAllChannels();
						return false;
					}
				}
				else
				{
					Log.e(LOG_TAG, "Failed to connect Video channel!");

					closeAllChannels();
					return false;
				}
			}
			else
			{
				Log.e(LOG_TAG, "Failed to connect Control channel!");

				closeAllChannels();
				return false;
			}
		}
		else
		{
			Log.e(LOG_TAG, "Failed to connect Audio channel!");
			
			return false;
		}
	}
	
	/**
	 * Closes each non-null channel but leaves the closed objects in the fields. Clearing the flag
	 * makes sendCommand refuse until connectAllChannels succeeds again.
	 */
	public void closeAllChannels()
	{
		if (mChannelAudio != null)
		{
			mChannelAudio.close();
		}

		if (mChannelControl != null)
		{
			mChannelControl.close();
		}

		if (mChannelVideo != null)
		{
			mChannelVideo.close();
		}
		
		if (mChannelCommandWrite != null)
		{
			mChannelCommandWrite.close();
		}
		
		if (mChannelCommandRead != null)
		{
			mChannelCommandRead.close();
		}
		
		if (mChannelDataWrite != null)
		{
			mChannelDataWrite.close();
		}
		
		if (mChannelDataRead != null)
		{
			mChannelDataRead.close();
		}

		mIsAllChannelsConnected = false;
		Log.i(LOG_TAG, "All channels closed!");
	}
	
	/**
	 * Output parameter that the cmdGetChannelInfo methods fill.
	 */
	public static class ChannelInfo
	{
		public int channelCount;
		public int currentChannel;
	}
	
	/**
	 * Requests the DVBT channel list, then copies the count and the current channel into both info
	 * and the fields. If the response lacks either key, it returns false and leaves both
	 * unchanged.
	 */
	public boolean cmdGetChannelInfoDvbt(ChannelInfo info)
	{
		final String paraGet = sendCommand("PMS_Command_DVBT", "ChannelList", "OT_STR", "TRUE");
		final Hashtable<String, String> data = PmpProtocol.parseCommandResponseXml(paraGet);
		
		if (data.containsKey("ChannelCount") && data.containsKey("CurrentChannel"))
		{
			info.channelCount = mDvbtChannelCount = Integer.parseInt(data.get("ChannelCount"));
			info.currentChannel = mDvbtCurrentChannel = Integer.parseInt(data.get("CurrentChannel"));
			return true;
		}
		else
		{
			Log.e(LOG_TAG, "No \"ChannelCount\" or \"CurrentChannel\" in response data!");
			return false;
		}
	}
	
	public boolean cmdSetGrabberSrcAsComposite()
	{		
		// Success means only that a non-empty response came back; the response is not parsed.
		final String paraSet = sendCommand("PMS_Command_Grabber", "VideoSource", "OT_S32", "0");
		Log.d(LOG_TAG, "respXml = \"" + paraSet + "\"");
		return paraSet != null && paraSet.length() > 0;
	}
	
	
	public boolean cmdSetGrabberSrcAsSvideo()
	{		
		final String paraSet = sendCommand("PMS_Command_Grabber", "VideoSource", "OT_S32", "1");
		Log.d(LOG_TAG, "respXml = \"" + paraSet + "\"");
		return paraSet != null && paraSet.length() > 0;
	}
	
	
	/**
	 * The index must lie in 0 to count - 1; with a count of 12, index 11 passes and 12 is
	 * rejected. The current channel is set to ch before sending and then replaced by the server's
	 * CurrentChannel when the response has one. Otherwise it stays ch and the method returns
	 * false.
	 */
	public boolean cmdSwitchDvbtChannel(int ch, boolean up)
	{
		if (ch < 0 || ch >= mDvbtChannelCount)
		{
			Log.e(LOG_TAG, "Out of bound: index = " + ch + ", mDvbtChannelCount = " + mDvbtChannelCount);
			return false;
		}
		
		Log.d(LOG_TAG, "(DVBT) Switching from " + mDvbtCurrentChannel + " to " + ch + "...");
		mDvbtCurrentChannel = ch;
		
		String respXml ;
		// up selects SwitchChannelUp and otherwise SwitchChannelDown; both send the target index
		// as the value.
		if(up)
			 respXml = sendCommand("PMS_Command_DVBT", "SwitchChannelUp", "OT_S32", mDvbtCurrentChannel+"");
		else
			 respXml = sendCommand("PMS_Command_DVBT", "SwitchChannelDown", "OT_S32", mDvbtCurrentChannel+"");
		Log.d(LOG_TAG, "respXml = \"" + respXml + "\"");
		final Hashtable<String, String> data = PmpProtocol.parseCommandResponseXml(respXml);
		
		if (data.containsKey("CurrentChannel"))
		{
			mDvbtCurrentChannel = Integer.parseInt(data.get("CurrentChannel"));
			return true;
		}
		else
		{
			Log.e(LOG_TAG, "No \"ChannelCount\" or \"CurrentChannel\" in response data!");
			return false;
		}
	}

	/**
	 * Creates the share directory when it is missing, then writes buf plus a line separator;
	 * append chooses between appending and overwriting. I/O errors are printed and otherwise
	 * swallowed.
	 */
	public static void writeFile(String Filename, String buf, boolean append){
		File file = new File(GlobalData.SHARE_VIEW_DIR) ;
		if(!file.exists()){
			file.mkdirs() ;
		}
		
		String fileName = GlobalData.SHARE_VIEW_DIR + "/" + Filename ;
		
		FileWriter wFile ;
		BufferedWriter wWriter = null;

		try {
			wFile = new FileWriter(fileName,append);
			wWriter = new BufferedWriter(wFile);
			
			wWriter.write(buf);//寫字串
			
			wWriter.newLine();
			wWriter.close();
		} catch (IOException e) {
			e.printStackTrace();
			try {
				if (wWriter != null) wWriter.close();
			} catch (IOException closeFailed) {
				closeFailed.printStackTrace();
			}
		}
	}
	/**
	 * Returns only the first line. Returns "" when the file cannot be opened or read, and null
	 * when the file exists but is empty, because readLine returns null at end of stream.
	 */
	public static String readFile(String Filename){
		String readBuffer = "" ; // 讀出來的String 
		String fileName = GlobalData.SHARE_VIEW_DIR + "/" + Filename ;
		
		FileReader rFile;
		BufferedReader rReader = null;
		try {
			rFile = new FileReader(fileName);
			rReader = new BufferedReader(rFile);
			
			readBuffer = rReader.readLine();//從文件里讀出第一行出來給 readBuffer 
			
			rReader.close();
		}  catch (IOException e) {
			e.printStackTrace();
			try {
				if (rReader != null) rReader.close();
			} catch (IOException closeFailed) {
				closeFailed.printStackTrace();
			}
		}
		return readBuffer ;
	}
	/**
	 * Uses the same bound check as the DVBT method, against mTunerChannelCount. Past that check it
	 * returns true whatever the response is, and mTunerCurrentChannel keeps ch.
	 */
	public boolean cmdSwitchTunnerChannel(int ch)
	{
		if (ch < 0 || ch >= mTunerChannelCount)
		{
			Log.e(LOG_TAG, "Out of bound: index = " + ch + ", mTunerChannelCount = " + mTunerChannelCount);
			return false;
		}
		
		Log.d(LOG_TAG, "(Tunner) Switching from " + mTunerCurrentChannel + " to " + ch + "...");
		mTunerCurrentChannel = ch;
		
		String respXml = sendCommand("PMS_Command_Tuner", "SwitchChannel", "OT_S32", mTunerCurrentChannel+"");
		Log.d(LOG_TAG, "respXml = \"" + respXml + "\"");
		
		return true ;
	}
	
	public boolean cmdGetChannelInfoTuner(ChannelInfo info)
	{
		final String paraGet = sendCommand("PMS_Command_Tuner", "ChannelList", "OT_STR", "TRUE");
		final Hashtable<String, String> data = PmpProtocol.parseCommandResponseXml(paraGet);
		String ChannelCountString = data.get("ChannelCount");
		String CurrentChannelString = data.get("CurrentChannel");
		
		// Rejects null and empty values, so an empty field returns false instead of reaching
		// parseInt.
		if (ChannelCountString != null && CurrentChannelString != null
				&& ChannelCountString.length() > 0 && CurrentChannelString.length() > 0)
		{
			info.channelCount = mTunerChannelCount = Integer.parseInt(ChannelCountString);
			info.currentChannel = mTunerCurrentChannel = Integer.parseInt(CurrentChannelString);
			return true;
		}
		else
		{
			Log.e(LOG_TAG, "No \"ChannelCount\" or \"CurrentChannel\" in response data!");
			return false;
		}
	}
	
	/**
	 * An audio frame on the wire is a 4-byte size, a 4-byte time stamp and then the payload. Both
	 * header fields are read into the start of media.buffer, and the size is checked against the
	 * buffer length only after both have been consumed. With a 65536-byte buffer, a size of 70000
	 * is rejected.
	 */
	public boolean readAudioData(MediaData media)
	{
		// Read size of audio data
		
		if (!mChannelAudio.read(media.buffer, 0, 4))
		{
			Log.e(LOG_TAG, "[Audio] Failed to read data size!");
			return false;
		}

		// The time stamp read overwrites these same bytes, so the size must be decoded now.
		int dataSize = PmpProtocol.getInt(media.buffer, 0);

		// Read time stamp of audio data
		
		if (!mChannelAudio.read(media.buffer, 0, 4))
		{
			Log.e(LOG_TAG, "[Audio] Failed to read time stamp!");
			return false;
		}

		int timeStamp = PmpProtocol.getInt(media.buffer, 0);
		
		if (dataSize < 0 || dataSize > media.buffer.length)
		{
			Log.e(LOG_TAG, "[Audio] Invalid data size: " + dataSize);
			return false;
		}
		
		// Read audio data
		
		if (!mChannelAudio.read(media.buffer, 0, dataSize))
		{
			Log.e(LOG_TAG, "[Audio] Failed to read data!");
			return false;
		}

		media.dataSize = dataSize;
		media.timeStamp = timeStamp;
		
		return true;
	}
	
	/**
	 * The server sends a frame only after it receives a token, so each call writes one first.
	 * mVideoTokenNormal is set only by a successful connectAllChannels, which must come before
	 * this call.
	 */
	public boolean readVideoData(MediaData media)
	{		
		// Write normal token to trigger server to send video data

		if (!mChannelVideo.write(mVideoTokenNormal, 0, mVideoTokenNormal.length))
		{
			Log.e(LOG_TAG, "Failed to write VIDEO_NORMAL_TOKEN!");
			return false;
		}

		// Read size of video data
		
		if (!mChannelVideo.read(media.buffer, 0, 4))
		{
			Log.e(LOG_TAG, "[Video] Failed to read data size!");
			return false;
		}

		int dataSize = PmpProtocol.getInt(media.buffer, 0);

		// Read time stamp of video data

		if (!mChannelVideo.read(media.buffer, 0, 4))
		{
			Log.e(LOG_TAG, "[Video] Failed to read time stamp!");
			return false;
		}

		int timeStamp = PmpProtocol.getInt(media.buffer, 0);
		
		if (dataSize < 0 || dataSize > media.buffer.length)
		{
			Log.e(LOG_TAG, "[Video] Invalid data size: " + dataSize);
			return false;
		}
		
		// Read video data
		
		if (!mChannelVideo.read(media.buffer, 0, dataSize))
		{
			Log.e(LOG_TAG, "[Video] Failed to read data!");
			return false;
		}

		media.dataSize = dataSize;
		media.timeStamp = timeStamp;
		
		return true;
	}
	
	
	/************************************************************************/
	// PmpController private utilities
	/************************************************************************/
	
	// send/receive Xml
	private String sendCommand(String targetName, String paraName, String paraType, String paraValue)
	{
		// Writes a type-2 message on mChannelCommandRead and reads the reply on that same channel.
		// This guard returns null without any I/O while the channels are down.
		if (!mIsAllChannelsConnected)
		{
			Log.e(LOG_TAG, "Channels not connected, please call connectAllChannels() first!");
			return null;
		}
		
		// Generate command request data
		
		String cmdReqXmlStr = PmpProtocol.generateCommandRequestXmlString(targetName, true, paraName, paraType, paraValue);
		Log.d(LOG_TAG, "cmdReqXmlStr = \"" + cmdReqXmlStr + "\"");

		byte[] cmdReqBytes = cmdReqXmlStr.getBytes();
		// Type 2 marks a command, where authentication uses type 1. The length is the payload's
		// byte count in the platform default charset.
		byte[] msgHeader = PmpProtocol.generateMessageHeader((short) 2, (byte) 1, (byte) 0, cmdReqBytes.length);

		// Write command request data
		
		mChannelCommandRead.write(msgHeader, 0, msgHeader.length);
		mChannelCommandRead.write(cmdReqBytes, 0, cmdReqBytes.length);
		
		// Read command response message header, specifically get payload size
		byte[] respBuffer = new byte[6];
		
		mChannelCommandRead.read(respBuffer, 0, respBuffer.length);
		// The size is an unsigned 16-bit field, so a payload over 32767 bytes keeps its length.
		int payloadSize = PmpProtocol.getShort(respBuffer, 4) & 0xFFFF;
		Log.d(LOG_TAG, "respPayloadSize = " + payloadSize);
		
		// Read command response payload
		respBuffer = new byte[payloadSize];
		// Reads exactly payloadSize bytes and decodes them with the platform default charset.
		mChannelCommandRead.read(respBuffer, 0, respBuffer.length);
		String respXml = new String(respBuffer, 0, respBuffer.length);
		
		Log.d(LOG_TAG, "respPayloadXmlString = " + respXml);
		return respXml;
	}
	
	
	/************************************************************************/
	// PmpController private utilities
	/************************************************************************/

	private boolean doAudioChannelHandshake()
	{		
		//
		// Read initial data from server: sample rate, bit rate, frame size
		//
		
		byte[] packetBuffer = new byte[4];
		
		// Read sample rate
		if (!mChannelAudio.read(packetBuffer, 0, 4))
		{
			Log.e(LOG_TAG, "Failed to read sample rate!");
			return false;
		}
		
		// The audio stream opens with 8 bytes: a 4-byte sample rate, a 2-byte bit rate and a
		// 2-byte frame size. They are only logged, but they must be consumed so that readAudioData
		// starts at a frame header.
		int sampleRate = PmpProtocol.getInt(packetBuffer, 0);
		Log.d(LOG_TAG, "sampleRate = " + sampleRate);
		
		// Read bit rate
		if (!mChannelAudio.read(packetBuffer, 0, 2))
		{
			Log.e(LOG_TAG, "Failed to read bit rate!");
			return false;
		}
		
		// The 4-byte buffer is reused; each 2-byte read fills only its first two bytes, which
		// getShort reads at offset 0.
		short bitRate = PmpProtocol.getShort(packetBuffer, 0);
		Log.d(LOG_TAG, "bitRate = " + bitRate);
		
		// Read frame size
		if (!mChannelAudio.read(packetBuffer, 0, 2))
		{
			Log.e(LOG_TAG, "Failed to read frame size!");
			return false;
		}

		short frameSize = PmpProtocol.getShort(packetBuffer, 0);
		Log.d(LOG_TAG, "frameSize = " + frameSize);
		
		return true;
	}
	
	private boolean doVideoChannelHandshake()
	{
		// Sends the initial token, reads the first frame (4-byte size, 4-byte time stamp, I-frame)
		// into a 1 MiB scratch buffer and discards it, then builds the normal token.
		final int TEMP_BUFFER_SIZE = 1024 * 1024;	// 1M

		byte[] packetBuffer = new byte[TEMP_BUFFER_SIZE];
		
		byte[] videoTokenInitialBuffer = PmpProtocol.generateVideoTokenInitialPacket();
		
		if (!mChannelVideo.write(videoTokenInitialBuffer, 0, videoTokenInitialBuffer.length))
		{
			Log.e(LOG_TAG, "Failed to write VIDEO_TOKEN_INITIAL!");
			return false;
		}
		
		//
		// Read first frame
		//
		
		// Read I-frame size
		if (!mChannelVideo.read(packetBuffer, 0, 4))
		{
			Log.e(LOG_TAG, "Failed to read I-frame size!");
			return false;
		}
		
		int iFrameSize = PmpProtocol.getInt(packetBuffer, 0);
		Log.d(LOG_TAG, "iFrameSize = " + iFrameSize);
		
		// Read time stamp
		if (!mChannelVideo.read(packetBuffer, 0, 4))
		{
			Log.e(LOG_TAG, "Failed to read time stamp!");
			return false;
		}
		
		int timeStamp = PmpProtocol.getInt(packetBuffer, 0);
		Log.d(LOG_TAG, "timeStamp = " + timeStamp);
		
		// For example, an I-frame size of 2,000,000 exceeds 1,048,576, so the handshake fails and
		// connectAllChannels closes all channels.
		if (iFrameSize < 0 || iFrameSize > packetBuffer.length)
		{
			Log.e(LOG_TAG, "Invalid I-frame size: " + iFrameSize);
			return false;
		}
		
		// Read I-frame
		if (!mChannelVideo.read(packetBuffer, 0, iFrameSize))
		{
			Log.e(LOG_TAG, "Failed to read I-frame!");
			return false;
		}
		
		// The normal token is created only here, after the first frame has been consumed.
		mVideoTokenNormal = PmpProtocol.generateVideoTokenNormalPacket();
		
		return true;
	}
}
