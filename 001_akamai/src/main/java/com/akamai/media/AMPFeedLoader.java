/*
 * Runs the feed download on a background thread, parses the response into an AMPFeed, and hands
 * the result to the listener on the UI thread. When the download returns null, the listener
 * receives null.
 */
package com.akamai.media;

import android.os.AsyncTask;

import com.akamai.media.hls.HttpDownloader;
import com.akamai.utils.LogManager;

public class AMPFeedLoader extends AsyncTask<String, Void, AMPFeed>{

	public interface AMPFeedLoaderListener{
		public void feedLoaded(AMPFeed feed);		
	}
	
	private static final String TAG = "Android SDK - AMP Feed Loader";	
	private AMPFeedLoaderListener mListener;		
	
	public AMPFeedLoader(AMPFeedLoaderListener listener){
		mListener = listener;
	}	
	
	@Override
	protected AMPFeed doInBackground(String... params) {
		// Only the first execute argument is read, and at least one must be given.
		String feedUrl = params[0];
		
		LogManager.log(TAG, "Loading feed url");
		AMPFeed result = null;
		HttpDownloader httpDownloader = new HttpDownloader();		
		byte[] httpResponse = httpDownloader.loadFile(feedUrl, null, false);		
		if (httpResponse != null) {
			// The bytes are decoded with the platform default charset.
			String httpResponseString = new String(httpResponse);

			LogManager.log(TAG, "Parsing json feed");
			result = new AMPFeed();	
			result.loadFeedFromString(httpResponseString);			
		}
		
		return result;
	}
	
	@Override
	protected void onPostExecute(AMPFeed result) {
		LogManager.log(TAG, "Raising feed url was downloaded");
		
		if(result!=null){
			LogManager.log(TAG, "Url to open: "+result.getStreamUrl()+", Title: "+result.getClipTitle());	
		}		
		
		// A null listener is allowed; the result is then only logged.
		if(mListener!=null)
			mListener.feedLoaded(result);
		super.onPostExecute(result);
	}
}
