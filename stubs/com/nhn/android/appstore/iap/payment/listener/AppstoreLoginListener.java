/*
 * Stand-in for the Naver store billing SDK: answers whether the user is logged in to the store.
 */
package com.nhn.android.appstore.iap.payment.listener;

public interface AppstoreLoginListener {
	void checkloggedIn(boolean isLoggedIn);
}
