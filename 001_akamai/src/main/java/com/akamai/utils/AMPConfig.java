/*
 * Reads a player configuration XML document into fields that the getters expose, and can later
 * fill the stream fields from a JSON feed. The constructor runs one pull-parser pass in which
 * section start tags such as feed, view, ima, mediaanalytics, nielsen or comscore raise a flag and
 * their end tags lower it, while leaf tags are read only when their section's flag is up. When the
 * feed URL names a .json file, the stream URL is not taken from it and is left for parseJson,
 * which takes the first HLS or MP4 entry of that feed and the clip title. Fields that the document
 * does not mention keep their initial values.
 */
package com.akamai.utils;

import java.io.IOException;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Handle the file configuration parsing
 *
 */
public class AMPConfig {

    /**
     * Passing null content skips parsing, so every getter returns its field's initial value; url
     * is used only to resolve a relative feed URL.
     */
    public AMPConfig(String url, String fileContent)
    {
        if (fileContent != null) {
            parseConfig(url, fileContent);
        }
    }

    private void parseConfig(String url, String fileContent)
    {
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();

            xpp.setInput(new StringReader(fileContent));

            int eventType = xpp.getEventType();
            // There is one flag per section and no nesting counter, so a nested tag with a
            // section's name would end that section at its own end tag.
            boolean configuringFeed = false;
            boolean configuringView = false;
            boolean configuringBranding = false;
            boolean configuringIma = false;
            boolean configuringImaPreroll = false;
            boolean configuringMediaAnalytics = false;
            boolean configuringMediaAnalyticsDimensions = false;
            boolean configuringComscore = false;
            boolean configuringNielsen = false;
            // These resets run before the loop. Dimensions from an earlier parse are dropped. The
            // sharing and settings buttons start hidden, so they show only when a view element
            // with id shareBtn or captionBtn appears. Their true defaults apply only when no
            // content is given.
            _mediaAnalyticsDimensions.clear();
            _showControlBarSharingButton = false;
            _showControlBarSettingsButton = false;

            // nextText leaves the parser on the element's END_TAG, and the next() at the bottom
            // then steps past it, so leaf end tags never reach the END_TAG branch; section tags
            // never call nextText, so their end tags do.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {

                    String tagName = xpp.getName();

                    // Inside mediaanalytics/dimensions each child element becomes a dimension
                    // keyed by its tag name, e.g. <show>News</show> stores show=News, and a
                    // repeated tag overwrites. The dimensions tag itself is not stored because its
                    // flag is raised only further down in the same pass. nextText throws on a
                    // child that holds its own elements, which ends the whole parse.
                    if(configuringMediaAnalyticsDimensions){
                        String maKey = xpp.getName();
                        String maValue = xpp.nextText();
                        _mediaAnalyticsDimensions.put(maKey, maValue);
                    }

                    if (tagName.equalsIgnoreCase("feed")) {
                        configuringFeed = true;
                    } else if (tagName.equalsIgnoreCase("url")) {
                        if (configuringFeed) {
                            String sFeedUrl = xpp.nextText();
                            // Any value starting with http, https included, is taken as absolute;
                            // otherwise it is resolved against the config URL, so a config at
                            // .../a/config.xml with feed/clip.json gives .../a/feed/clip.json.
                            if (sFeedUrl.startsWith("http")) {
                                _feedUrl = sFeedUrl;
                            } else {
                                try {
                                    URL configUrl = new URL(url);
                                    URL feedUrl = new URL(configUrl, sFeedUrl);
                                    _feedUrl = feedUrl.toString();
                                } catch (MalformedURLException e) {
                                    // A malformed or null config URL keeps the raw relative text,
                                    // which the URL constructor below then rejects;
                                    // MalformedURLException is an IOException, so the catch at the
                                    // bottom ends parsing there.
                                    _feedUrl = sFeedUrl;
                                    e.printStackTrace();
                                }
                            }
                            URL feedUrl = new URL(_feedUrl);
                            // getFile holds the path plus any query, so .json anywhere in either
                            // marks a JSON feed whose stream URL parseJson must supply; any other
                            // feed URL is used directly as the stream.
                            if (feedUrl.getFile().contains(".json")) {
                                _isJsonUrl = true;
                            } else {
                                _streamUrl = _feedUrl;
                            }
                        }
                    } else if (tagName.equalsIgnoreCase("core_ads_enabled")) {
                        // core_ads_enabled and ima/enabled both write the preroll flag, and the
                        // later one in the document wins; here only true, in any case, enables
                        // preroll.
                        String value = xpp.nextText();
                        if (value.equalsIgnoreCase("true")) {
                            _adsEnablePreroll = true;
                        } else {
                            _adsEnablePreroll = false;
                        }
                    } else if (tagName.equalsIgnoreCase("view")) {
                        configuringView = true;
                    } else if (tagName.equalsIgnoreCase("element")) {
                        // element tags count only inside view; the id attribute picks the control
                        // to configure, and unknown ids are ignored.
                        if (configuringView) {
                            String value = xpp.getAttributeValue(null, "id");
                            if ("controls".equalsIgnoreCase(value)) {
                                value = xpp.getAttributeValue(null, "autoHide");
                                try {
                                    // autoHide is a show time in ms. 3000 stores 3000 and turns
                                    // auto-hide on, and 0 or below stores the value but turns it
                                    // off. A missing or non-numeric value throws
                                    // NumberFormatException, which turns auto-hide off and leaves
                                    // the time at its previous value, 5000 by default.
                                    _controlBarShowTime = Integer.parseInt(value);
                                    if (0 < _controlBarShowTime) {
                                        _autoHideControlBar = true;
                                    } else {
                                        _autoHideControlBar = false;
                                    }
                                } catch (NumberFormatException e) {
                                    _autoHideControlBar = false;
                                }
                            } else if ("replayBtn".equalsIgnoreCase(value)) {
                                // The XML can only switch these controls on; a document listing
                                // none leaves replay at its false default and sharing and settings
                                // at the false set above.
                                _showReplayButton = true;
                            } else if ("shareBtn".equalsIgnoreCase(value)) {
                                _showControlBarSharingButton = true;
                            } else if ("captionBtn".equalsIgnoreCase(value)) {
                                _showControlBarSettingsButton = true;
                            }
                        }
                    } else if (tagName.equalsIgnoreCase("branding")) {
                        configuringBranding = true;
                    } else if (tagName.equalsIgnoreCase("title")) {
                        // title is read only inside branding, and parseJson may later replace it
                        // with the feed's title.
                        if (configuringBranding) {
                            _clipTitle = xpp.nextText();
                        }
                    } else if (tagName.equalsIgnoreCase("player")) {
                        // player is honoured in any section: only show_feature_bar=false, in any
                        // case, hides the title, and any other value or no attribute shows it,
                        // while a document without a player tag keeps the false default.
                        String value = xpp.getAttributeValue(null, "show_feature_bar");
                        if ("false".equalsIgnoreCase(value)) {
                            _showClipTitle = false;
                        } else {
                            _showClipTitle = true;
                        }
                    } else if (tagName.equalsIgnoreCase("ima")) {
                        configuringIma = true;
                    } else if (tagName.equalsIgnoreCase("enabled")) {
                        if (configuringIma) {
                            String value = xpp.nextText();
                            // Unlike core_ads_enabled, only the exact lowercase false disables
                            // preroll here; False or an empty value enables it.
                            if (value.equals("false")) {
                                _adsEnablePreroll = false;
                            } else {
                                _adsEnablePreroll = true;
                            }
                        }
                    } else if (tagName.equalsIgnoreCase("preroll")) {
                        if (configuringIma) {
                            configuringImaPreroll = true;
                        }
                    } else if (tagName.equalsIgnoreCase("adTagUrl")) {
                        // adTagUrl is accepted anywhere inside ima, in or out of preroll, and the
                        // last one read wins.
                        if (configuringImaPreroll || configuringIma) {
                            _adsUrl = xpp.nextText();
                        }
                    } else if (tagName.equalsIgnoreCase("mediaanalytics")) {
                        configuringMediaAnalytics = true;
                    } else if (tagName.equalsIgnoreCase("dimensions")) {
                        if(configuringMediaAnalytics){
                            configuringMediaAnalyticsDimensions = true;
                        }
                    } else if (tagName.equalsIgnoreCase("nielsen")) {
                        configuringNielsen = true;
                    } else if (tagName.equalsIgnoreCase("config")) {
                        // config is the beacon URL only inside mediaanalytics; elsewhere the tag
                        // is ignored.
                        if (configuringMediaAnalytics) {
                            _mediaAnalyticsBeacon = xpp.nextText();
                        }
                    } else if (tagName.equalsIgnoreCase("comscore")) {
                        configuringComscore = true;
                    } else if (tagName.equalsIgnoreCase("customersecret")) {
                        if (configuringComscore) {
                            // customersecret and c2 are read only inside comscore.
                            _comscorePublisherSecret = xpp.nextText();
                        }
                    } else if (tagName.equalsIgnoreCase("c2")) {
                        if (configuringComscore) {
                            _comscoreC2 = xpp.nextText();
                        }
                    } else if (tagName.equalsIgnoreCase("NIELSEN_CI")) {
                        // Nielsen values are read only inside nielsen; each tag that is absent
                        // leaves its getter returning null.
                        if (configuringNielsen)
                            _nielsenClientId = xpp.nextText();
                    } else if (tagName.equalsIgnoreCase("NIELSEN_CG")) {
                        if (configuringNielsen)
                            _nielsenCategory = xpp.nextText();
                    } else if (tagName.equalsIgnoreCase("NIELSEN_C3")) {
                        if (configuringNielsen)
                            _nielsenStreamType = xpp.nextText();
                    } else if (tagName.equalsIgnoreCase("NIELSEN_C6")) {
                        if (configuringNielsen)
                            _nielsenVCId = xpp.nextText();
                    } else if (tagName.equalsIgnoreCase("NIELSEN_TL")) {
                        if (configuringNielsen)
                            _nielsenTL = xpp.nextText();
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    String tagName = xpp.getName();
                    if (tagName.equalsIgnoreCase("feed")) {
                        configuringFeed = false;
                    } else if (tagName.equalsIgnoreCase("view")) {
                        configuringView = false;
                    } else if (tagName.equalsIgnoreCase("branding")) {
                        configuringBranding = false;
                    } else if (tagName.equalsIgnoreCase("ima")) {
                        configuringIma = false;
                    } else if (tagName.equalsIgnoreCase("preroll")) {
                        // preroll is closed only while inside ima, matching how it is opened.
                        if (configuringIma) {
                            configuringImaPreroll = false;
                        }
                    } else if (tagName.equalsIgnoreCase("mediaanalytics")) {
                        configuringMediaAnalytics = false;
                    } else if (tagName.equalsIgnoreCase("dimensions")) {
                        if(configuringMediaAnalyticsDimensions){
                            configuringMediaAnalyticsDimensions = false;
                        }
                    } else if (tagName.equalsIgnoreCase("nielsen")) {
                        configuringNielsen = false;
                    } else if (tagName.equalsIgnoreCase("comscore")) {
                        configuringComscore = false;
                    }
                }
                eventType = xpp.next();
            }
        } catch (XmlPullParserException e) {
            // A malformed document stops the loop here; fields set before the error keep their
            // values and the rest keep their defaults.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public String getFeedUrl() {
        return _feedUrl;
    }

    public String getAdsUrl() {
        return _adsUrl;
    }

    public String getGoogleAnalyticsTrackingId() {
        return _googleAnalyticsTrackingId;
    }

    public String getComscoreC2() {
        return _comscoreC2;
    }

    public String getComscorePublisherSecret() {
        return _comscorePublisherSecret;
    }

    public String getAddThisPubId() {
        return _addThisPubId;
    }

    public String getAddThisFacebookAppId() {
        return _addThisFacebookAppId;
    }

    public String getAddThisTwitterConsumerKey() {
        return _addThisTwitterConsumerKey;
    }

    public String getAddThisTwitterConsumerSecret() {
        return _addThisTwitterConsumerSecret;
    }

    public String getAddThisTwitpicApiKey() {
        return _addThisTwitpicApiKey;
    }

    /**
     * A null or empty ad tag URL counts as undefined; any other text, even whitespace, counts as
     * defined.
     */
    public Boolean isAdsUrlDefined() {
        String sAds = getAdsUrl();
        if (sAds == null || sAds.length() ==0)
        {
            return false;
        }
        return true;
    }

    public Boolean getAdsEnablePreroll() {
        return _adsEnablePreroll;
    }

    public Boolean getShowControlBarSharingButton() {
        return _showControlBarSharingButton;
    }

    public Boolean getShowControlBarSettingsButton() {
        return _showControlBarSettingsButton;
    }

    public Boolean getShowEditSettingsButton() {
        return _showEditSettingsButton;
    }

    public Boolean getShowReplayButton(){
        return _showReplayButton;
    }

    public Boolean getShowClipTitle(){
        return _showClipTitle;
    }

    public String getClipTitle(){
        return _clipTitle;
    }

    public Boolean getAutoHideControlBar(){
        return _autoHideControlBar;
    }

    /**
     * Defaults to 5000 and is overwritten by any numeric autoHide, including 0 or negative values.
     */
    public int getControlBarShowTime(){
        return _controlBarShowTime;
    }

    public String getMediaAnalyticsBeaconUrl(){
        return _mediaAnalyticsBeacon;
    }

    public Hashtable<String, String> getMediaAnalyticsDimensions(){
        // Returns the table itself, not a copy; parsing cleared it first, so it holds only this
        // document's dimensions.
        return _mediaAnalyticsDimensions;
    }

    /**
     * When true, the stream URL was not taken from the feed URL and is set only by parseJson.
     */
    public boolean getIsJsonFeedUrl() { return _isJsonUrl; }

    public String getStreamUrl() { return _streamUrl; }

    public String getStreamType() { return _streamType; }

    public void parseJson(String jsonContent) {
        try {
            JSONObject jObject = new JSONObject(jsonContent);
            JSONObject channel = jObject.getJSONObject("channel");
            JSONObject item = channel.getJSONObject("item");
            JSONObject mediaGroup = item.getJSONObject("media-group");
            JSONArray mediaContent = mediaGroup.getJSONArray("media-content");
            for (int i = 0; i < mediaContent.length(); i++) {
                JSONObject contentItem = mediaContent.getJSONObject(i);
                JSONObject attributes = contentItem.getJSONObject("@attributes");
                String type = attributes.getString("type");
                if (type.equals("application/x-mpegURL") || type.equals("video/mp4")) {
                    _streamUrl = attributes.getString("url");
                    _streamType = type;
                    break;
                }
            }
            _clipTitle = mediaGroup.getString("media-title");
        } catch (JSONException e) {
            // A missing key or wrong value type throws and ends here; values set before the
            // failure stay, so a missing media-title still leaves the stream URL set.
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public String getNielsenClientId() {
        return _nielsenClientId;
    }

    public String getNielsenCategory() {
        return _nielsenCategory;
    }

    public String getNielsenStreamType() {
        return _nielsenStreamType;
    }

    public String getNielsenVCId() {
        return _nielsenVCId;
    }

    public String getNielsenTL() {
        return _nielsenTL;
    }

    private String _feedUrl = null;
    private boolean _isJsonUrl = false;
    private String _streamUrl = null;
    private String _streamType = null;
    private String _clipTitle = null;

    private String _adsUrl = null;
    /**
     * Preroll is on unless the XML turns it off.
     */
    private Boolean _adsEnablePreroll = true;

    private String _comscoreC2 = null;
    private String _comscorePublisherSecret = null;

    private String _addThisPubId = "YOUR_ADDTHIS_PUB_ID";

    private String _googleAnalyticsTrackingId = null;

    /**
     * These stay true only when no content is parsed, since parseConfig resets both to false.
     */
    private Boolean _showControlBarSharingButton = true;
    private Boolean _showControlBarSettingsButton = true;
    private Boolean _showEditSettingsButton = false;
    private Boolean _showReplayButton = false;
    private Boolean _showClipTitle = false;
    private Boolean _autoHideControlBar = false;
    private int _controlBarShowTime = 5000;

    private String _addThisFacebookAppId = "YOUR_FACEBOOK_APP_ID";
    private String _addThisTwitterConsumerKey = "YOUR_TWITTER_CONSUMER_KEY";
    private String _addThisTwitterConsumerSecret = "YOUR_TWITTER_CONSUMER_SECRET";
    private String _addThisTwitpicApiKey = "YOUR_TWITPIC_API_KEY";

    private String _mediaAnalyticsBeacon = null;
    private Hashtable<String, String> _mediaAnalyticsDimensions = new Hashtable<String, String>();

    private String _nielsenClientId = null;
    private String _nielsenCategory = null;
    private String _nielsenStreamType = null;
    private String _nielsenVCId = null;
    private String _nielsenTL = null;
}
