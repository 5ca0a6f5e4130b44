/*
 * Callback with three outcomes: response text, failure message, or no network.
 */
package com.melsavik.caller.name.announcer.customevent;

public interface ResponseApi {

    void onResponse(String response);

    void onFailed(String errorMessage);


    void onNetworkNotAvailable();
}
