/*
 * Plays SoundPool sounds on its own looper thread; handler is null until start() has run
 * onLooperPrepared, so messages can only be posted after that.
 */
package com.peltatix.magickeyboard2;

import android.media.SoundPool;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

public class SoundThread extends HandlerThread implements Handler.Callback {

    public Handler handler;
    private SoundPool soundPool;

    public SoundThread(String name, SoundPool pool) {
        super(name);
        soundPool = pool;
    }

    @Override
    protected void onLooperPrepared() {
        super.onLooperPrepared();
        handler = new Handler(this);
    }

    @Override
    public boolean handleMessage(Message message) {
        // arg1 is the sound id and arg2 the volume in percent; an arg2 of 80 plays at 0.8 on both
        // channels, once, at normal rate.
        soundPool.play(message.arg1, ((float)message.arg2)/100, ((float)message.arg2)/100,1, 0, 1.0f);
        return true;
    }
}
