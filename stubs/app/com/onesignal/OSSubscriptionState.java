// Stand-in for OneSignal's subscription status: this install's push user id.
package com.onesignal;

public class OSSubscriptionState {

	private final String m_userId;

	OSSubscriptionState(String userId) {
		m_userId = userId;
	}

	public String getUserId() {
		return m_userId;
	}
}
