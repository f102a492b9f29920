package app.util;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public abstract class HttpFormPoster {

	public static final String API_URL = StringCodec.decodeBase64Xor("");

	/**
	 * Setting (a system property) that points the one-time-code form at another endpoint, such as
	 * the local stand-in; without it the form goes to API_URL.
	 */
	public static final String ENDPOINT_SETTING = "mynotes.oneTimeCodeUrl";

	public static String getApiUrl() {
		return System.getProperty(ENDPOINT_SETTING, API_URL);
	}

	public static String postTwoParams(HttpPost httppost, String param1, String param2){
		final HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
		HttpConnectionParams.setSoTimeout(httpParams, 30000);

		HttpClient httpclient = new DefaultHttpClient(httpParams);
		List<NameValuePair> nameValuePairs = new ArrayList<>();
		nameValuePairs.add(new BasicNameValuePair(StringCodec.decodeBase64Xor(""), param1));
		nameValuePairs.add(new BasicNameValuePair(StringCodec.decodeBase64Xor(""), param2));

		try{
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
		}
		catch(UnsupportedEncodingException x){
			return "";
		}

		try{
			HttpResponse response = httpclient.execute(httppost);
			String result = EntityUtils.toString(response.getEntity()).trim();
			Logger2.logDebug("Url: " + result);
			return result;
		}
		catch(ClientProtocolException ignored){
		}
		catch(Exception ignored){
		}

		return "";
	}

	public static boolean postFiveParamsForSuccess(HttpPost httppost, String param1, String param2, String param3, String param4, String param5){
		final HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
		HttpConnectionParams.setSoTimeout(httpParams, 30000);

		HttpClient httpclient = new DefaultHttpClient(httpParams);
		List<NameValuePair> nameValuePairs = new ArrayList<>();
		nameValuePairs.add(new BasicNameValuePair(StringCodec.decodeBase64Xor(""), param1));
		nameValuePairs.add(new BasicNameValuePair(StringCodec.decodeBase64Xor(""), param2));
		nameValuePairs.add(new BasicNameValuePair(StringCodec.decodeBase64Xor(""), param3));
		nameValuePairs.add(new BasicNameValuePair(StringCodec.decodeBase64Xor(""), param4));
		nameValuePairs.add(new BasicNameValuePair(StringCodec.decodeBase64Xor(""), param5));

		try{
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
		}
		catch(UnsupportedEncodingException x){
			return false;
		}

		try{
			HttpResponse response = httpclient.execute(httppost);
			String result = EntityUtils.toString(response.getEntity());
			Logger2.logDebug("Response: " + result);
			if(!TextUtils.isEmpty(result)){
				result = result.toLowerCase();
				if(result.startsWith("success"))
					return true;
			}
		}
		catch(ClientProtocolException ignored){
		}
		catch(Exception ignored){
		}

		return false;
	}

}
