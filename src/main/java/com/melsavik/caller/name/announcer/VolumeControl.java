/*
 * Shows three seek bars that read and set system audio stream volumes, plus a banner ad and an
 * interstitial ad. onCreate loads both ads, then wires each bar to a stream. The three setup
 * methods share the volumeSeekbar and audioManager fields, each overwriting them in turn. The OK
 * button closes the screen, first showing the interstitial when one has loaded and finishing once
 * it is closed.
 */
package com.melsavik.caller.name.announcer;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class VolumeControl extends Activity {

    private SeekBar volumeSeekbar = null;
    private AudioManager audioManager = null;
    Button btnOK;
    /**
     * Loaded once in onCreate and shown, when ready, from the OK button.
     */
    private InterstitialAd interstitialAd;
    private AdRequest adrequest;
    AdView adView;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.volumecontrol);

        /*Initiate Google AdMob for intrestitial ads*/

        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getResources().getString(R.string.intrestitial_ad));
	    /*Request for Ads*/
        requestNewInterstitial();
        adView = findViewById(R.id.adView);
        AdRequest request = new AdRequest.Builder().build();
        adView.loadAd(request);

        btnOK = findViewById(R.id.okbtn);

        // Each of these calls setVolumeControlStream, and each call replaces the previous one.
        // After onCreate the hardware volume keys therefore adjust the notification stream, which
        // is set last.
        this.RingToneControls();
        this.AlarmControls();
        this.NotificationControls();

        btnOK.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // If no ad has loaded yet, the screen closes at once.
                if (interstitialAd.isLoaded() && interstitialAd != null) {
                    interstitialAd.show();
                } else {
                    finish();
                }
                // The listener is attached on each tap. When a shown ad is closed, it finishes the
                // activity.
                interstitialAd.setAdListener(new AdListener()
                {

                    @Override
                    public void onAdClosed() {
                        finish();
                    }
                });
            }
        });
    }

    /**
     * Builds a fresh request and starts loading; isLoaded reports when the ad is ready.
     */
    public void requestNewInterstitial() {
        adrequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adrequest);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    private void RingToneControls()  {
        setVolumeControlStream(AudioManager.STREAM_RING);
        try {
            volumeSeekbar = findViewById(R.id.seekBar_Ringtone);
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // The bar's range is 0 to the stream's maximum and it starts at the current level, so
            // bar steps map one to one to volume steps.
            volumeSeekbar.setMax(audioManager
                    .getStreamMaxVolume(AudioManager.STREAM_RING));
            volumeSeekbar.setProgress(audioManager
                    .getStreamVolume(AudioManager.STREAM_RING));

            // The listener is attached after setProgress, so the initial position does not write a
            // volume back.
            volumeSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar arg0) {
                }

                @Override
                public void onStartTrackingTouch (SeekBar arg0){
                }

                @Override
                public void onProgressChanged (SeekBar arg0,int progress,boolean fromUser){
                    // Flags 0 changes the volume without showing the system volume panel or
                    // playing a sound.
                    audioManager.setStreamVolume(AudioManager.STREAM_RING, progress, 0);
                }
            });
        } catch (Exception e) {
            // A missing bar or audio service leaves this control unwired, but the screen still
            // opens.
            e.printStackTrace();
        }
    }
    private void AlarmControls() {
        setVolumeControlStream(AudioManager.STREAM_ALARM);
        try {
            // Reassigning volumeSeekbar does not affect the ring bar, whose listener only uses the
            // progress value and audioManager.
            volumeSeekbar = findViewById(R.id.seekBar_Alarm);
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            volumeSeekbar.setMax(audioManager
                    .getStreamMaxVolume(AudioManager.STREAM_MUSIC));
            volumeSeekbar.setProgress(audioManager
                    .getStreamVolume(AudioManager.STREAM_MUSIC));

            volumeSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar arg0) {
                }
                @Override
                public void onStartTrackingTouch (SeekBar arg0){
                }
                @Override
                public void onProgressChanged (SeekBar arg0,int progress,boolean fromUser){
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    private void NotificationControls() {
        setVolumeControlStream(AudioManager.STREAM_NOTIFICATION);
        try {
            // Same setup as the ring control, applied to the notification bar and stream.
            volumeSeekbar = findViewById(R.id.seekBar_Notification);
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            volumeSeekbar.setMax(audioManager
                    .getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION));
            volumeSeekbar.setProgress(audioManager
                    .getStreamVolume(AudioManager.STREAM_NOTIFICATION));

            volumeSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar arg0) {
                }
                @Override
                public void onStartTrackingTouch (SeekBar arg0){
                }
                @Override
                public void onProgressChanged (SeekBar arg0,int progress,boolean fromUser){
                    audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, progress, 0);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
