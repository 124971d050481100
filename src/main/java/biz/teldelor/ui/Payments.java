package biz.teldelor.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import biz.teldelor.objects.Request;
import biz.teldelor.utils.Telephony;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

/**
 * 
 * This Activity will load the payment page and take care of all the payment
 * stages. Will handle sending sms's if needed and when needed.
 * 
 * 
 */

public class Payments extends Activity {

	WebView myWebView = null; // The webview to load the payment page in

	private Bundle bundle; // the bundle attached to the activity

	private boolean loadingFinished = true; // used in order to keep track of
											// whether the page is load to the
											// webview

	private boolean redirect = false; // this is needed to keep track of whether
										// the page will be redirected to another
										// location

	private ProgressDialog progressDialog = null; // progress dialog for display
													// during various payment
													// stages

	private Request request = null; // these are the request details that are to
									// be used for the payment instance

	private boolean registered = false; // register / unregister for the SMS
										// transmission receivers

	private Timer myTimer = null; // the time out timer

	// the failure and success urls passed to the payment page below
	private static final String FAILURE_URL = "http://www.myfailureurl.com";

	private static final String SUCCESS_URL = "http://www.mysuccessurl.com";

	/**
	 * The pay host that serves the payment page; the system property
	 * teldelor.host points it elsewhere
	 */
	private static String payHost() {
		return System.getProperty("teldelor.host", "https://my.payhost.example");
	}

	/**
	 * Checks whether a url points at the given return url or host (same
	 * scheme, host and path prefix)
	 */
	private static boolean isReturnUrl(String url, String returnUrl) {
		Uri target = Uri.parse(url);
		Uri expected = Uri.parse(returnUrl);
		String path = expected.getPath();
		return expected.getScheme().equalsIgnoreCase(target.getScheme())
				&& expected.getHost().equalsIgnoreCase(target.getHost())
				&& (path == null || path.length() == 0 || (target.getPath() != null && target
						.getPath().startsWith(path)));
	}

	/**
	 * 
	 * This method is called when the Activity is created. Will take care of all
	 * the display functions that will be done.
	 * 
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ScrollView sv = new ScrollView(this); // scroll view

		FrameLayout.LayoutParams svlayoutParams = new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT);
		sv.setLayoutParams(svlayoutParams);
		myWebView = new WebView(this);

		sv.addView(myWebView); // add the webview to the scrollview

		// Display the webview that was added to the scrollview..
		setContentView(sv);

		// get the bundle coming from the activity call
		bundle = getIntent().getExtras();

		// Request object so that we can handle the purchase logic
		request = (Request) bundle.get("request");
		// Set the ability to load javascript on the webpage
		myWebView.getSettings().setJavaScriptEnabled(true);

		// define the web client to take care of various pages and url loading
		myWebView.setWebViewClient(new WebViewClient() {

			/**
			 * This is called every time the webpage loads ansd needs determine
			 * whether the control needs to stay in the WebView of leave to
			 * another activity
			 */
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				System.out.println("Redirecting to :" + url);
				boolean ret = false;
				if (isReturnUrl(url, FAILURE_URL)) // Failure scenario check to se if
											// the failure url was loaded
				{
					System.out.println("Transaction cancelled");

					ret = true;

					// return the failure result status
					returnResult(Activity.RESULT_CANCELED);

					return ret;
				}
				if (isReturnUrl(url, SUCCESS_URL)) // Success scenario check to se if
												// the success url was
												// loaded
				{
					System.out.println("Transaction succeeded");

					ret = true;

					// return the success result status
					returnResult(Activity.RESULT_OK);

					return ret;
				}

				// only a page of the pay host may ask for an SMS or USSD payment
				String page = view.getUrl();
				boolean fromHost = page != null
						&& isReturnUrl(page, payHost());

				// if we are getting this for SMS stage we will handle it here
				if (fromHost && url.contains("Wrapper")) {
					return HandleSMS(url);
				}

				// check for the USSD strind contain in the url
				if (fromHost && url.contains("Ussd")) {
					return HandleUssd(url);
				}

				// Keep this in here to allow for debugging of url loads
				System.out.println("Redirecting to :" + url);

				return ret;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				System.out.println("PageStarted  to :" + url);
				loadingFinished = false;

				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.setMessage(" Loading...");
				progressDialog.setCancelable(true);

				// display a progress dialog
				progressDialog.show();

			}

			@Override
			public void onPageFinished(WebView view, String url) {
				System.out.println("PageFinished  to :" + url);

				// this is to handle the redirect of the page
				if (!redirect) {
					loadingFinished = true;
				}

				if (loadingFinished && !redirect) {

					// if we have finished loading the page in the webview we
					// will dismiss the dialog.
					if (!isFinishing())
						if (progressDialog != null && progressDialog.isShowing())
							progressDialog.dismiss();
				} else {
					// page has not finished loading yet or is redirecting so
					// take care of the flags here
					redirect = false;
				}
			}
		});

		// instantiate the progress dialog
		progressDialog = new ProgressDialog(this);

		try {

			// create the url to load into the webview
			String urlload = payHost() + "/TeldeLorWebClient/Transact?message="
					+ URLEncoder
							.encode(request.getTx_description(), "UTF-8")
					+ "&amount="
					+ URLEncoder.encode(request.getAmount(), "UTF-8")
					+ "&currency="
					+ URLEncoder.encode(request.getCurrency(), "UTF-8")
					+ "&vendor_id="
					+ request.getApp_id()
					+ "&txid="
					+ URLEncoder.encode(request.getApp_ref(), "UTF-8")
					+ "&appuser="
					+ URLEncoder.encode(request.getApp_user(), "UTF-8")
					+ "&operator="
					+ URLEncoder.encode(request.getSimoperator(), "UTF-8")
					+ "&istest="
					+ request.getIstest()
					+ "&fail=http%3A%2F%2Fwww.myfailureurl.com&success=http%3A%2F%2Fwww.mysuccessurl.com"; // add
																															// the
																															// failure
																															// and
																															// success
																															// url
																															// here

			// flag the wrapper mode when this device can send SMS / USSD
			if (Telephony.isPhone(this) && Telephony.isSimReady(this))
				urlload += "&wrapper=true";

			// instruct the webview to load the current url
			myWebView.loadUrl(urlload);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Utility Method to parse an USSD url and open the embedded USSD strigng
	 * into the dialer
	 * 
	 * @param url
	 *            - url containing the USSD string
	 * @return true if successful
	 */
	private boolean HandleUssd(String url) {

		boolean ret = false;

		// check if the service is operational
		if (Telephony.isPhone(this) && Telephony.isSimReady(this)) {
			String message = "";

			try {
				List<NameValuePair> parameters = URLEncodedUtils.parse(
						new URI(url), "UTF-8");

				// find the different parts to the url, in this section we for
				// the USSD string
				for (NameValuePair p : parameters) {
					if (p.getName().equals("msg"))
						message = p.getValue();
				}

				ret = true;

				// open the dialer with USSD string entered ready to send
				openDialer(message);

				return ret;

			} catch (URISyntaxException e) {
				ret = false;
				e.printStackTrace();
			}
		}

		return ret;
	}

	/**
	 * This method is used to handle the SMS wrapper url and parse it for
	 * details to be used when sending an SMS message
	 * 
	 * @param url
	 *            - url containing the SMS details
	 * @return true if the SMS was handled
	 */
	private boolean HandleSMS(String url) {

		// check if service is operations
		boolean ret = false;
		if (Telephony.isPhone(this) && Telephony.isSimReady(this)) {

			try {
				String keyword = "";
				String shortcode = "";
				String transaction_id = "";
				String smstemplate = "";

				// parse the url looking for relevant parts
				List<NameValuePair> parameters = URLEncodedUtils.parse(
						new URI(url), "UTF-8");

				for (NameValuePair p : parameters) {
					if (p.getName().equals("keyword"))
						keyword = p.getValue();
					if (p.getName().equals("number"))
						shortcode = p.getValue();
					if (p.getName().equals("transaction_id"))
						transaction_id = p.getValue();
					if (p.getName().equals("smstemplate"))
						smstemplate = p.getValue();
				}

				// start building the final message that is to be sent
				String message = smstemplate;
				// remove the short code prefix from the template
				message = message.replace("sms://@shortcode/", "");

				// replace placeholders in message with app details
				message = message.replace("@keyword", keyword);
				message = message.replace("@apiversion", request.getVersion());
				message = message.replace("@application", request.getApp_id());
				message = message.replace("@amount", request.getAmount());
				message = message.replace("@currency", request.getCurrency());
				message = message.replace("@appreference", request.getApp_ref());
				message = message.replace("@transactionid", transaction_id);
				message = message.replace("@appuser", request.getApp_user());
				message = message.replace("@txdescription", "");
				sendSms(shortcode, message);

				ret = true;

				return ret;
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}

		}

		return ret;

	}

	/**
	 * This method will return the controle to the user specifying the RESULT
	 * 
	 * @param resultcode
	 *            - RESULT_OK / RESULT_CANCELLED etc.
	 */
	public void returnResult(int resultcode) {
		Intent intent = getIntent();
		setResult(resultcode, intent);

		unregisterSmsReceivers();

		finish();
	}

	/**
	 * Unregister the SMS transmission receivers if they are registered
	 */
	private void unregisterSmsReceivers() {
		if (registered) {
			unregisterReceiver(sender);
			unregisterReceiver(deliverer);
			registered = false;
		}
	}

	/**
	 * Release the SMS receivers and the time out timer if the activity is left
	 * while waiting for the SMS result
	 */
	@Override
	protected void onDestroy() {
		unregisterSmsReceivers();

		if (myTimer != null)
			myTimer.cancel();

		super.onDestroy();
	}

	/**
	 * Hijack the back button to go back in the webview
	 */
	@Override
	public void onBackPressed() {
		if (myWebView.canGoBack())
			myWebView.goBack();
		else
			super.onBackPressed();
	}

	/**
	 * This method is used to Open the dialer with the USSD code populated
	 * 
	 * @param number
	 *            - USSD code to open dialer with
	 */
	public void openDialer(String number) {
		Intent dial = new Intent();
		dial.setAction(Intent.ACTION_DIAL);
		dial.setData(Uri.fromParts("tel", number + "#", null));

		// open the dialer for this USSD purchase
		this.startActivityForResult(dial, 101);
	}

	/**
	 * To handle when the dialler exits
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// User confirmation of USSD purchase
		if (requestCode == 101) {
			returnResult(Activity.RESULT_OK);
		}
	}

	/**
	 * This method is used to SEND a SMS or show the message in a dialog in
	 * case of test
	 * 
	 * @param number
	 *            - Shortcode number to send SMS to
	 * @param message
	 *            - Keyword to send in SMS
	 */

	public void sendSms(String number, String message) {

		if (request.getIstest()) {
			showMessage("Would send SMS:" + message, Activity.RESULT_OK);
		} else {
			// Send the SMS
			SmsManager sms = SmsManager.getDefault();
			String SENT = "SMS_SENT";
			String DELIVERED = "SMS_DELIVERED";

			PendingIntent sentPI = PendingIntent.getBroadcast(this, 0,
					new Intent(SENT), PendingIntent.FLAG_CANCEL_CURRENT);

			registerReceiver(sender, new IntentFilter(SENT));

			PendingIntent deliverPI = PendingIntent.getBroadcast(this, 0,
					new Intent(DELIVERED), PendingIntent.FLAG_CANCEL_CURRENT);

			registerReceiver(deliverer, new IntentFilter(DELIVERED));

			registered = true;
			System.out.println("Sending:" + message);
			System.out.println("to Number:" + number);
			System.out.println("SentPI:" + sentPI);
			System.out.println("DeliverPI:" + deliverPI);
			System.out.println("Manager:" + sms);

			sms.sendTextMessage(number, null, message, sentPI, deliverPI);

			// display a progress dialog
			progressDialog.show();

			myTimer = new Timer();

			myTimer.schedule(new TimerTask() {
				@Override
				public void run() {

					Problem();
				}
			}, 10000);

		}
	}

	public void Problem() {
		runOnUiThread(new Runnable() {

			public void run() {
				if (!isFinishing())
					if (progressDialog != null && progressDialog.isShowing())
						progressDialog.dismiss();

				showMessage("Communication Error",
						Activity.RESULT_CANCELED);

			}

		});
	}

	// Broadcast receiver for SMS sender
	BroadcastReceiver sender = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {

			System.out.println("Sender FIRED!");

			if (myTimer != null) {
				myTimer.cancel();
				myTimer.purge();
				myTimer = null;
			}

			String message = null;
			boolean error = true;
			switch (getResultCode()) {
			case Activity.RESULT_OK:
				message = "Success";
				error = false;
				break;
			case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
				message = "Error: Make sure you have enough airtime for the transaction!";
				break;
			case SmsManager.RESULT_ERROR_NO_SERVICE:
				message = "Error: No service";
				break;
			case SmsManager.RESULT_ERROR_NULL_PDU:
				message = "Error:";
				break;
			case SmsManager.RESULT_ERROR_RADIO_OFF:
				message = "Error: Radio off";
				break;
			}

			// dismiss the progress dialog
			if (!isFinishing())
				if (progressDialog != null && progressDialog.isShowing())
					progressDialog.dismiss();

			if (error) {
				showMessage(message, Activity.RESULT_CANCELED);
			} else {
				returnResult(Activity.RESULT_OK);
			}

		}
	};

	// Broadcast receiver for SMS delivery reports
	BroadcastReceiver deliverer = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {

			System.out.println("Deliverer FIRED!");

			if (myTimer != null) {
				myTimer.cancel();
				myTimer.purge();
				myTimer = null;
			}
			String message = null;
			boolean error = true;
			switch (getResultCode()) {
			case Activity.RESULT_OK:
				message = "Success";
				error = false;
				break;
			case Activity.RESULT_CANCELED:
				message = "Error";
				break;
			}

			// dismiss the progress dialog
			if (!isFinishing())
				if (progressDialog != null && progressDialog.isShowing())
					progressDialog.dismiss();

			if (error) {

				showMessage(message, Activity.RESULT_CANCELED);
			} else {
				returnResult(Activity.RESULT_OK);
			}
		}
	};

	/**
	 * Utility method to show a message box
	 * 
	 * @param msg
	 *            - The message to show
	 * @param resultcode
	 *            - The result code to return when the box is closed
	 */
	public void showMessage(String msg, final int resultcode) {
		AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
		alertbox.setMessage(msg);

		alertbox.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// return the result and close the activity
				returnResult(resultcode);
			}
		});

		if (!isFinishing()) {
			alertbox.show();
		}
	}
}
