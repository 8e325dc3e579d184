/*
 * Stand-in for the integrated sign-in app's token service (package com.cyrivan.smartwork.neosoauth),
 * written for this project's tests. On a "Request" it answers the calling app's ResponseReceiver
 * with {"name": userName} and a token that the server stand-in (stubs/server) accepts:
 * hex(HMAC-SHA256(OAUTH_SECRET, upper-case user name)). With userName null it answers "200" (no token).
 */
package com.cyrivan.smartwork.neosoauth.oauth;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class RequestService extends Service {
	public static final String OAUTH_SECRET = "iom700-oauth-stand-in";

	/** The user signed in to the sign-in app; null when nobody is. */
	public static String userName = "user1";

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	@SuppressWarnings("unchecked")
	public int onStartCommand(Intent intent, int flags, int startId) {
		HashMap<String, String> request = intent == null ? null : (HashMap<String, String>) intent.getSerializableExtra("RequestOAuth");
		if (request != null && "Request".equals(request.get("Type"))) {
			HashMap<String, String> response = new HashMap<String, String>();
			response.put("OAuthResult", userName == null ? "200" : "{\"name\":\"" + userName + "\"}");
			response.put("OAuthToKen", userName == null ? "" : token(userName));
			Intent reply = new Intent();
			reply.setComponent(new ComponentName(request.get("PackageName"), "com.cyrivan.smartwork.OAuth.ResponseReceiver"));
			reply.putExtra("ResponseOAuth", response);
			sendBroadcast(reply);
		}
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	public static String token(String user) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(OAUTH_SECRET.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			StringBuilder hex = new StringBuilder();
			for (byte b : mac.doFinal(user.toUpperCase(Locale.ROOT).getBytes(StandardCharsets.UTF_8)))
				hex.append(String.format("%02x", b));
			return hex.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
