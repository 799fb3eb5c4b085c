package keks.pggames.org.vulkangame;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.onesignal.OSPermissionSubscriptionState;
import com.onesignal.OneSignal;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.xwalk.core.XWalkNavigationHistory;
import org.xwalk.core.XWalkPreferences;
import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkUIClient;
import org.xwalk.core.XWalkView;

/**
 * Create and setup browser for game
 */
public class Browser extends XWalkView {

	static private final String TAG = Browser.class.getSimpleName();
	
	private enum REDIRECT_STATE {DISABLED, AUTOLOGIN, PENDING}
	private REDIRECT_STATE m_redirectState = REDIRECT_STATE.DISABLED;
	private String m_token = "";
	private String m_autologinHost = null;
	private final List<String> m_firewall = new ArrayList<>(Arrays.asList("https://games.example/"));
	
	public Browser(Context context) {
		super(context, (Activity) context);
		init();
	}

	public Browser(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
		
	}

	protected void init() {
		setResourceClient(new ResourceClient(this));
		setUIClient(new UIClient(this));
		XWalkPreferences.setValue("support-multiple-windows", false);
		setVisibility(INVISIBLE);
	}

	public boolean handleBackKey() {
		boolean result = false;
		if(this.getVisibility() == View.VISIBLE && canGoBack()) {
			goBack();
			result = true;
		}
		return result;
	}

	protected boolean shouldOverrideURL(String _URL) {
		Log.d(TAG, ">>>shouldOverrideURL: " + _URL);
		// hide the view while a firewall page is loading
		if(m_firewall.contains(_URL)) {
			this.setVisibility(View.INVISIBLE);
		}

		checkAutologin(_URL);

		return false;
	}
	
	protected void onPageReady(String _URL) {
		Log.d(TAG, ">>>onPageReady: " + _URL);
		if(!m_firewall.contains(_URL)) {
			setVisibility(View.VISIBLE);
		}

		if(m_handler != null) {
			m_handler.onPageReady(_URL);
		}

		switch(m_redirectState) {
			case AUTOLOGIN: m_redirectState = REDIRECT_STATE.PENDING; break;
			case PENDING: callYS(_URL); m_redirectState = REDIRECT_STATE.DISABLED; break;
		}
	}

	protected void onPageCanceled(String _URL) {
		Log.d(TAG, "page canceled: " + _URL);
	}
	
	protected void onPageError(String _URL) {
		this.setVisibility(View.INVISIBLE);
		if(!Globals.hasConnection()) {
			Toast.makeText(Globals.context, R.string.no_connection_toast, Toast.LENGTH_SHORT).show();
		}
	}

	protected boolean canGoBack() {
		return this.getNavigationHistory().canGoBack();
	}

	protected void goBack() {
		this.getNavigationHistory().navigate(XWalkNavigationHistory.Direction.BACKWARD, 1);
	}

	protected void checkAutologin(String _URL) {
		Uri urlLink;
		try
		{
			urlLink = Uri.parse(URLDecoder.decode(_URL, "UTF-8"));
		}
		catch (Exception e)
		{
			Log.e(TAG, e.getLocalizedMessage());
			return;
		}
		String _query = urlLink.getQuery();

		if(_query!= null && _query.contains(Globals.IConstants.cAutoLogin)) { // initial autologin

			String _stored = Globals.user.getAutologinURL();
			if(!_stored.equalsIgnoreCase(_URL)) { // if new autologin URL - save it and schedule the YS call
				Log.d(TAG, "store autologin URL: " + _URL);
				Globals.user.storeAuthorization(_URL);
				if(urlLink.getQueryParameterNames().contains("token")) {
					m_token = urlLink.getQueryParameter("token");
				}
				m_autologinHost = urlLink.getHost();
				m_redirectState = REDIRECT_STATE.AUTOLOGIN;
			}
		}

	}


	protected void callYS(String _URL) {
		Log.d(TAG, "========callYS Lobby URL: " + _URL);
		Uri urlLink = Uri.parse(_URL);
		String _host = urlLink.getHost();
		if(_host == null || m_autologinHost == null || !_host.equalsIgnoreCase(m_autologinHost)) {
			Log.d(TAG, "skip YS call for host: " + _host);
			return;
		}

		OSPermissionSubscriptionState status = OneSignal.getPermissionSubscriptionState();
		String os_userID = status.getSubscriptionStatus().getUserId();

		String req_key = getContext().getString(R.string.ys_hash);

		String ys_URL = "https://" + _host + "/token/fire-sign-up-pixel-by-autologin/?signature=" + req_key + "&token=" + m_token + "&OSID=" + os_userID;
		YSRequest request = new YSRequest();
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, ys_URL);
		} else {
			request.execute(ys_URL);
		}
	}

	private IPageHandler m_handler = null;
	
	public void loadUrl(String _url) {
		this.load(_url, null);
	}
	
	public void loadUrl(String _url, IPageHandler _handler) {
		m_handler = _handler;
		this.load(_url, null);
	}

	public void removePageHandler(IPageHandler _handler) {
		if(m_handler == _handler) {
			m_handler = null;
		}
	}

	private class ResourceClient extends XWalkResourceClient {

		public ResourceClient(XWalkView view) {
			super(view);
		}

		@Override
		public boolean shouldOverrideUrlLoading(XWalkView view, String url) {
			super.shouldOverrideUrlLoading(view, url);
			return shouldOverrideURL(url);
		}

		@Override
		public void onLoadFinished(XWalkView view, String url) {
			super.onLoadFinished(view,  url);
		}

		@Override
		public void onReceivedLoadError(XWalkView view, int errorCode, String description, String failingUrl) {
			super.onReceivedLoadError(view, errorCode, description, failingUrl);
		}
	}

	private class UIClient extends XWalkUIClient{

		public UIClient(XWalkView view) {
			super(view);
		}

		@Override
		public void onPageLoadStopped(XWalkView view, String url, LoadStatus status) {
			super.onPageLoadStopped(view, url, status);
			switch (status) {
				case FAILED:
					onPageError(url);
					break;
				case FINISHED:
					onPageReady(url);
					break;
				case CANCELLED:
					onPageCanceled(url);
					break;
			}
		}
	}

	private class YSRequest extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... params) {
			String ys_URL = params[0];
			String ret = "";
			BufferedReader reader = null;

			try {
				URL url = new URL(ys_URL);
				URLConnection connection = url.openConnection();
				connection.connect();
				InputStreamReader streamReader = new InputStreamReader(connection.getInputStream());
				reader = new BufferedReader(streamReader);
				StringBuilder  stringBuilder = new StringBuilder();
				String inputLine;
				while ((inputLine = reader.readLine()) != null) {
					stringBuilder.append(inputLine);
				}
				reader.close();
				streamReader.close();

				ret = stringBuilder.toString();
			} catch (Exception e) {
				Log.d(TAG, e.getLocalizedMessage());
			} finally {
				if(reader != null) {
					try { reader.close(); } catch (IOException e) { Log.d(TAG, e.getLocalizedMessage()); }
				}
			}

			return ret;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

		}
	}

	public interface IPageHandler {
		void onPageReady(String _URL);
	}
	
}
