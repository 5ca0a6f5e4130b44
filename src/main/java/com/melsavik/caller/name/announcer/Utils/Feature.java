/*
 * Event kinds; CALL.name() is the tag CallReceiver hands to the flash-blink service starters.
 */
package com.melsavik.caller.name.announcer.Utils;

public enum Feature {
    SMS, CALL, NOTIFICATION,TEST,SOS
}
