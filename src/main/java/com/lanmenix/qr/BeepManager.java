/*
 * Gives scan-success feedback as a short beep on the music stream plus a vibration. The
 * ToneGenerator is created lazily on the first beep and freed by close(), and a later beep builds
 * a new one. Both methods are synchronized, so creation and release of that field never
 * interleave.
 */
package com.lanmenix.qr;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Vibrator;

/**
 * 扫码成功提示：短促的提示音并振动
 */
public class BeepManager {
    private static final int BEEP_MILLIS = 150;
    private static final long VIBRATE_MILLIS = 200L;

    private final Activity activity;
    private ToneGenerator toneGenerator;

    public BeepManager(Activity activity) {
        this.activity = activity;
        // Lets the hardware volume keys adjust the stream the beep plays on while this activity is
        // in front.
        activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    public synchronized void playBeepSoundAndVibrate() {
        // close() 之后再次使用时重新创建
        if (toneGenerator == null) {
            toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, ToneGenerator.MAX_VOLUME);
        }
        // startTone returns at once and the tone ends after BEEP_MILLIS, so the vibration below
        // overlaps the beep.
        toneGenerator.startTone(ToneGenerator.TONE_PROP_BEEP, BEEP_MILLIS);
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(VIBRATE_MILLIS);
    }

    public synchronized void close() {
        if (toneGenerator != null) {
            toneGenerator.release();
            toneGenerator = null;
        }
    }
}
