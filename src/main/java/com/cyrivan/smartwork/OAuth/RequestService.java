/*
 * Sends OAuth token requests to a service in a separate package by starting it with an explicit
 * component name. Both methods put a string map under the extra "RequestOAuth" holding a Type and
 * this app's package name; RequestToken also passes the caller's intent action. Each returns true
 * once startService returns, and any exception is rethrown, so false is never returned.
 */
package com.cyrivan.smartwork.OAuth;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;

// Request Service Class
public class RequestService {

	// Request Access OAuth Service
	public static Boolean RequestToken(Context fromContext, String fromIntentAction) {
		Boolean retBoolean = false;
		try {
			// An explicit package and class name means only that package's RequestService
			// component receives the intent.
			String nameOfPackage = "com.cyrivan.smartwork.neosoauth";
	        String nameOfClass = nameOfPackage+".oauth.RequestService"; 
	        HashMap<String, String> mapRequestData = new HashMap<String, String>(); 
	        mapRequestData.put("Type", "Request");
	        mapRequestData.put("PackageName", fromContext.getPackageName());
	        mapRequestData.put("IntentAction", fromIntentAction);
	        Intent tempIntent = new Intent();
	        tempIntent.putExtra("RequestOAuth", mapRequestData);
	        tempIntent.setComponent(new ComponentName(nameOfPackage, nameOfClass));
	        fromContext.startService(tempIntent); //NeoSOAuth RequestService , Request Token call
			retBoolean = true;
		}
		catch (Exception e){
			throw e;
		}
		return retBoolean;
	}
	// Remove Access OAuth Service
	public static Boolean RemoveToken(Context fromContext) {
		Boolean retBoolean = false;
		try {
			String nameOfPackage = "com.cyrivan.smartwork.neosoauth";
	        String nameOfClass = nameOfPackage+".oauth.RequestService"; 
	        HashMap<String, String> mapRequestData = new HashMap<String, String>(); 
	        // A Remove request carries no IntentAction entry, unlike RequestToken.
	        mapRequestData.put("Type", "Remove");
	        mapRequestData.put("PackageName", fromContext.getPackageName());
	        Intent tempIntent = new Intent();
	        tempIntent.putExtra("RequestOAuth", mapRequestData);
	        tempIntent.setComponent(new ComponentName(nameOfPackage, nameOfClass));
	        fromContext.startService(tempIntent); //NeoSOAuth RequestService , Remove Token call
			retBoolean = true;
		}
		catch (Exception e){
			throw e;
		}
		return retBoolean;
	}
}
