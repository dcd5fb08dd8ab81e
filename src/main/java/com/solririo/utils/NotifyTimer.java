/*
 * Calls the callback every seven seconds on a Timer thread while not paused. It starts paused, so
 * nothing fires until Resume is called, and Stop ends the timer for good.
 */
package com.solririo.utils;

import java.util.Timer;
import java.util.TimerTask;

public class NotifyTimer {
    public static interface CallBack { void execute(); }
    
    /**
     * Volatile so the timer thread sees Pause and Resume calls made from other threads.
     */
    private volatile boolean pause;
    private Timer timer;
    private CallBack callback;
    
    public NotifyTimer(CallBack callback) {
        this.callback = callback;
        this.pause = true;
        
        this.timer = new Timer();
        this.timer.schedule(new TimerTask() { @Override public void run() {
            if(pause) return;
            NotifyTimer.this.callback.execute();
        } }, 0, 7*1000);
    }
    
    public void Pause() {
        this.pause = true;
    }
    
    public void Resume() {
        this.pause = false;
    }
    
    public void Stop() {
        this.timer.cancel();
    }
}
