package com.akamai.config.js;

import android.content.Context;

import com.akamai.media.elements.MediaResource;
import com.akamai.parser.feed.FeedParser;
import com.akamai.utils.Utils;

import java.util.Hashtable;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JsEvaluator {
	
	private String app;
	private String media;
	private String params;
	
	// expression regex in JavaScript syntax
	@SuppressWarnings("unused")
	private String evalRegex = "/#\\{([^#]*)\\}/g";
	/**
	 * The class holds only the double-quote character, so only quotes are escaped.
	 */
	private Pattern SPECIAL_REGEX_CHARS = Pattern.compile("[\"\"]"); 
	
	//this method is to start evaluating JavaScript and prepare it. The js engine is not yet used.
	public void startEval() {
		
	}
	
	//this method is to finish the evaluation when just done for the player
	public void finishEval() {
		
	}
	
	//this method is to escape certain chars from Strings
	public String escapeSpecialRegexChars (String str) {
		// Prefixes each match with a backslash: a"b becomes a\"b.
		return SPECIAL_REGEX_CHARS.matcher(str).replaceAll("\\\\$0");
	}
	
	//createAppJS creates the JS for the app 
	public void createAppJS(Context context) {
		
		app = "var app= {";
		
		app += setValue("name",Utils.getApplicationName(context));
		
		app += " f:0};";
	}
	
	//create the acutal params JS 
	@SuppressWarnings("unchecked")
	public void createParamsJS(Hashtable<String,Object> paramsArray) {
		
		params = "var params= {";
		
		params += setValue("version","Akamai Android SDK 6.118.2 player");
		params += setValue("mode","Android SDK");
		
		// Hashtable iteration order is unspecified, so parameter order in the output can vary;
		// Hashtable holds no null keys or values.
		for (Object entry:paramsArray.entrySet()) {
			@SuppressWarnings("rawtypes")
			Map.Entry pair = (Map.Entry)entry;
			params += setValue(pair.getKey().toString(),String.valueOf(pair.getValue()));
		}
		
		params +=" f:0};"; 
		
	}
	
	//create the JS for the vide media 
	public void createMediaJS(MediaResource mr) {
		
		//create the media JS 
		media = "var media= {";
		
		addMediaVal("description", mr.getDescription());
		addMediaVal("guid", mr.getGuid());
		addMediaVal("poster", mr.getPoster());
		addMediaVal("title", mr.getTitle());
		addMediaVal("temporalType", mr.getTemporalType());
		addMediaVal("category", mr.getCategory());
		
		media += " f:0};";
		
	}
	
	//add the media values
	private void addMediaVal(String param,String mediaValue) {
		// Null media fields are left out of the object entirely.
		if(mediaValue != null) {
			media += setValue(param,mediaValue);
		}
	}
		
	//builds a JS key/value pair with the value quoted and escaped
	private String setValue(String tag,String value) {
		// Every pair ends with ", ", which is why each object is closed with a final " f:0}"
		// entry.
		return tag+": \""+escapeSpecialRegexChars(value)+"\", ";
	}
	
	/**
	 * Evaluated a String object
	 * @param jsExpression the expression to evaluate
	 * @return the expression unchanged
	 */
	public String evaluate(String jsExpression) {
		
		return jsExpression;
	
	}
	
	// evalObject is a method we will need when we EVAL seperate JS Objects instead of the whole syntax on afreshtart
	public void evalObject(String jsExpression) {
	}
	
	/**
	 * Checks if a String objects contains a JS expression
	 * @param expression the string to check
	 * @return true or false
	 */
	public static boolean containsJSExpression(String expression) {
		if(expression.indexOf("#{") >= 0) {
			return true;
		}
		
		return false;
	}
	
	
	public static String evaluateVariable(Context context, MediaResource mediaResource, String value) {
		String sRes = "";
		if(value.indexOf("#{") >= 0) {
			// similar to #{random.number.six}
			Pattern pattern = Pattern.compile("(\\#\\{)(\\D+?)(\\})");
			Matcher matcher = pattern.matcher(value);

			StringBuffer url = new StringBuffer();
			while (matcher.find()) {
				String key = matcher.group(2);
				String replace = JsEvaluator.evaluateExpression(context, mediaResource, key);
				// quoteReplacement keeps $ and \ in the resolved text literal instead of treating
				// them as group references.
				matcher.appendReplacement(url, Matcher.quoteReplacement(replace));
			}
			matcher.appendTail(url);
			sRes = url.toString();
		}else {
			sRes = value;
		}
		return sRes;
	}
	
	private static String evaluateExpression(Context context, MediaResource mediaResource, String expr) {
		String sRes = null;
		// A media expression with no media resource falls through to the fallback below.
		if(expr.startsWith("media.")&& mediaResource != null) {
			if(expr.startsWith("media.title")) {
				sRes = mediaResource.getTitle();
			}else {
				sRes = FeedParser.getStringPropertyByPath(expr, mediaResource);
			}
			
		}else if(expr.startsWith("player.mode")) {
			sRes = "Android SDK";
		}else if(expr.startsWith("player.version")) {
			sRes = "Akamai Android SDK 6.118.2 player";
		}else if(expr.startsWith("app.name")) {
			sRes = Utils.getApplicationName(context);
		}
		
		// Unresolved expressions become the bare key, e.g. #{foo.bar} turns into foo.bar.
		if(sRes == null) {
			sRes = expr;
		}
		return sRes;
	}
	
	
}
