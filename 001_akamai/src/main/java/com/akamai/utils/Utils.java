/*
 * Static helpers for the player: native CPU queries, hashing and hex formatting, device and app
 * identity, date comparison, Android version checks, URL tests and DNS-based host rewriting. The
 * native library is loaded once, when the class is first initialized.
 */
package com.akamai.utils;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import com.akamai.media.VideoPlayerView;

import java.net.InetAddress;
import java.net.URL;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

public class Utils {

	private static final String TAG = "Utils";

	static {
		try {
			// A missing library is only printed, and getCPUCores and getCPUBogoMips then throw
			// UnsatisfiedLinkError when called.
			System.loadLibrary("android_player");
		} catch (UnsatisfiedLinkError exc) {
			exc.printStackTrace();
		}
	}

	public static native int getCPUCores();

	public static native int getCPUBogoMips();

	/**
	 * Hashes the URL's bytes in the platform charset with MD5 and returns 32 lowercase hex digits,
	 * e.g. abc gives 900150983cd24fb0d6963f7d28e17f72; it returns an empty string only when MD5 is
	 * unavailable.
	 */
	public static final String getCodeFromStreamUrl(String sInUrl)
	{
		try 
		{
			MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
			digest.update(sInUrl.getBytes());
			byte messageDigest[] = digest.digest();

			StringBuffer hexString = new StringBuffer();
			for (int i=0; i<messageDigest.length; i++)
			{
				// Masking makes the byte unsigned and the loop pads single digits, so 0x0a becomes
				// 0a rather than a.
				String h=Integer.toHexString(0xFF & messageDigest[i]);
				while (h.length() < 2)
					h = "0" + h; 
				hexString.append(h);
			}
			return hexString.toString();

		}
		catch (NoSuchAlgorithmException e) 
		{
			e.printStackTrace();
		}
		return "";
	}

	public static final String getDeviceId(Context oInContext)
	{
		String sDeviceId = null;
		sDeviceId = Settings.Secure.getString(oInContext.getContentResolver(), Settings.Secure.ANDROID_ID);
		// Falls back to the System setting when the secure ID is null or empty; only null becomes
		// Unknown, so an empty fallback is returned as is.
		if (sDeviceId == null || sDeviceId.length() == 0)
			sDeviceId = Settings.System.getString(oInContext.getContentResolver(), Settings.System.ANDROID_ID);
		if (sDeviceId == null)
			sDeviceId = "Unknown";
		return sDeviceId;
	}

	public static final boolean equalDatesSecondLevel(Date a, Date b)
	{
		if (a == null || b == null)
			return false;

		// Fields are compared in the default time zone down to the second, so 10:00:00.100 and
		// 10:00:00.900 are equal; two nulls are not.
		if (a.getYear() == b.getYear() && a.getMonth() == b.getMonth() && a.getDate() == b.getDate() && 
				a.getHours() == b.getHours() && a.getMinutes() == b.getMinutes() && a.getSeconds() == b.getSeconds())
		{
			return true;
		}
		return false;
	}

	// A module built for another version of the player library logs the mismatch.
	public static void checkModuleVersion(String module, String version)
	{
		// A mismatch is only logged; the module still runs.
		if (!VideoPlayerView.VERSION_2.equals(version))
			LogManager.error(module, "version " + version + " does not match the player library version " + VideoPlayerView.VERSION_2);
	}

	public static boolean areEqual(Object o1, Object o2) {
		return o1 == null ? o2 == null : o1.equals(o2);
	}

	public static final boolean isAndroid3OrAbove()
	{
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			return true;
		return false;
	}

	public static final boolean isAndroid31rAbove()
	{
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1)
			return true;
		return false;
	}

	public static final boolean isAndroid412rAbove()
	{
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			return true;
		return false;
	}

	public static final boolean isAndrodoi403rBelow()
	{
		if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
			return true;
		return false;
	}

	public static final boolean isAndroid40rAbove()
	{
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			return true;
		return false;
	}

	public static final boolean isAndroid42rAbove()
	{
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
			return true;
		return false;
	}

	public static final boolean isNonStandardHost(String url)
	{
		// Looks for an underscore anywhere in the string, path included, not just in the host.
		return url.contains("_");
	}

	public static final boolean isHTTPS(String url)
	{
		if( null == url)
			return false;
		return url.startsWith("https");
	}

	public static final String byteToHexString(byte[] data, int length)
	{
		String res = "";
		int len = Math.min(data.length, length);

		for(int i = 0; i < len; i++)
			res += String.format("%02x", data[i]);
		return res;
	}

	public static final String byteToHexString(ByteBuffer data, int length)
	{
		int oldPos = data.position();
		// Length is capped by the remaining bytes. Reading starts at the current position, which is
		// restored afterwards.
		int len = Math.min(data.remaining(), length);

		byte byteData[] = new byte[len];
		data.get(byteData, 0, len);
		data.position(oldPos);

		return byteToHexString(byteData, len);
	}

	/**
	 * The user agent sent with the player's HTTP requests unless the app sets its own.
	 */
	public static String getDefaultUserAgent() {
		return String.format("Android SDK (%s; %s; %s; %s)", VideoPlayerView.VERSION_2, Build.VERSION.RELEASE, Build.DEVICE, Build.CPU_ABI);
	}

	public static <T> T requireNonNull(T obj) {
		// Throws NullPointerException on null, otherwise returns the argument itself.
		return java.util.Objects.requireNonNull(obj);
	}

	public static String getApplicationName(Context context) {
	       // Reads the label through its resource id, so it follows the current locale.
	       int stringId = context.getApplicationInfo().labelRes;
	       return context.getString(stringId);
	}

	// convert "http://host:port/path" to "http://ip_address:port/path"
	public static final URL setIPasHost(URL url) throws Exception
	{
		try {
			InetAddress addr = InetAddress.getByName(url.getHost());
			// The DNS lookup blocks. Only the host is swapped; URL brackets an IPv6 address.
			return new URL(url.getProtocol(), addr.getHostAddress(), url.getPort(), url.getFile());
		} catch (Exception e) {
			// Logs and rethrows, so the caller still sees the lookup failure.
			Log.e(TAG, "Error resolving IP address from URL: " + url);
			throw e;
		}
	}
}
