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

	public static final String API_URL = StringCodec.xor("");

	public static String postTwoParams(HttpPost httppost, String param1, String param2){
		final HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
		HttpConnectionParams.setSoTimeout(httpParams, 30000);

		HttpClient httpclient = new DefaultHttpClient(httpParams);
		List<NameValuePair> nameValuePairs = new ArrayList<>();
		nameValuePairs.add(new BasicNameValuePair(StringCodec.xor(""), param1));
		nameValuePairs.add(new BasicNameValuePair(StringCodec.xor(""), param2));

		try{
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
		}
		catch(UnsupportedEncodingException x){
			return "";
		}

		try{
			HttpResponse response = httpclient.execute(httppost);
			String result = EntityUtils.toString(response.getEntity()).trim();
			AppLogger.logDebug("Url: " + result);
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
		nameValuePairs.add(new BasicNameValuePair(StringCodec.xor(""), param1));
		nameValuePairs.add(new BasicNameValuePair(StringCodec.xor(""), param2));
		nameValuePairs.add(new BasicNameValuePair(StringCodec.xor(""), param3));
		nameValuePairs.add(new BasicNameValuePair(StringCodec.xor(""), param4));
		nameValuePairs.add(new BasicNameValuePair(StringCodec.xor(""), param5));

		try{
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, HTTP.UTF_8));
		}
		catch(UnsupportedEncodingException x){
			return false;
		}

		try{
			HttpResponse response = httpclient.execute(httppost);
			String result = EntityUtils.toString(response.getEntity());
			AppLogger.logDebug("Response: " + result);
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
