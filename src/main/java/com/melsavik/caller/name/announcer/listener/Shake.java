package com.melsavik.caller.name.announcer.listener;

import com.squareup.seismic.ShakeDetector;

/**
 * Seismic's shake detector under the app's name: the listener handed in hears each shake, and
 * Shake.Listener is ShakeDetector.Listener.
 */
public class Shake extends ShakeDetector implements ShakeDetector.Listener {

    public Shake(Listener listener) {
        super(listener);
    }

    /**
     * Left empty on purpose: super(listener) registers the constructor argument as the listener,
     * not this object.
     */
    @Override
    public void hearShake() {
    }
}
