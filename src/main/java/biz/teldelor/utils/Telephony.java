package biz.teldelor.utils;

import android.content.Context;
import android.telephony.TelephonyManager;

/**
 * Telephony helpers over Android's TelephonyManager
 * 
 */
public class Telephony {

	private static TelephonyManager manager(Context context) {
		return (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
	}

	/**
	 * @return the SIM's operator code (MCC+MNC), "" when there is none
	 */
	public static String getSimOperator(Context context) {
		TelephonyManager tm = manager(context);
		String operator = tm == null ? null : tm.getSimOperator();
		return operator == null ? "" : operator;
	}

	/**
	 * @return true if the device has a phone radio
	 */
	public static boolean isPhone(Context context) {
		TelephonyManager tm = manager(context);
		return tm != null
				&& tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * @return true if the SIM is ready for use
	 */
	public static boolean isSimReady(Context context) {
		TelephonyManager tm = manager(context);
		return tm != null
				&& tm.getSimState() == TelephonyManager.SIM_STATE_READY;
	}
}
