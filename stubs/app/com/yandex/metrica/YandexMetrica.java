// Stand-in for the YandexMetrica analytics service (the served library throws until it is activated
// with an API key, which the app never does): each reported event is written to the log.
package com.yandex.metrica;

import android.util.Log;

public class YandexMetrica {

	public static void reportEvent(String eventName, String jsonValue) {
		Log.i("YandexMetrica", "event " + eventName + ": " + jsonValue);
	}
}
