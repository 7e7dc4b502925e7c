/*
 * Stand-in for the Naver store billing SDK, which can't be had here. It answers as a store where
 * the user is not logged in and has bought nothing; it sells what a test's own call to
 * sellProduct puts in its catalogue. Answers go to the callbacks that the subclass implements.
 */
package com.nhn.android.appstore.iap.payment;

import android.app.Activity;

import com.nhn.android.appstore.iap.code.NIAPRequestType;
import com.nhn.android.appstore.iap.code.NIAPResultType;
import com.nhn.android.appstore.iap.result.NIAPResult;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class NIAPActivity extends Activity {
	private static final Map<String, JSONObject> catalogue = new LinkedHashMap<String, JSONObject>();

	protected AppstoreLoginHelper appstoreLoginHelper = new AppstoreLoginHelper();

	/** For tests only: the store sells this product. */
	public static void sellProduct(String code, String name, int price) throws JSONException {
		catalogue.put(code, new JSONObject().put("productCode", code).put("productName", name)
				.put("productPrice", price));
	}

	public abstract void onPaymentCompleted(NIAPResult result);

	public abstract void onReceivedProductInfos(NIAPResult result);

	public abstract void onReceivedPaymentSeq(NIAPResult result);

	public abstract void onReceivedReceipt(NIAPResult result);

	public abstract void onPaymentCanceled(NIAPResult result);

	public abstract void onReceivedLicenses(NIAPResult result);

	public abstract void onError(NIAPResult result);

	/** Answers with the catalogue entries of the codes that the store sells. */
	public void requestProductInfos(ArrayList<String> productCodes) {
		JSONArray infos = new JSONArray();
		for (String code : productCodes) {
			if (catalogue.containsKey(code)) {
				infos.put(catalogue.get(code));
			}
		}
		onReceivedProductInfos(new NIAPResult(NIAPRequestType.PRODUCT_INFOS, NIAPResultType.SUCCESS,
				"{\"productInfos\":" + infos + "}", null));
	}

	/** The user has bought nothing, so no code has a licence. */
	public void requestProductLicenses(ArrayList<String> productCodes) {
		onReceivedLicenses(new NIAPResult(NIAPRequestType.PRODUCT_LICENSES, NIAPResultType.SUCCESS,
				"{\"licenses\":[]}", null));
	}
}
