// Stand-in for Crosswalk's XWalkResourceClient: the load callbacks of an XWalkView; by default a
// load goes on.
package org.xwalk.core;

public class XWalkResourceClient {

	public static final int ERROR_UNKNOWN = -1;

	public XWalkResourceClient(XWalkView view) {
	}

	public boolean shouldOverrideUrlLoading(XWalkView view, String url) {
		return false;
	}

	public void onLoadFinished(XWalkView view, String url) {
	}

	public void onReceivedLoadError(XWalkView view, int errorCode, String description, String failingUrl) {
	}
}
