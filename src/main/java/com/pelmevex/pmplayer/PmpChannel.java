/*
 * Wraps one TCP client socket with blocking exact-length reads and whole-buffer writes. The
 * constructor connects at once and records whether this worked in a flag, which isConnected
 * reports. If setup fails the streams stay null, so read and write must only be used after
 * isConnected returns true.
 */
package com.pelmevex.pmplayer;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;

public class PmpChannel {

    private static final String LOG_TAG = PmpChannel.class.getSimpleName();

    private Socket mSock;
    private InputStream mInStm;
    private OutputStream mOutStm;
    private boolean mIsConnected;

    public PmpChannel(String ip, int port, int timeout) {

        mSock = new Socket();
        // This is outside the try, so an out-of-range port throws IllegalArgumentException from
        // the constructor instead of leaving an unconnected channel.
        InetSocketAddress isa = new InetSocketAddress(ip, port);
        try {
            mSock.setKeepAlive(true);
            mSock.setOOBInline(true);
            mSock.setTcpNoDelay(true);
            // timeout bounds only the connection attempt, in milliseconds.
            mSock.connect(isa, timeout);
            try {
                // Each later blocking read waits at most 10 seconds. A timeout then surfaces as an
                // IOException, and read returns false.
                mSock.setSoTimeout(10_000);
            } catch (IOException e) { // Optional
            }
            mInStm = mSock.getInputStream();
            mOutStm = mSock.getOutputStream();
            mIsConnected = true;
        } catch (SocketException e) {
            e.printStackTrace();
            mIsConnected = false;
        } catch (IOException e) {
            e.printStackTrace();
            mIsConnected = false;
        }

        // A failed socket is closed here, so the caller only has to check isConnected.
        if (!mIsConnected) {
            try {
                mSock.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public void close(){
        if (mSock != null) {
            try {
                mSock.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The flag is cleared even if close throws, so isConnected reports false afterwards.
        mIsConnected = false;
    }

    public boolean isConnected(){
        return mIsConnected;
    }

    // Returns false if the stream fails or ends before len bytes have been read.
    public boolean read(byte[] buf, int offset, int len) {

        // InputStream.read may return fewer bytes than asked, so this loops until exactly len
        // bytes arrive. For example, asking for 100 bytes that come as 60 and then 40 makes two
        // calls, the second at offset + 60 for 40 bytes.
        int bytesRead, bytesReadSoFar = 0;
        while (bytesReadSoFar < len) {
            try {
                bytesRead = mInStm.read(buf, offset + bytesReadSoFar, len - bytesReadSoFar);
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }
            if (bytesRead != -1) {
                bytesReadSoFar = bytesReadSoFar + bytesRead;
            } else {
                Log.e(LOG_TAG, "End of stream!");
                return false;
            }
        }
        return true;
    }

    /**
     * Writes all len bytes in one call, returning false on an IOException instead of throwing.
     */
    public boolean write(byte[] buf, int offset, int len) {
        try {
            mOutStm.write(buf, offset, len);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

}
