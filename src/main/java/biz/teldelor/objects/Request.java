package biz.teldelor.objects;

import android.content.Context;

import biz.teldelor.utils.Telephony;

import java.io.Serializable;
import java.util.Objects;

/**
 * The details of one payment, handed to the Payments activity in the
 * "request" extra of its Intent
 * 
 */
public class Request implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final String VERSION = "1"; // the api version of this library

	private final String app_id; // the app_id for the callee app

	private final String app_ref; // the app's own reference for this payment

	private final String app_user; // the app's user that pays

	private final String amount; // the amount to pay

	private final String currency; // the currency of the amount

	private final String tx_description; // the description shown to the user

	private final String simoperator; // MCC+MNC of the SIM, "" if none

	private final boolean istest; // show the SMS instead of sending it

	/**
	 * initialisation of the request object
	 * 
	 * @param context
	 *            - the calling context, used to read the SIM operator
	 */
	public Request(String app_id, String app_ref, String app_user,
			String amount, String currency, String tx_description,
			boolean istest, Context context) {
		this.app_id = Objects.toString(app_id, "");
		this.app_ref = Objects.toString(app_ref, "");
		this.app_user = Objects.toString(app_user, "");
		this.amount = Objects.toString(amount, "");
		this.currency = Objects.toString(currency, "");
		this.tx_description = Objects.toString(tx_description, "");
		this.istest = istest;
		this.simoperator = Telephony.getSimOperator(context);
	}

	public String getApp_id() {
		return app_id;
	}

	public String getApp_ref() {
		return app_ref;
	}

	public String getApp_user() {
		return app_user;
	}

	public String getAmount() {
		return amount;
	}

	public String getCurrency() {
		return currency;
	}

	public String getTx_description() {
		return tx_description;
	}

	public String getSimoperator() {
		return simoperator;
	}

	public String getVersion() {
		return VERSION;
	}

	public boolean getIstest() {
		return istest;
	}
}
