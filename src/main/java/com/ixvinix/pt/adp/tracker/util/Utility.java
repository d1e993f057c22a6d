/*
 * Builds and sends the tracking request and hashes a device id to a fixed-width hex string.
 * reportToServer fills PATTERN with the application id, the URL-encoded goal and the hashed id. It
 * opens an HTTP connection with the two timeouts and returns only the response status code;
 * convertToMD5ID produces the hashed id parameter.
 */
package com.ixvinix.pt.adp.tracker.util;

import com.ixvinix.pt.util.Log;

import java.io.IOException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;

public class Utility {

	private static final String TAG = "Utility";
	private static final String PATTERN = "http://track.adtracker.example/rtracker/g/b?pid={0}&gname={1}&s={2}";
	private static final String MSG_ENCODING = "MD5";

	/**
	 * Milliseconds: 4.5 s to connect and 6 s to read, after which the caller receives an
	 * IOException.
	 */
	private static final int TIMEOUT_CONNECTIVE = 4500;
	private static final int TIMEOUT_READ = 6000;
	
	/**
	 * Report to Server
	 * @param applicationId
	 * @param goal
	 * @param id
	 * @return
	 * @throws IOException
	 */
    public static int reportToServer(String applicationId, String goal, String id)
            throws IOException {
        // Only the goal is URL-encoded, so "a goal" becomes "a+goal"; the application id and id
        // are inserted as given.
        String urlStr = MessageFormat.format(PATTERN, applicationId, URLEncoder.encode(goal, "UTF-8"), id);
        Log.d(TAG, "urlStr : " + urlStr);

        URL url = new URL(urlStr);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(TIMEOUT_CONNECTIVE);
        conn.setReadTimeout(TIMEOUT_READ);
        // Requesting the status code sends the request; the response body is never read.
        int returnCode = conn.getResponseCode();
        Log.d(TAG, "returnCode : " + returnCode);
        conn.disconnect();
        return returnCode;
    }
	
    /**
     * Convert to MD5 ID
     * 
     * @param id
     * @return id by md5
     */
	public static String convertToMD5ID(String id) {
		String result = "";
		// A null id, or a missing MD5 provider, returns the initial result unchanged.
		if (id != null) {
			try {
				MessageDigest md = MessageDigest.getInstance(MSG_ENCODING);
				md.update(id.getBytes());
				// Signum 1 treats the 16-byte digest as positive, and toString(16) drops leading
				// zeros. A digest starting with byte 0x0a gives 31 hex characters, which the loop
				// pads back to 32.
				result = new BigInteger(1, md.digest()).toString(16);
				while (result.length() < 32) { // 40 for SHA-1
					result = "0" + result;
				}
			} catch (NoSuchAlgorithmException e) {
				Log.e(MSG_ENCODING, e.getMessage());
			}
		}

		return result;
	}
}
