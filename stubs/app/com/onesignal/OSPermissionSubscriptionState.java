// Stand-in for OneSignal's permission and subscription state: here, the subscription alone.
package com.onesignal;

public class OSPermissionSubscriptionState {

	private final OSSubscriptionState m_subscription;

	OSPermissionSubscriptionState(OSSubscriptionState subscription) {
		m_subscription = subscription;
	}

	public OSSubscriptionState getSubscriptionStatus() {
		return m_subscription;
	}
}
