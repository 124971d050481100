package biz.teldelor.utils;

import android.content.Context;

import biz.teldelor.listeners.PricePointListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pricepoints class to be used for payment initialisation
 * 
 */

public class Pricepoints implements Runnable {

	String url = ""; // url for the pricepoints api call

	PricePointListener callback; // this is the listener that will have its
									// callback triggered when the pricepoint
									// request is completed

	/**
	 * initialisation of the pricepoints object
	 * 
	 * @param app_id
	 *            - the app_id for the callee app
	 * @param context
	 *            - the calling context
	 * @param _callback
	 *            - pass the listener that will be called in case of return from
	 *            web call
	 */
	public Pricepoints(final String app_id,final Context context, final PricePointListener _callback) {

		this.callback = _callback;

		String operator  = Telephony.getSimOperator(context);

		// build the url for access
		this.url = System.getProperty("teldelor.host", "https://my.payhost.example") + "/PricePointProcessor/pricepoints?vendor_id="
				+ app_id;
		
		if (operator != null && !operator.equals("000") && !operator.equals(""))
			url += "&operator=" + operator;
	}

	/**
	 * This method will trigger the web request being done in another thread.
	 */
	public void getPricePoints() { // public method to call to populate results
		Thread tr = new Thread(this);
		tr.start();
	}

	/**
	 * This method will execute the web request within a new thread
	 */
	@Override
	public void run() {

		JSONObject ret = new JSONObject();

		// create our http client for our web request
		HttpClient client = new DefaultHttpClient();
		System.out.println("Connecting " + url);

		HttpGet request = new HttpGet(url);
		HttpResponse response;

		try {
			// execute the request
			response = client.execute(request);

			int code = response.getStatusLine().getStatusCode();

			// get the response
			if (code == HttpStatus.SC_OK) {
				final HttpEntity entity = response.getEntity();
				final InputStream inputStream = entity.getContent();
				final ByteArrayOutputStream content = new ByteArrayOutputStream();

				// a buffer of this request's own for the reading in of the
				// data returned by the web call
				final byte[] buffer = new byte[512];
				int readBytes = 0;

				while ((readBytes = inputStream.read(buffer)) != -1) {
					content.write(buffer, 0, readBytes);
				}

				// convert the string returned to JSON format
				ret = new JSONObject(new String(content.toByteArray()));
			} else {
				// there was an issue with the HTTP call made
				ret.put("status", "error");
				ret.put("message", "http error " + code);
			}

		} catch (IOException e) {
			e.printStackTrace();

			try {
				// network error experienced
				ret.put("status", "error");
				ret.put("message", "network error");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		} catch (JSONException e) {

			try {
				// data error experienced
				ret.put("status", "error");
				ret.put("message", "data error");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}

		// release the connection and its response stream
		client.getConnectionManager().shutdown();

		// trigger the listener call back method with the reseults
		callback.onTeldeLorPricePointsResult(ret);

	}
}
