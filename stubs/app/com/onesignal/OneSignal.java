// Stand-in for the OneSignal push service (its server can't be had here). It keeps this install's
// push user id (made once, then kept) and its tags in the device's preferences "onesignal", and
// answers from them.
package com.onesignal;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class OneSignal {

	public interface GetTagsHandler {
		void tagsAvailable(JSONObject tags);
	}

	/** Answers with the tags kept on the device, or null when they are unreadable. */
	public static void getTags(GetTagsHandler handler) {
		JSONObject tags;
		try {
			tags = new JSONObject(prefs().getString("tags", "{}"));
		} catch (JSONException e) {
			tags = null;
		}
		handler.tagsAvailable(tags);
	}

	public static synchronized OSPermissionSubscriptionState getPermissionSubscriptionState() {
		SharedPreferences prefs = prefs();
		String userId = prefs.getString("user_id", null);
		if(userId == null) {
			userId = UUID.randomUUID().toString();
			prefs.edit().putString("user_id", userId).commit();
		}
		return new OSPermissionSubscriptionState(new OSSubscriptionState(userId));
	}

	private static SharedPreferences prefs() {
		return ActivityThread.currentApplication().getSharedPreferences("onesignal", Context.MODE_PRIVATE);
	}
}
