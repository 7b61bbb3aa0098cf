package com.dormelio;

/**
 * Holds the task that makes a view blink, one tick a run.
 */
public class BlinkTimer {
    private final Runnable tick;

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }
}
