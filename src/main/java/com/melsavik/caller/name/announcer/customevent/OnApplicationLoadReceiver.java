/*
 * Callback that receives the list of installed-app data once loading finishes.
 */
package com.melsavik.caller.name.announcer.customevent;

import com.melsavik.caller.name.announcer.model.InstalledAppsData;

import java.util.ArrayList;

public interface OnApplicationLoadReceiver {
    void onApplicationLoad(ArrayList<InstalledAppsData> appsData);
}
