/*
 * Turns a JSON media feed into a stream URL, clip title, GUID, description and category.
 * loadFeedFromString passes the text to parseJson, which also keeps the feed's "item" object so
 * that getStringPropertyByPath can read other fields from it later. Parse errors are caught and
 * printed, and any field not reached keeps its earlier value, which is null on a fresh object.
 */
package com.akamai.media;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AMPFeed {
	private String _streamUrl=null;
	private String _clipTitle = null;
	private String _guid = null;
	private String _description = null;
	private String _category = null;
	private JSONObject _refObj = null; 
	
	public String getStreamUrl(){
		return _streamUrl;
	}
	
	public String getClipTitle(){
		return _clipTitle;
	}
	
	public String getMediaGUID(){
		return _guid;
	}
	
	public String getDescription(){
		return _description;
	}
	public String getCategory(){
		return _category;
	}
	
	public void setStreamUrl(String sUrl){
		_streamUrl = sUrl;
	}
	
	public void loadFeedFromString(String data) {
		parseJson(data);		
	}	
	/**
	 * Walks the dot-separated path from the stored item object, skipping a first segment "media"
	 * and a second segment "metadata". For example, "media.metadata.a.b" reads item.a.b. A missing
	 * or empty value, or a missing intermediate object, gives "-". Before any successful parse it
	 * returns null.
	 */
	public String getStringPropertyByPath(String abcPath){
		String res = null;
		if(_refObj==null)
			return res;
		
		
		// The dot is escaped because split takes a regular expression.
		String[] parts = abcPath.split("\\."); 
		JSONObject lastObj = _refObj;
		for(int i=0;i<parts.length;i++){
			String propName = parts[i];
			
			if(i==0&&propName.equals("media"))
				continue;
			if(i==1&&propName.equals("metadata"))
				continue;
					
			if(i==parts.length-1){
				if(lastObj!=null){
					res = lastObj.optString(propName);
					//assume missing value means the object is "-" 
					if(res==null||res.length()==0)
						res="-";					
				}
				else
					res="-";
			}
			else{
				if(lastObj!=null)
					lastObj = lastObj.optJSONObject(propName);
				else{
					res="-";
					return res;
				}
			}
		}
		return res;
	}
	
	/**
	 * channel, item, media-group and media-content are all required; if any is missing,
	 * getJSONObject throws and nothing after that point is set.
	 */
	private void parseJson(final String content){
		try{
			JSONObject jObject = new JSONObject(content);

			JSONObject channel = jObject.getJSONObject("channel");
			JSONObject item = channel.getJSONObject("item");
			JSONObject mediaGroup = item.getJSONObject("media-group");
			JSONArray media = mediaGroup.getJSONArray("media-content");
			_guid =  item.optString("guid");
			_description = item.optString("description");
			_category = item.optString("category");
			_refObj = item;
			
			String mp4Url = null;
			// The first HLS entry wins and ends the loop; the first MP4 entry is only remembered
			// as a fallback.
			for(int i=0;i<media.length(); i++){
				JSONObject jsonObj = media.getJSONObject(i);
				JSONObject attrs = jsonObj.getJSONObject("@attributes");
				String type =attrs.getString("type");
				if(type.equals("application/x-mpegURL")){
					_streamUrl = attrs.getString("url");
					break;
				}
				else if(type.equals("video/mp4")){
					if(mp4Url==null)
						mp4Url = attrs.getString("url");
				}
			}
			
			// The MP4 fallback is used only when _streamUrl is still null or empty after the loop.
			if((_streamUrl==null || _streamUrl.length()==0) && mp4Url!=null && mp4Url.length()>0)
				_streamUrl = mp4Url;			
			_clipTitle =  mediaGroup.optString("media-title");
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}

}
