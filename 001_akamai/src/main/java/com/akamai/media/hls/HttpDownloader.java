/*
 * Downloads one URL over HTTP into a byte array and keeps results of the last download for callers
 * to read afterwards: response code, expiry time, measured throughput, final URL and an
 * out-of-memory flag. loadFile does all the work. It cleans the URL and builds request headers
 * from the stored referer and cookies. It then reads the body in chunks while checking the cancel
 * flag, and after a single-file download it stores the Set-Cookie values in the same table used
 * for later requests. cancelDownload can only interrupt loadFile if it is called from another
 * thread, and its flag stays set until resetCancelDownload clears it.
 */
package com.akamai.media.hls;

import android.os.Build;
import android.util.Log;

import com.akamai.utils.Utils;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.http.util.ByteArrayBuffer;

public class HttpDownloader
{
	// Class members
	HttpURLConnection mConnection = null;
	/**
	 * Kept as fields so cancelDownload can close the stream and connection that loadFile is
	 * reading from.
	 */
	BufferedInputStream mInputStream = null;

	/**
	 * Results of the last loadFile call; mBandwidth is only written on success, so a failed
	 * download leaves the previous value.
	 */
	private long    mExpiration = 0;
	private int     mBandwidth = 0;
	private int     mLastHttpResponseCode = 0;

	private boolean mCancel = false;

	private Hashtable<String,String>  mCookies = null;

	private static final String TAG = "HttpDownloader";

	/**
	 * Starting capacity of the buffer that holds the whole body (2 MiB); the buffer grows past it,
	 * while READ_BUFFER_SIZE is the chunk taken per read.
	 */
	private static final int STORE_BUFFER_SIZE = 2048*1024;
	private static final int READ_BUFFER_SIZE  = 4*1024;
	private static final int CONNECT_TIMEOUT   = 20 * 1000;  	// milliseconds
	private static final int READ_TIMEOUT      = 30 * 1000;  	// milliseconds
	
	/**
	 * Empty means no Referer header is sent.
	 */
	private String  mReferer = "";
	private String  mProcessedURL = null;

	private boolean mOutOfMemoryRaised = false;

	public byte [] loadFile( String urlstr, String rangeHeader, boolean singleFile )
	{
		// The quote stripping below needs at least one character, so empty input is rejected here.
		if( (urlstr == null) || (urlstr.length() == 0) )
		{
			Log.e( TAG, "URL to download is null or empty" );
			return null;
		}

		// Host header to send when the URL host is replaced by its IP
		String hostHeader = null;
		
		Log.d( TAG, "Downloading file: " + urlstr.substring(urlstr.lastIndexOf('/')+1) );
		
		StringBuilder strBuil = new StringBuilder( urlstr );
		if( strBuil.charAt(0) == '"' )
			strBuil.deleteCharAt(0);
		if( strBuil.charAt(strBuil.length()-1) == '"' )
			strBuil.deleteCharAt(strBuil.length()-1);
		urlstr = strBuil.toString();

		URL url = null;
		try
		{
			url = new URL( urlstr );
			// For a host that Utils flags as non-standard, the request goes to the URL that Utils
			// rewrites, and the original name is sent in the Host header.
			if( Utils.isNonStandardHost(url.getHost()) )
			{
				hostHeader = url.getHost();
				url = Utils.setIPasHost( url );
			}
		}
		catch (Exception e)
		{
			Log.e( TAG, urlstr + " " + e.getMessage() );
			return null;
		}			

		// The timer starts before connecting, so connection setup counts against the measured
		// bandwidth.
		long timeStart = java.lang.System.currentTimeMillis();
		try
		{
			mLastHttpResponseCode = 0;
			
			// Open connection to the url
			mConnection = (HttpURLConnection) url.openConnection();
			String UserAgent = String.format( "Android SDK HW (%s; %s; %s; %s)", "5.26.0", Build.VERSION.RELEASE, Build.DEVICE, Build.CPU_ABI );

			// Set the host header
			if( hostHeader != null )
				mConnection.setRequestProperty("Host", hostHeader );
			mConnection.setRequestProperty("User-Agent", UserAgent );
			if( mReferer.length() > 0 )
				mConnection.setRequestProperty("Referer", mReferer);

			if( rangeHeader != null )
				mConnection.addRequestProperty("Range", rangeHeader);

			// If Cookies are needed, set the request property
			if(	mCookies != null )
				writeCookies( mConnection, mCookies );

			// These calls connect and send the request, so every request property must be set
			// above this point.
			mExpiration = mConnection.getExpiration();
			mLastHttpResponseCode = mConnection.getResponseCode();
			// Client and server errors return null at once, and the code stays readable through
			// getLastHttpResponseCode.
			if( mLastHttpResponseCode >= 400 && mLastHttpResponseCode < 600 )
			{
				Log.e( TAG, "Aborting download" + " [HTTP response code " + mLastHttpResponseCode + "] for " + urlstr.substring(urlstr.lastIndexOf('/')+1) );
		        return null;
			}

			// Setup the read file
			mInputStream = new BufferedInputStream(mConnection.getInputStream(), READ_BUFFER_SIZE);

			ByteArrayBuffer storageBuffer = new ByteArrayBuffer( STORE_BUFFER_SIZE );
			byte[] data = new byte[READ_BUFFER_SIZE];
			int read_size = 0;

			// Cancellation is seen only between chunks, so a read that is blocked must return
			// first, or fail once cancelDownload closes the stream on API 20 and below.
			while( (read_size = mInputStream.read(data)) != -1)
			{
				// return null if the downloading is canceled
				if( mCancel )
					return  null;

				storageBuffer.append(data, 0, read_size);     
			}
			mInputStream.close();

			// The result is in bits per millisecond: 1,000,000 bytes in 500 ms gives 8,000,000 /
			// 500 = 16000.
			timeStart = (java.lang.System.currentTimeMillis() - timeStart);
			mBandwidth = timeStart > 0 ? (int)((storageBuffer.length()*8) / timeStart ) : 0;

			Log.d( TAG, "Downlad complete. File: " + urlstr.substring(urlstr.lastIndexOf('/')+1) + ". Size: " + storageBuffer.length() / 1024 + "K, Bandwidth: " + mBandwidth + "KB/s");

			// Store the cookies for future use
			if( singleFile )
				readCookies( mConnection, false, true );

			// Records the connection's URL after the read, which callers get from getProcessedURL.
			mProcessedURL = mConnection.getURL().toString();

			// Return the downloaded file
			return storageBuffer.toByteArray();
		}
        catch (java.net.UnknownHostException ue )
        {
        	// Retry with the connection's URL when its host is non-standard
        	if( Utils.isNonStandardHost(mConnection.getURL().getHost()) )
        		return loadFile( mConnection.getURL().toString(), rangeHeader, singleFile );
        }
        catch (IOException e)
        {
        	// After an IOException the response code is read again so callers still see it; if
        	// that read throws, the error is only printed.
        	try
        	{
        		mLastHttpResponseCode = mConnection.getResponseCode();
        	}
        	catch( Exception err )
        	{
        		err.printStackTrace();
        	}

        	// Failures caused by cancellation are not logged.
        	if( !mCancel )
        	{
	        	Log.e( TAG, "Error: " + e.getMessage() );
	        	Log.e( TAG, "Url: " + urlstr );
        	}
        }
        catch (java.lang.OutOfMemoryError e)
        {
        	Log.e( TAG, "Error: " + e.getMessage() );
        	// Recorded so callers can check isOutOfMemoryRaised; the method still returns null.
        	mOutOfMemoryRaised = true;
        	e.printStackTrace();
        }
		catch (Exception e)
        {
        	Log.e( TAG, "Error: " + e + " Url: " + urlstr );
        }
        finally
        {
    		// A canceled connection is disconnected here only on API 21 and above. On API 20 and
    		// below, cancelDownload has already done that.
    		if(mConnection != null && (!mCancel || Build.VERSION.SDK_INT > 20) )
    		{
    			mConnection.disconnect();
        	}
        }
		// Reached after a failure, a cancellation or a handled exception, unless the unknown-host
		// retry has already returned its own result.
		return null;
	}

	public Hashtable<String,String> getCookies()
	{
		// Returns null instead of an empty table, so callers can treat null as meaning no cookies.
		if( mCookies != null && !mCookies.isEmpty() )
			return mCookies;

		return null;
	}

	public void setCookies( Hashtable<String,String> cookies )
	{
		mCookies = cookies;
	}

	// Writes the cookies as "key=value; key=value" into the Cookie request header
	public void writeCookies( HttpURLConnection urlConn , Hashtable<String,String> cookies )
	{	
		// For {a=1, b=2} the header becomes "a=1; b=2", in Hashtable enumeration order, and it
		// replaces any Cookie header set earlier.
		String newValue = "";
		// Cookies.
		Enumeration<String> cookiesKey  = cookies.keys();
		while( cookiesKey.hasMoreElements() )
		{
			String key = cookiesKey.nextElement();
			newValue += key + "=" + cookies.get(key);
			if( cookiesKey.hasMoreElements() )
				newValue += "; ";
		}
		urlConn.setRequestProperty( "Cookie", newValue );
	}

	// Reads the first key/value pair of each Set-Cookie response header
	public void readCookies( HttpURLConnection urlConn , boolean printCookies, boolean resetLastCookies )
	{
		if( mCookies == null )
			mCookies = new Hashtable<String, String>();

		if( resetLastCookies )
			mCookies.clear();

		// HttpURLConnection reports the status line at index 0 with a null key, so the scan starts
		// at 1 and stops at the first index with no key.
		for( int index = 1; ; index++ )
		{
			// Cookies.
			String headerKeyCheck = urlConn.getHeaderFieldKey(index);

			if( headerKeyCheck == null ) break;
			if( headerKeyCheck.equalsIgnoreCase( "Set-Cookie" ) )
			{
				String cookie =  urlConn.getHeaderField(index);
				// For "id=42; Path=/" this stores key id with value 42; a header with no ';', or
				// one that starts with ';', is skipped.
				int pos = cookie.indexOf( ";" );
				if( cookie == null || pos <= 0 )
					continue;

				String firstCookie = cookie.substring(0, pos);
				int middle = firstCookie.indexOf( "=" );

				if( middle == -1 ) continue;
				// The first value seen for a key is kept and later duplicates are ignored.
				if( !mCookies.containsKey(firstCookie.substring(0, middle) ) ) 
				{
					mCookies.put( firstCookie.substring(0, middle), firstCookie.substring(middle+1) );
					if( printCookies )
					{
						System.out.println( "Reading Key: " + firstCookie.substring(0, middle) );
						System.out.println( "        Val: " + firstCookie.substring(middle+1) );
					}
				}
			}
		}
	}
	
	public boolean getDownloadCanceled()
	{
		return mCancel;
	}

	public void cancelDownload()
	{
		Log.d( TAG, "Cancel download requested" );
		// The flag stays set, so each later loadFile returns null at its first chunk until
		// resetCancelDownload is called.
		mCancel = true;
		// On APIs below 21, close the stream and the connection explicitly
	    if (Build.VERSION.SDK_INT <= 20  && mInputStream != null )
	    {
			try
			{
				mInputStream.close();
				mInputStream.notify();
			}
			catch( IOException e )
			{ }
			catch( Exception e ){ }
	    
			try
			{
				if( mConnection != null )
				{
					mConnection.disconnect();
					// With the field set to null, the finally block in loadFile does not
					// disconnect a second time.
					mConnection = null;
				}
			}
			catch( Exception e )
			{}
	    }
	}
	
	public void resetCancelDownload()
	{
		mCancel = false;
	}

	public int getLastHttpResponseCode() { return mLastHttpResponseCode; }
	
	public int getBandwidth() { return mBandwidth; }
	
	public long getExpiration() { return mExpiration; }

	public void setReferer( String value )
	{ 
		mReferer = value;
	}

	public String getProcessedURL() { return this.mProcessedURL; }

	public boolean isOutOfMemoryRaised() { return mOutOfMemoryRaised; }
}
