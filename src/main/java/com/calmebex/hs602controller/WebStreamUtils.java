/*
 * Fetches streaming credentials from three live-video services over HTTP and parses the replies.
 * Each fetcher opens its own connection and reads the body, then pulls out fields with an XML pull
 * parser, as raw bytes, or with a JSON object; the methods share no state. niconicoGetUrlAndKey
 * needs a ticket such as the one niconicoGetTicket returns, so those two run in that order. The
 * Twitch tables map a location constant to a display name and an RTMP endpoint at the same index.
 * Exceptions the fetchers catch are printed and turned into a null return rather than rethrown.
 */
package com.calmebex.hs602controller;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class WebStreamUtils {
    private static final String LOG_TAG = WebStreamUtils.class.getSimpleName();

    // Indexes into TWITCH_LOCATION_LIST and TWITCH_RTMP_URL_LIST.
    public static final int TWITCH_LOCATION_SINGAPORE = 0;
    public static final int TWITCH_LOCATION_AMSTERDAM = 1;
    public static final int TWITCH_LOCATION_STOCKHOLM = 2;
    public static final int TWITCH_LOCATION_PARIS = 3;
    public static final int TWITCH_LOCATION_US_DALLAS = 4;
    public static final int TWITCH_LOCATION_FRANKFURT = 5;
    public static final int TWITCH_LOCATION_US_ASHBURN = 6;
    public static final int TWITCH_LOCATION_US_NY = 7;
    public static final int TWITCH_LOCATION_US_LA = 8;
    public static final int TWITCH_LOCATION_LONDON = 9;
    public static final int TWITCH_LOCATION_US_MIAMI = 10;
    public static final int TWITCH_LOCATION_US_CHICAGO = 11;
    public static final int TWITCH_LOCATION_PRAGUE = 12;
    public static final int TWITCH_LOCATION_US_SF = 13;

    /**
     * Logs in by POSTing the URL-encoded mail and password as a form, then scans the XML reply and
     * returns the text of the first ticket element. Returns null if the request fails, the XML
     * cannot be parsed, or no ticket element appears.
     */
    public static String niconicoGetTicket(String mail, String password) {
        HttpURLConnection http;
        BufferedInputStream in;
        String url = "https://secure.nicovideo.jp/secure/login?site=nicolive_antenna";
        String ticket = null;
        try {
            http = (HttpURLConnection) new URL(url).openConnection();
            http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            http.setRequestProperty("Accept-Language", "ja;q=0.7,en;q=0.3");
            // Only waits while reading are bounded, at 15000 ms; no connect timeout is set here.
            http.setReadTimeout(15000);
            http.setRequestProperty("User-Agent", "Nico-Lib-Java-hal ver1.0.0.0");
            http.setRequestMethod("POST");
            http.setDoInput(true);
            // Output must be enabled before getOutputStream, and the form body is written and
            // closed before getInputStream reads the reply.
            http.setDoOutput(true);
            PrintStream out = new PrintStream(http.getOutputStream());
            String data = "mail=" + encode(mail) + "&password=" + encode(password);
            out.print(data);
            out.close();
            in = new BufferedInputStream(http.getInputStream());
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return ticket;
        } catch (IOException e) {
            e.printStackTrace();
            return ticket;
        }
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser xml = factory.newPullParser();
            // With namespace processing off, getName returns the tag exactly as written, prefix
            // included.
            xml.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding lets the parser take the charset from the XML declaration or its own
            // default.
            xml.setInput(in, null);
            int eventType = xml.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    if (xml.getName().equals("ticket")) {
                        ticket = xml.nextText();
                        Log.d(LOG_TAG, "ticket received");
                        // Returning here still runs the finally block, so the connection is
                        // disconnected on this path too.
                        return ticket;
                    }
                }
                eventType = xml.next();
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            return ticket;
        } catch (IOException e) {
            e.printStackTrace();
            return ticket;
        } finally {
            http.disconnect();
        }
        // Reached only when the whole document was scanned without finding a ticket element.
        Log.e(LOG_TAG, "Got no ticket from response!");
        return null;
    }

    /**
     * Requests publish status for a ticket and returns a two-element array: the url text joined to
     * the reply's ticket with '?', then the id text. Returns null if the request or the parse
     * fails.
     */
    public static String[] niconicoGetUrlAndKey(String ticket) {
        HttpURLConnection urlConnection;
        BufferedInputStream in;
        String url = "https://live.nicovideo.jp/api/getpublishstatus?ticket=" + ticket;
        String[] result = null;
        try {
            URL tmp = new URL(url);
            urlConnection = (HttpURLConnection) tmp.openConnection();
            in = new BufferedInputStream(urlConnection.getInputStream());
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return result;
        } catch (IOException e) {
            e.printStackTrace();
            return result;
        }
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser xml = factory.newPullParser();
            xml.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            xml.setInput(in, null);
            String rtmp = null;
            String id = null;
            // The parameter is reused to hold the reply's ticket; the caller's string is not
            // changed.
            ticket = null;
            int eventType = xml.getEventType();
            result = new String[]{"", ""};
            // Every element is scanned with no early exit, so when a tag repeats, its last
            // occurrence wins.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    if (xml.getName().equals("url")) {
                        rtmp = xml.nextText();
                        Log.d(LOG_TAG, "url = " + rtmp);
                    } else if (xml.getName().equals("id")) {
                        id = xml.nextText();
                        Log.d(LOG_TAG, "id = " + id);
                    } else if (xml.getName().equals("ticket")) {
                        ticket = xml.nextText();
                        Log.d(LOG_TAG, "tick received");
                    }
                }
                eventType = xml.next();
            }
            // For example, url U and ticket T give "U?T".
            result[0] = rtmp + "?" + ticket;
            result[1] = id;
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            urlConnection.disconnect();
        }
        return result;
    }

    /**
     * Sends the user name and password as URL-encoded query values and returns the entire response
     * body as the key. Returns null on an empty body or any caught failure.
     */
    public static String twitchGetKey(String userName, String password) {
        HttpURLConnection urlConnection;
        BufferedInputStream in;
        String url = "https://www.twitch.tv/live/stream_key?login=" + encode(userName) + "&password=" + encode(password);
        String key = null;
        try {
            URL tmp = new URL(url);
            urlConnection = (HttpURLConnection) tmp.openConnection();
            in = new BufferedInputStream(urlConnection.getInputStream());
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return key;
        } catch (IOException e) {
            e.printStackTrace();
            return key;
        }
        try {
            // The key may arrive in several reads, so all of them are joined.
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            byte[] buf = new byte[128];
            // read returns -1 only at end of stream; each chunk of up to 128 bytes is appended at
            // its actual length.
            for (int read = in.read(buf); read != -1; read = in.read(buf)) {
                all.write(buf, 0, read);
            }
            in.close();
            if (all.size() > 0) {
                // toString decodes the bytes with the platform default charset.
                key = all.toString();
                Log.d(LOG_TAG, "key received");
                return key;
            } else {
                Log.e(LOG_TAG, "Nothing read!");
                return null;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return key;
        }
    }

    /**
     * Requests a user's channel list as XML and returns the text of every urlTitleName element in
     * document order. An empty array means the reply had none; null means the request or the parse
     * failed.
     */
    public static String[] ustreamGetChannels(String userName, String password) {
        HttpURLConnection urlConnection;
        BufferedInputStream in;
        String url = "https://api.ustream.tv/xml/user/" + userName + "/listAllChannels?" + encode(password);
        String[] channels = null;
        try {
            URL tmp = new URL(url);
            urlConnection = (HttpURLConnection) tmp.openConnection();
            in = new BufferedInputStream(urlConnection.getInputStream());
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return channels;
        } catch (IOException e) {
            e.printStackTrace();
            return channels;
        }
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser xml = factory.newPullParser();
            xml.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            xml.setInput(in, null);
            ArrayList<String> tmpList = new ArrayList<String>();
            int eventType = xml.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    if (xml.getName().equals("urlTitleName")) {
                        String urlTitleName = xml.nextText();
                        Log.d(LOG_TAG, "urlTitleName = " + urlTitleName);
                        tmpList.add(urlTitleName);
                    }
                }
                eventType = xml.next();
            }
            // Sizing the array to the list lets toArray fill it directly instead of allocating
            // another.
            channels = tmpList.toArray(new String[tmpList.size()]);
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            return channels;
        } catch (IOException e) {
            e.printStackTrace();
            return channels;
        } finally {
            urlConnection.disconnect();
        }
        return channels;
    }

    /**
     * Display names, one per location constant. Entry i belongs with TWITCH_RTMP_URL_LIST entry i,
     * so both arrays must keep the same order and the same length of 14.
     */
    public static final String[] TWITCH_LOCATION_LIST = {
            "Asia: Singapore",
            "Amsterdam, NL",
            "Stockholm, SE",
            "Paris, FR",
            "US Central: Dallas, TX",
            "Frankfurt, Germany",
            "US East: Ashburn, VA",
            "US East: New York, NY",
            "US West: Los Angeles, CA",
            "EU: London, UK",
            "US East: Miami, FL",
            "US Midwest: Chicago, IL",
            "EU: Prague, CZ",
            "US West: San Francisco, CA",
    };

    /**
     * RTMP endpoints indexed like TWITCH_LOCATION_LIST; for example, TWITCH_LOCATION_PARIS (3)
     * selects the fourth entry in both arrays.
     */
    public static final String[] TWITCH_RTMP_URL_LIST = {
            "rtmp://live-sin-backup.twitch.tv/app",
            "rtmp://live-ams.twitch.tv/app",
            "rtmp://live-arn.justin.tv/app",
            "rtmp://live-cdg.twitch.tv/app",
            "rtmp://live-dfw.twitch.tv/app",
            "rtmp://live-fra.twitch.tv/app",
            "rtmp://live-iad.twitch.tv/app",
            "rtmp://live-jfk.twitch.tv/app",
            "rtmp://live-lax.twitch.tv/app",
            "rtmp://live-lhr.twitch.tv/app",
            "rtmp://live-mia.twitch.tv/app",
            "rtmp://live-ord.twitch.tv/app",
            "rtmp://live-prg.twitch.tv/app",
            "rtmp://live.twitch.tv/app",
    };

    /**
     * Sends the channel, the user name and the hex SHA-1 of the password as a JSON object in the
     * request path. It then parses the reply as JSON and returns {serverRtmpUrl, channelToken}, or
     * null on an empty reply or any caught failure.
     */
    public static String[] ustreamGetUrlAndKey(String channel, String userName, String password) {
        HttpURLConnection urlConnection;
        BufferedInputStream in;
        // The password itself is not placed in the URL; Sha1Hash.digest turns it into 40 lowercase
        // hex characters.
        String url = "https://rgw.ustream.tv/json.php/Ustream.getStreamingServerByLogin/{\"channelUrl\":\""+ channel
                + "\",\"userName\":\"" + userName
                + "\",\"sha1Password\":\"" + Sha1Hash.digest(password) + "\"}";
        String[] keys = null;
        try {
            URL tmp = new URL(url);
            urlConnection = (HttpURLConnection) tmp.openConnection();
            in = new BufferedInputStream(urlConnection.getInputStream());
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return keys;
        } catch (IOException e) {
            e.printStackTrace();
            return keys;
        }
        try {
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            // The whole body is collected before parsing because JSONObject needs the complete
            // text.
            byte[] buf = new byte[512];
            for (int read = in.read(buf); read != -1; read = in.read(buf)) {
                all.write(buf, 0, read);
            }
            in.close();
            if (all.size() > 0) {
                String jsonStr = all.toString();
                Log.d(LOG_TAG, "jsonStr length = " + all.size());
                JSONObject json = new JSONObject(jsonStr);
                // getString throws JSONException when a field is missing; the catch below then
                // returns keys, which is still null at that point.
                String rtmpUrl = json.getString("serverRtmpUrl");
                String channelToken = json.getString("channelToken");
                Log.d(LOG_TAG, "url = \"" + rtmpUrl + "\"");
                keys = new String[]{rtmpUrl, channelToken};
                return keys;
            } else {
                Log.e(LOG_TAG, "Nothing read!");
                return null;
            }
        } catch (IOException e) {
            e.printStackTrace();
            return keys;
        } catch (JSONException e) {
            e.printStackTrace();
            return keys;
        }
    }

    // Form and query values are URL-encoded, so '&', '+', '%' and '=' reach the server as typed.
    private static String encode(String value) {
        // Every Java platform must support UTF-8, so this catch is not expected to run; it fails
        // loudly rather than return an unencoded value. URLEncoder writes a space as '+'.
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new AssertionError(e);
        }
    }

}
