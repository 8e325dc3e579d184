/*
 * Holds a single JSONObject in a public, mutable field.
 */
package com.belmevio.iom700ns.server;

import org.json.JSONObject;

public class ResponseDataUnit {
    public JSONObject jsonObj;
}
