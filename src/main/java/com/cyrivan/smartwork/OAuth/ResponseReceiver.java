package com.cyrivan.smartwork.OAuth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;

// Receive Call Service
public class ResponseReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		@SuppressWarnings("unchecked")
		HashMap<String, String> mapRequestData = (HashMap<String, String>) intent.getSerializableExtra("ResponseOAuth");
		// A missing "ResponseOAuth" extra, or either key absent from it, throws
		// NullPointerException here.
		String strOAuthResult = mapRequestData.get("OAuthResult").toString();
		String strOAuthToKen = mapRequestData.get("OAuthToKen").toString();
		Intent i = new Intent("ReceivedOAuth");
		// Receive Request Result
		i.putExtra("OAuthResult", strOAuthResult);
		// Receive Request ToKen 
		i.putExtra("OAuthToKen", strOAuthToKen);
		// Re-sent to this app only, where the screens listen with registerReceiver.
		i.setPackage(context.getPackageName());
		context.sendBroadcast(i);
	}

}
