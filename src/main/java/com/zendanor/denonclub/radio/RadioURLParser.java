/*
 * Fetches a URL over HTTP and parses the body as a JSON object, falling back to fixed error
 * objects. getJSONfromURL rewrites spaces, bars and tildes in the URL and runs a GET with
 * 10-second connect and read timeouts. It reads the response through copyStream and
 * convertStreamToString before parsing. The error objects keep the head/body layout of a normal
 * response with status 400, and createErrorObject builds a station-list-shaped one whose single
 * child is an error station.
 */
package com.zendanor.denonclub.radio;

import android.net.Uri;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public class RadioURLParser {
	private static final String TAG = "RadioURLParser";
	private static String url = "null";
	
	
	//Builds a formatted error JSONObject shaped like a station list response
	private static JSONObject createErrorObject(){
		// Status is 200 and the body holds one child with the same keys as a station entry, with
		// type "error".
		String JString = "{\"head\":{\"status\":\"200\",\"title\":\"ERROR\"},\"body\":[{\"children\":[{\"subtext\":\"Press to Reload...\",\"element\":\"outline\",\"text\":\"Connection Error\",\"image\":\"errorimage\",\"type\":\"error\",\"item\":\"station\",\"guide_id\":\"s29554\",\"bitrate\":\"64\",\"now_playing_id\":\"s29554\",\"URL\":\"errorurl\"}]}]}";
		JSONObject ERROROBJ = null;
		
		try {
			ERROROBJ = new JSONObject(JString);
		} catch (JSONException ex1) {
			ex1.printStackTrace();
		}
		// The message is logged on every call, even when parsing succeeds.
		Log.e(TAG, "JSON Error!");
		return ERROROBJ;
	}
	
	private static String convertStreamToString(InputStream is) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		copyStream(is, baos);
	    // ByteArrayOutputStream.toString decodes the bytes with the platform default charset.
	    String contents = baos.toString();
	    
	    try {
	    	baos.close();
	    } catch (IOException e) {
			e.printStackTrace();
		}
	    
	    return contents;
	}
	
	
	private static void copyStream(InputStream input, OutputStream output){
		try {
			byte[] buffer = new byte[1024];
			int bytesRead;
			// Reads up to 1024 bytes at a time until read returns -1 at end of stream; an
			// exception ends the copy silently and keeps whatever was written so far.
			while ((bytesRead = input.read(buffer, 0, 1024)) != -1)
			{
			    output.write(buffer, 0, bytesRead);
			}
		}
		catch(Exception ex){
			
		}

	}
	
	public static JSONObject getJSONfromURL(String url)
	{ 
		JSONObject json;
		// A null URL gets the same status-400 error object as a failed request, with no network
		// call made.
		if(url == null){
			Log.e(TAG, "JSON - URL is null! ");
			String JString = "{\"head\":{\"status\":\"400\",\"title\":\"ERROR\"},\"body\":[{\"element\":\"outline\",\"text\":\"ERROR\"}]}";
			json = null;
			
			try {
				json = new JSONObject(JString);
			} catch (JSONException ex1) {
				ex1.printStackTrace();
			}
			Log.e(TAG, "URL Error!");
		}
		else{
			JSONObject ourJSONObject = null;
			
			Uri.encode(url);
			
			//replace characters that are problematic in the request URL
			url = url.replaceAll(" | ", "+");
			// Escaped, so this matches a literal bar and percent-encodes it.
			url = url.replaceAll("\\|", "%7C");
			url = url.replaceAll("~","");
			url = url.replaceAll(" ", "+");
			
	        HttpGet httpget = new HttpGet(url);
	        httpget.setHeader("charset", "UTF-8");
	        
	        HttpParams httpParameters = new BasicHttpParams();
	        // Set the timeout in milliseconds until a connection is established.
	        int timeoutConnection = 10000;
	        // 10000 ms is a 10-second limit for opening the connection, and the same limit is used
	        // for waiting on data.
	        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
	        // Set the default socket timeout (SO_TIMEOUT) 
	        // in milliseconds which is the timeout for waiting for data.
	        int timeoutSocket = 10000;
	        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
	        
	        DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters); 
	        
	        try{
	            HttpResponse response = httpclient.execute(httpget);
	            
	            HttpEntity entity = response.getEntity();
	            // With no entity, ourJSONObject stays null and the method returns null.
	            if (entity != null) {
	            	InputStream instream = entity.getContent();
	            	String result = convertStreamToString(instream);
	            	instream.close();
	            	ourJSONObject = new JSONObject(result);
	            }
	            json = ourJSONObject;
	            
	    	} catch(Exception e){
	        	// Any failure here, including a timeout or a body that is not valid JSON, is
	        	// turned into the status-400 error object.
	        	Log.e(TAG, "JSON_error1 - Error in http connection "+e.toString());
	        	
	        	String JString = "{\"head\":{\"status\":\"400\",\"title\":\"ERROR\"},\"body\":[{\"element\":\"outline\",\"text\":\"ERROR\"}]}";
				json = null;
				
				try {
					json = new JSONObject(JString);
				} catch (JSONException ex1) {
					ex1.printStackTrace();
				}
				Log.e(TAG, "JSON Error!");
	        }
		}
		return json;
    }
	
}
