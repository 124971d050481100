package biz.teldelor.listeners;

import org.json.JSONObject;

/**
 * Interface to return the pricepoints object
 * 
 */
public interface PricePointListener {

	public void onTeldeLorPricePointsResult(JSONObject response);

}
