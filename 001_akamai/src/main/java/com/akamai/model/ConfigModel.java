/*
 * Process-wide holder of player settings copied from an AMPConfig, plus expansion of "#{...}"
 * placeholders and detection of HLS streams. getInstance lazily creates the one shared instance;
 * until loadConfig runs, the getters return the field defaults and isConfigLoaded is false.
 * evaluateVariable finds each placeholder, resolves it through evaluateExpression and splices the
 * result back into the string.
 */
package com.akamai.model;

import android.content.Context;

import com.akamai.media.AMPFeed;
import com.akamai.utils.AMPConfig;
import com.akamai.utils.Utils;

import java.util.Hashtable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ConfigModel {

	// "Singleton" design pattern
	private static final String HLS_MIME_TYPE = "application/x-mpegURL";
	private static ConfigModel _config = null;
	/**
	 * Created on the first call; every later call returns that same instance.
	 */
	public static ConfigModel getInstance() {
		if (_config == null)
			_config = new ConfigModel();
		return _config;
	}

	// "class Config" member variables
	private boolean _configLoaded = false;
	private String _feedUrl = null;
	private boolean _isJsonUrl = false;
	private String _streamUrl = null;
	private String _streamType = null;
	private String _clipTitle = null;
	private String _adsUrl = null;
	private boolean _adsEnablePreroll = true;
	private String _comscoreC2 = null;
	private String _comscorePublisherSecret = null;
	private String _googleAnalyticsTrackingId = null;
	private boolean _showControlBarSettingsButton = true;
	private boolean _autoHideControlBar = false;
	private int _controlBarShowTime = 5000;
	private String _mediaAnalyticsBeacon = null;
	private Hashtable<String, String> _mediaAnalyticsDimensions = new Hashtable<String, String>();

	// "class Config" methods
	public void loadConfig(AMPConfig config) {

		// A null config leaves all current values and the loaded flag as they were.
		if (config == null) return;

		_feedUrl = config.getFeedUrl();
		_isJsonUrl = config.getIsJsonFeedUrl();
		_streamUrl = config.getStreamUrl();
		_streamType = config.getStreamType();
		_clipTitle = config.getClipTitle();
		_adsUrl = config.getAdsUrl();
		_adsEnablePreroll = config.getAdsEnablePreroll();
		_comscoreC2 = config.getComscoreC2();
		_comscorePublisherSecret = config.getComscorePublisherSecret();
		_googleAnalyticsTrackingId = config.getGoogleAnalyticsTrackingId();
		_showControlBarSettingsButton = config.getShowControlBarSettingsButton();
		_autoHideControlBar = config.getAutoHideControlBar();
		_controlBarShowTime = config.getControlBarShowTime();
		_mediaAnalyticsBeacon = config.getMediaAnalyticsBeaconUrl();
		_mediaAnalyticsDimensions = config.getMediaAnalyticsDimensions();
		_configLoaded = true;

	}

	// Evaluate string allowing variables
	public String evaluateVariable(Context ctx, AMPFeed feed, String val)
	{
		String sRes = "";
		try {
			// Strings without "#{" are returned as given; any exception, including a null val,
			// makes the result an empty string.
			if (val.indexOf("#{") >= 0) {
				//replace the expressions in string with their values
				Pattern p = Pattern.compile("(\\#\\{)(\\D+?)(\\})");
				Matcher m = p.matcher(val);
				StringBuffer result = new StringBuffer();

				while (m.find()) {
					String param = evaluateExpression(ctx, feed, m.group(2));
					// quoteReplacement keeps any "$" or "\" in a resolved value literal instead of
					// being read as a group reference.
					m.appendReplacement(result, Matcher.quoteReplacement(param));
				}
				m.appendTail(result);

				sRes = result.toString();
			}
			else
				sRes = val;
		}
		catch (Exception ex) {
		}

		return sRes;
	}
	private String evaluateExpression(Context ctx, AMPFeed feed, String expr)
	{
		String sRes = null;

		// Without a feed, "media." expressions resolve to nothing and fall back to the expression
		// text, so "#{media.title}" becomes "media.title" with the braces dropped.
		if (expr.startsWith("media.") && feed != null) {
			// A prefix test, so any expression beginning with "media.title" yields the clip title.
			if (expr.startsWith("media.title"))
				sRes = feed.getClipTitle();
			else
				sRes = feed.getStringPropertyByPath(expr);
		}
		else if (expr.startsWith("player.mode")) {
			sRes = "Android SDK";
		}
		else if (expr.startsWith("player.version")) {
			sRes = "Akamai Android SDK 5.26.0 player";
		}
		else if (expr.startsWith("app.name"))
		{
			sRes = Utils.getApplicationName(ctx);
		}

		if (sRes == null)
			sRes = expr;

		return sRes;
	}

	// Check if the media being played is HLS
	public boolean isHLSStream()
	{
		boolean bRes = false;

		// A JSON feed decides by its declared MIME type; otherwise the stream URL must contain
		// ".m3u8" after its first character, e.g. "live/a.m3u8" is HLS but a URL starting with
		// ".m3u8" is not.
		if (_isJsonUrl && _streamType != null && _streamType.equals(HLS_MIME_TYPE))
			bRes = true;
		else if (_streamUrl != null && _streamUrl.indexOf(".m3u8") > 0)
			bRes = true;

		return bRes;
	}

	// getters and setters
	public String getFeedUrl() { return _feedUrl; }
	public boolean getIsJsonUrl() { return _isJsonUrl; }
	public String getStreamUrl() { return _streamUrl; }
	public String getStreamType() { return _streamType; }
	public String getClipTitle() { return _clipTitle; }
	public String getAdsUrl() { return _adsUrl; }
	public boolean getEnablePreroll() { return _adsEnablePreroll; }
	public String getComscoreC2() { return _comscoreC2; }
	public String getComscorePublisherSecret() { return _comscorePublisherSecret; }
	public String getGoogleAnalyticsTrackingId() { return _googleAnalyticsTrackingId; }
	public boolean getShowControlBarSettingsButton() { return _showControlBarSettingsButton; }
	public boolean getAutoHideControlBar() { return _autoHideControlBar; }
	public int getControlBarShowtime() { return _controlBarShowTime; }
	public String getMediaAnalyticsBeacon() { return _mediaAnalyticsBeacon; }
	public Hashtable<String, String> getMediaAnalyticsDimensions() { return _mediaAnalyticsDimensions; }
	public boolean isConfigLoaded() { return _configLoaded; }
	/**
	 * These setters override loaded values; a later loadConfig call overwrites them again.
	 */
	public void setGoogleAnalyticsTrackingId( String googleAnalyticsTrackingId ) { this._googleAnalyticsTrackingId = googleAnalyticsTrackingId; }
	public void setComscoreC2( String comscoreC2 ) {  this._comscoreC2 = comscoreC2; }
	public void setComscorePublisherSecret( String comscorePublisherSecret ) { this._comscorePublisherSecret = comscorePublisherSecret; }
	
}
