package com.ellenor.security.util;

import com.google.gson.Gson;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

import java.io.IOException;

/**
 * Plain HTTP GET calls to the backend.
 */
public class RestUtil {

	/**
	 * Maps the JSON body to responseClass. Null when the server answers with no success.
	 */
	public static <T> T makeGetRequest(String url, Class<T> responseClass) throws IOException {
		HttpResponse response = makeGetRequest(url);
		if (response == null) {
			return null;
		}
		return new Gson().fromJson(getResponseBody(response), responseClass);
	}

	/**
	 * Returns the response, or null when its status is not 2xx.
	 */
	public static HttpResponse makeGetRequest(String url) throws IOException {
		HttpResponse response = new DefaultHttpClient().execute(new HttpGet(url));
		int status = response.getStatusLine().getStatusCode();
		return status >= 200 && status < 300 ? response : null;
	}

	public static String getResponseBody(HttpResponse response) throws IOException {
		return EntityUtils.toString(response.getEntity());
	}
}
