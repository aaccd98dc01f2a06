/*
 * Fetches a JSON configuration from a remote server. loadConfig builds a JSON request string, and
 * ConfigRequestTask Base64-encodes it into a "data" form field and posts it on a background
 * thread. The task then Base64-decodes the response body and parses it as JSON. On the UI thread,
 * handleResult reports an error code and the "config_set" object to the listener. The listener is
 * one field of the shared instance, so a second loadConfig before the first finishes redirects
 * both results to the newer callback.
 */
package com.obterex.account;

import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class FPAConfigHelper
{
	private static final String LOG_TAG = "FPAConfigHelper";
	private static final String CONFIG_URL = "https://config.examplesoft.example/getconfig";
	private static FPAConfigHelper instance = null;

	/**
	 * Codes passed as the first argument of onLoadConfigFinished.
	 */
	public static int FPCONFIG_ERR_NONE = 0;
	public static int FPCONFIG_ERR_INVALID_REQUEST_DATA = 1;
	public static int FPCONFIG_ERR_NETWORK_FAILED = 2;
	public static int FPCONFIG_ERR_INVALID_RESPONSE_DATA = 3;
	public static int FPCONFIG_ERR_UNKNOWN = 4;

	public interface OnLoadConfigFinishedListener {
		/**
		 * config is non-null only together with FPCONFIG_ERR_NONE.
		 */
		void onLoadConfigFinished(int errorCode, JSONObject config);
	}

	/**
	 * Creates the instance on first call and returns the same one afterwards.
	 */
	public static FPAConfigHelper sharedInstance() {
		if (instance == null)
			instance = new FPAConfigHelper();
		return instance;
	}

	/**
	 * Read by handleResult when a task finishes, not captured per request.
	 */
	OnLoadConfigFinishedListener listener = null;

	/**
	 * Loads configuration data from a server endpoint.
	 * @param gameid Game identifier sent to the server.
	 * @param environ Environment level sent to the server.
	 * @param version Version sent to the server.
	 * @param callback Callback for when network request is finished.
	 */
	public void loadConfig(final String gameid, final String environ, final String version, final OnLoadConfigFinishedListener callback) {
		// Uses "account" as the domain.
		loadConfig(gameid, "account", environ, version, callback);
	}

	/**
	 * Loads the configuration of another domain, such as "payment".
	 */
	public void loadConfig(final String gameid, final String domain, final String environ, final String version, final OnLoadConfigFinishedListener callback) {
		Log.d(LOG_TAG, "loadConfig called.");
		listener = callback;
		// Values are inserted into the JSON text as they are, so a quote or backslash in any of
		// them breaks the request JSON. A null is sent as the text "null" inside quotes.
		String paramStr = String.format("{\"game_id\": \"%s\", \"device\": \"android\", \"domain\": \"%s\", \"level\": \"%s\", \"version\": \"%s\"}",
				gameid, domain, environ, version);
		try {
			Log.d(LOG_TAG, "Post data to Examplesoft Config Server: " + paramStr);
			ConfigRequestTask task = new ConfigRequestTask(paramStr);
			// The URL comes from CONFIG_URL, not from the task arguments. This catch covers only
			// exceptions thrown while creating or starting the task; failures during the request
			// reach the listener through handleResult.
			task.execute(new String[0]);
		}
		catch (Exception e) {
			if (listener != null)
				listener.onLoadConfigFinished(FPCONFIG_ERR_NETWORK_FAILED, null);
		}
	}

	// AsyncTask for requesting the configuration
	class ConfigRequestTask extends AsyncTask
	{
        List<NameValuePair> params = new ArrayList<NameValuePair>();

		public ConfigRequestTask(String data) {
			// Base64.DEFAULT inserts line breaks, which the form encoding then escapes. getBytes
			// uses the platform default charset.
			params.add(new BasicNameValuePair("data", Base64.encodeToString(data.getBytes(), Base64.DEFAULT)));
		}

		@Override
		protected Object doInBackground(Object[] params)
		{
			// The cast works because execute was given a String array, which becomes this varargs
			// array. fetchConfig does not read it.
			return fetchConfig((String[])params);
		}

		@Override
		protected void onPostExecute(Object result)
		{
			handleResult((JSONObject)result);
		}

	    /**
	     * Returns null on any network, read or parse failure, which handleResult reports as
	     * invalid response data rather than a network error.
	     */
	    protected JSONObject fetchConfig(String... urls)
	    {
	    	Log.d(LOG_TAG, "Start requesting configurations from Examplesoft Config Server.");

	    	String strRes = null;
	    	InputStream in = null;
	    	DefaultHttpClient httpClient = new DefaultHttpClient();
	    	try {
	             HttpPost httpPost = new HttpPost(CONFIG_URL);
	             httpPost.setEntity(new UrlEncodedFormEntity(params));
	             HttpResponse httpResponse = httpClient.execute(httpPost);
	             HttpEntity httpEntity = httpResponse.getEntity();
	             in = httpEntity.getContent();
	        }
	        catch (Exception e)
	        {
	             e.printStackTrace();
	             return null;
	        }

	    	try {
	             // Line breaks from readLine are added back, and Base64.DEFAULT decoding ignores
	             // them. The decoded bytes become a String in the platform default charset.
	             BufferedReader reader = new BufferedReader(new InputStreamReader(in, "iso-8859-1"), 8);
	             StringBuilder sb = new StringBuilder();
	             String line = null;
	             while ((line = reader.readLine()) != null)
	             	sb.append(line + "\n");
	             in.close();
	             strRes = new String(Base64.decode(sb.toString(), Base64.DEFAULT));
	        }
	        catch (Exception e)
	        {
	             e.printStackTrace();
	             return null;
	        }
	        finally
	        {
	             // Releases the client's connections whether or not reading and decoding
	             // succeeded.
	             httpClient.getConnectionManager().shutdown();
	        }
	        JSONObject returnData;
	        try {
				 returnData = new JSONObject(strRes);
			} catch (JSONException e) {
				e.printStackTrace();
				returnData = null;
			}
			return returnData;
	    }

		/**
		 * Runs on the UI thread via onPostExecute. Only "status" equal to 1 counts as success. A
		 * null result, any other status, or a missing or wrongly typed "status" or "config_set"
		 * all report FPCONFIG_ERR_INVALID_RESPONSE_DATA.
		 */
		protected void handleResult(JSONObject result)
		{
			Log.d(LOG_TAG, "Data returned from Examplesoft Configuration Server: " + result);
			if (result != null) {
				try {
					if (result.getInt("status") == 1) {
						if (listener != null) {
							listener.onLoadConfigFinished(FPCONFIG_ERR_NONE, result.getJSONObject("config_set"));
						}
					}
					else {
						if (listener != null) {
							listener.onLoadConfigFinished(FPCONFIG_ERR_INVALID_RESPONSE_DATA, null);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					if (listener != null) {
						listener.onLoadConfigFinished(FPCONFIG_ERR_INVALID_RESPONSE_DATA, null);
					}
				}
			}
			else {
				if (listener != null) {
					listener.onLoadConfigFinished(FPCONFIG_ERR_INVALID_RESPONSE_DATA, null);
				}
			}
		}
	}

}
