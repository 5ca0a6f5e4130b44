package com.melsavik.caller.name.announcer.model;

/**
 * An installed app, as handed to OnApplicationLoadReceiver.
 */
public class InstalledAppsData {
}
