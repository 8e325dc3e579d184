/*
 * Carries one HTTP request: its type, URL, body entity, result listener, raw response text and a
 * retry counter. After each failed attempt, the caller increments the counter with setRetryCount.
 * It then checks getIsRetry to decide whether to send the request again.
 */
package com.belmevio.iom700ns.server;

import cz.msebera.android.httpclient.entity.StringEntity;

public class ServerRequest {
    /**
     * Nothing in this class changes this value, so the retry limit stays 5.
     */
    private int MAX_RETRY = 5;
    private int retryCount = 0;
    private ServerHeader.eRequestType _requestType = null;
    private String _url = null;
    private I_Server _listener = null;
    private String _response = null;
    private StringEntity _param = null;
    /**
     * Encoding is on by default: both constructors leave it true, and only setIsEncode can turn it
     * off.
     */
    private boolean _isEncode = true;

    public ServerRequest() {

    }

    public ServerRequest(ServerHeader.eRequestType _requestType, String _url, I_Server _listener) {
        this._requestType = _requestType;
        this._url = _url;
        this._listener = _listener;
        this._isEncode = true;
    }

    public void setListener(I_Server _listener) {
        this._listener = _listener;
    }

    public I_Server getListener() {
        return _listener;
    }

    public void setUrl(String _url) {
        this._url = _url;
    }

    public String getUrl() {
        return _url;
    }

    public void setResponse(String _response) {
        this._response = _response;
    }

    public String getResponse() {
        return _response;
    }

    public void setRequestType(ServerHeader.eRequestType _requestType) {
        this._requestType = _requestType;
    }

    public ServerHeader.eRequestType getRequestType() {
        return _requestType;
    }

    public void setParam(StringEntity _param) {
        this._param = _param;
    }

    public StringEntity getParam() {
        return _param;
    }

    public void setIsEncode(boolean _bEncode) {
        _isEncode = _bEncode;
    }

    public boolean getIsEncode() {
        return _isEncode;
    }


    /**
     * This increments the counter instead of assigning it: each call adds one.
     */
    public void setRetryCount() {
        this.retryCount++;
    }

    public int getRetryCount() {
        return this.retryCount;
    }

    /**
     * Returns true while fewer than MAX_RETRY retries are counted. Counts 0 to 4 give true, and 5
     * or more give false.
     */
    public boolean getIsRetry() {
        boolean ret = false;
        if (this.retryCount < this.MAX_RETRY) {
            ret = true;
        }

        return ret;
    }
}
