package com.zensarel.KissFM.Appleton;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a blink step every interval while running. The caller posts runnable and sets running;
 * clearing running and removing runnable stops it.
 */
final class TitleBlinker {
    final Handler handler = new Handler(Looper.getMainLooper());
    final long interval = 500;
    final Runnable runnable;
    boolean running;

    TitleBlinker(final Runnable blink) {
        runnable = new Runnable() {
            @Override
            public void run() {
                blink.run();
                if (running) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
