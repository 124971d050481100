/*
 * Drives the Payments activity under Robolectric with a Request built in start, then exercises the
 * WebViewClient it installs by calling that client's callbacks directly instead of loading real
 * pages. Each test checks one path: the payment page URL, its progress dialog and back handling,
 * the success and failure URLs, an SMS sent from a wrapper URL and its sent report, test mode
 * showing the SMS, USSD through the dialer, and refusal without a ready SIM or off the pay host.
 * Shadows of TelephonyManager, SmsManager, the WebView and dialogs supply device state and record
 * what the activity did.
 */
package biz.teldelor.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.webkit.WebViewClient;

import biz.teldelor.objects.Request;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;

@RunWith(RobolectricTestRunner.class)
public class PaymentsTest {

	/**
	 * A wrapper URL as the pay host would send it: keyword, short code number, transaction id and
	 * an SMS template whose @ placeholders the activity fills in, as the expected SMS text further
	 * down shows.
	 */
	private static final String WRAPPER = "https://my.payhost.example/TeldeLorWebClient/Wrapper?keyword=PAY"
			+ "&number=31234&transaction_id=tx-9"
			+ "&smstemplate=sms%3A%2F%2F%40shortcode%2F%40keyword+%40apiversion+%40application+%40amount"
			+ "+%40currency+%40appreference+%40transactionid+%40appuser";

	private final Context context = RuntimeEnvironment.getApplication();

	private Payments start(boolean istest) {
		// Set before the Request is built, because its constructor reads the SIM operator once
		// through Telephony; 65501 then reappears as operator=65501 in the loaded URL.
		shadowOf(context.getSystemService(TelephonyManager.class)).setSimOperator("65501");
		Request request = new Request("demo-app", "order 7", "ann@example.org", "10.00", "ZAR",
				"R10 credit", istest, context);
		Intent intent = new Intent(context, Payments.class).putExtra("request", request);
		// setup() takes the activity through create, start and resume, so the first page load has
		// already happened when a test reads the WebView.
		return Robolectric.buildActivity(Payments.class, intent).setup().get();
	}

	private static WebViewClient client(Payments payments) {
		// Tests call this client's callbacks themselves, so no real page ever loads.
		return shadowOf(payments.myWebView).getWebViewClient();
	}

	private static void idle() {
		// Runs what the main looper has queued, such as broadcast delivery and dialog button
		// handlers, before the test checks results.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void clickOk() {
		// Acts on the most recent alert, which is the error or would-send dialog the test just
		// caused.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	private static String alertMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void loadsThePaymentPageWithProgressAndBack() {
		Payments payments = start(false);

		// Each query value comes from the Request: message from the description, txid from
		// app_ref, vendor_id from app_id, operator from the SIM; wrapper=true is here but absent
		// in the next test, where the SIM is not ready.
		assertEquals("https://my.payhost.example/TeldeLorWebClient/Transact?message=R10+credit"
				+ "&amount=10.00&currency=ZAR&vendor_id=demo-app&txid=order+7&appuser=ann%40example.org"
				+ "&operator=65501&istest=false&fail=http%3A%2F%2Fwww.myfailureurl.com"
				+ "&success=http%3A%2F%2Fwww.mysuccessurl.com&wrapper=true",
				shadowOf(payments.myWebView).getLastLoadedUrl());

		client(payments).onPageStarted(payments.myWebView, "https://my.payhost.example/a", null);
		// The progress dialog shows on page start and is dismissed on page finish.
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		client(payments).onPageFinished(payments.myWebView, "https://my.payhost.example/a");
		assertFalse(progress.isShowing());

		shadowOf(payments.myWebView).pushEntryToHistory("https://my.payhost.example/a");
		shadowOf(payments.myWebView).pushEntryToHistory("https://my.payhost.example/b");
		// With two history entries the first press goes back once in the WebView; the second press
		// finishes the activity.
		payments.onBackPressed();
		assertEquals(1, shadowOf(payments.myWebView).getGoBackInvocations());
		assertFalse(payments.isFinishing());
		payments.onBackPressed();
		assertTrue(payments.isFinishing());
	}

	@Test
	public void withoutAReadySimThereIsNoWrapper() {
		shadowOf(context.getSystemService(TelephonyManager.class))
				.setSimState(TelephonyManager.SIM_STATE_ABSENT);
		Payments payments = start(false);

		assertFalse(shadowOf(payments.myWebView).getLastLoadedUrl().contains("wrapper"));
		// Without a ready SIM the client returns false for both wrapper and USSD URLs, leaving
		// them to the WebView instead of acting on them.
		assertFalse(client(payments).shouldOverrideUrlLoading(payments.myWebView, WRAPPER));
		assertFalse(client(payments).shouldOverrideUrlLoading(payments.myWebView,
				"https://my.payhost.example/Ussd?msg=*120*1"));
	}

	@Test
	public void successAndFailureUrlsFinishWithTheirResults() {
		Payments ok = start(false);
		// A success URL with an added query still counts and finishes with RESULT_OK; the failure
		// URL finishes with RESULT_CANCELED.
		assertTrue(client(ok).shouldOverrideUrlLoading(ok.myWebView, "http://www.mysuccessurl.com/?tx=1"));
		assertTrue(ok.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(ok).getResultCode());

		Payments failed = start(false);
		assertTrue(client(failed).shouldOverrideUrlLoading(failed.myWebView, "http://www.myfailureurl.com"));
		assertTrue(failed.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(failed).getResultCode());
	}

	private static void smsSentWith(int resultCode) {
		// Mimics the platform's sent report: an ordered broadcast of SMS_SENT whose initial result
		// code is what the activity's receiver reads.
		RuntimeEnvironment.getApplication().sendOrderedBroadcast(new Intent("SMS_SENT"), null, null, null,
				resultCode, null, null);
		idle();
	}

	@Test
	public void wrapperUrlSendsTheSmsAndTheSentReportFinishesIt() {
		Payments payments = start(false);

		assertTrue(client(payments).shouldOverrideUrlLoading(payments.myWebView, WRAPPER));
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("31234", sms.getDestinationAddress());
		// The filled template: number 31234 becomes the destination, and the text follows the
		// placeholder order, with PAY as keyword, API version 1 from Request, then app id, amount,
		// currency, app reference, transaction id and app user.
		assertEquals("PAY 1 demo-app 10.00 ZAR order 7 tx-9 ann@example.org", sms.getText());

		smsSentWith(Activity.RESULT_OK);
		assertTrue(payments.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(payments).getResultCode());
	}

	@Test
	public void aPageOffThePayHostCannotAskForAnSmsOrUssd() {
		Payments payments = start(false);
		// Cleared so the null check below reflects only this test's override call.
		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
		// Moves the WebView off the pay host; the client then refuses wrapper and USSD URLs,
		// sending no SMS and starting no dialer.
		payments.myWebView.loadUrl("https://elsewhere.example/page");

		assertFalse(client(payments).shouldOverrideUrlLoading(payments.myWebView, WRAPPER));
		assertEquals(null, shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
		assertFalse(client(payments).shouldOverrideUrlLoading(payments.myWebView,
				"https://my.payhost.example/TeldeLorWebClient/Ussd?msg=*120*1234*5"));
		assertEquals(null, shadowOf(payments).getNextStartedActivityForResult());
	}

	@Test
	public void smsErrorShowsItsMessageAndOkCancels() {
		Payments payments = start(false);
		client(payments).shouldOverrideUrlLoading(payments.myWebView, WRAPPER);

		// An error code in the sent report shows its message and waits; only OK on that alert
		// finishes, with RESULT_CANCELED.
		smsSentWith(SmsManager.RESULT_ERROR_NO_SERVICE);
		assertEquals("Error: No service", alertMessage());
		assertFalse(payments.isFinishing());

		clickOk();
		assertTrue(payments.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(payments).getResultCode());
	}

	@Test
	public void noAnswerIn10SecondsIsACommunicationError() throws InterruptedException {
		Payments payments = start(false);
		client(payments).shouldOverrideUrlLoading(payments.myWebView, WRAPPER);

		// Waits just past the 10-second limit the test name gives, with no sent report, then
		// drains the main looper before reading the alert.
		Thread.sleep(10500);
		idle();
		assertEquals("Communication Error", alertMessage());
		clickOk();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(payments).getResultCode());
	}

	@Test
	public void testRequestShowsTheSmsInsteadOfSendingIt() {
		Payments payments = start(true);
		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
		// The istest flag travels in the page URL as well.
		assertTrue(shadowOf(payments.myWebView).getLastLoadedUrl().contains("&istest=true&"));

		// In test mode the SMS text is shown behind "Would send SMS:" rather than sent; OK on that
		// alert finishes with RESULT_OK.
		assertTrue(client(payments).shouldOverrideUrlLoading(payments.myWebView, WRAPPER));
		assertEquals("Would send SMS:PAY 1 demo-app 10.00 ZAR order 7 tx-9 ann@example.org", alertMessage());
		assertEquals(null, shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());

		clickOk();
		assertTrue(payments.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(payments).getResultCode());
	}

	@Test
	public void ussdUrlOpensTheDialerAndItsReturnFinishes() {
		Payments payments = start(false);

		assertTrue(client(payments).shouldOverrideUrlLoading(payments.myWebView,
				"https://my.payhost.example/TeldeLorWebClient/Ussd?msg=*120*1234*5"));
		Intent dial = shadowOf(payments).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// The dialed string is the msg parameter with # appended.
		assertEquals("*120*1234*5#", dial.getData().getSchemeSpecificPart());

		// The dialer's own result code is ignored: even RESULT_CANCELED finishes the activity with
		// RESULT_OK.
		shadowOf(payments).receiveResult(dial, Activity.RESULT_CANCELED, null);
		assertTrue(payments.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(payments).getResultCode());
	}
}
