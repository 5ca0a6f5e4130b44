/*
 * Callback run when a dialog is exited.
 */
package com.melsavik.caller.name.announcer.customevent;

public interface DialogExitListener {

    void onExit();
}
