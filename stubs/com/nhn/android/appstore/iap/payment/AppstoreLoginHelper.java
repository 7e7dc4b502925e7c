/*
 * Stand-in for the Naver store billing SDK: tells whether the user is logged in to the store,
 * which no user of this stand-in is.
 */
package com.nhn.android.appstore.iap.payment;

import com.nhn.android.appstore.iap.payment.listener.AppstoreLoginListener;

public class AppstoreLoginHelper {
	public void checkAppstoreLoggedIn(AppstoreLoginListener listener) {
		listener.checkloggedIn(false);
	}
}
