// Stand-in for Crosswalk's XWalkView (a web runtime and renderer, not served). It renders nothing
// but the address of the finished page as text; its navigation is real: load() fetches the URL
// over HTTP off the main thread, follows redirects itself, asks shouldOverrideUrlLoading for the
// first URL and each hop (true stops the load), keeps finished pages in the navigation history
// and reports FINISHED or FAILED to onPageLoadStopped on the main thread.
package org.xwalk.core;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class XWalkView extends TextView {

	private static final int MAX_REDIRECTS = 20;
	private final Handler m_mainHandler = new Handler(Looper.getMainLooper());
	private final XWalkNavigationHistory m_history = new XWalkNavigationHistory(this);
	private XWalkResourceClient m_resourceClient;
	private XWalkUIClient m_uiClient;

	public XWalkView(Context context, Activity activity) {
		this(context, (AttributeSet) null);
	}

	public XWalkView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(Color.WHITE);
		setTextColor(Color.BLACK);
		setResourceClient(new XWalkResourceClient(this));
		setUIClient(new XWalkUIClient(this));
	}

	public void setResourceClient(XWalkResourceClient client) {
		m_resourceClient = client;
	}

	public void setUIClient(XWalkUIClient client) {
		m_uiClient = client;
	}

	public XWalkNavigationHistory getNavigationHistory() {
		return m_history;
	}

	/** Loads url; content, the page's own text in Crosswalk, is not rendered here. */
	public void load(String url, String content) {
		navigate(url, 0, true);
	}

	void navigate(final String url, final int hops, final boolean addToHistory) {
		if(m_resourceClient.shouldOverrideUrlLoading(this, url)) {
			return;
		}
		AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				String location = null;
				boolean failed = false;
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
					connection.setInstanceFollowRedirects(false);
					int code = connection.getResponseCode();
					location = connection.getHeaderField("Location");
					if(code / 100 == 3 && location != null) {
						location = new URL(new URL(url), location).toString();
					} else {
						location = null;
						InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
						if(in != null) {
							while(in.read(new byte[4096]) != -1) { }
							in.close();
						}
					}
				} catch (IOException e) {
					failed = true;
				}
				final String next = location;
				final boolean error = failed || (next != null && hops >= MAX_REDIRECTS);
				m_mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if(error) {
							m_resourceClient.onReceivedLoadError(XWalkView.this, XWalkResourceClient.ERROR_UNKNOWN, "failed to load", url);
							m_uiClient.onPageLoadStopped(XWalkView.this, url, XWalkUIClient.LoadStatus.FAILED);
						} else if(next != null) {
							navigate(next, hops + 1, addToHistory);
						} else {
							if(addToHistory) {
								m_history.add(url);
							}
							setText(url);
							m_resourceClient.onLoadFinished(XWalkView.this, url);
							m_uiClient.onPageLoadStopped(XWalkView.this, url, XWalkUIClient.LoadStatus.FINISHED);
						}
					}
				});
			}
		});
	}
}
