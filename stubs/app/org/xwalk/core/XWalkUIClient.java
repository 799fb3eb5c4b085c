// Stand-in for Crosswalk's XWalkUIClient: told when an XWalkView's page load stops, and how.
package org.xwalk.core;

public class XWalkUIClient {

	public enum LoadStatus {FINISHED, FAILED, CANCELLED}

	public XWalkUIClient(XWalkView view) {
	}

	public void onPageLoadStopped(XWalkView view, String url, LoadStatus status) {
	}
}
