/*
 * Callback that receives the finished request, its JSON reply and a result code.
 */
package com.belmevio.iom700ns.server;

import org.json.JSONObject;

public interface I_Server {
    public void onListener(ServerRequest r, JSONObject resultObj, int result);
}
