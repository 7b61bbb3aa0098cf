package com.dormelio;

/**
 * The soundboard's player: an AudioService answering its own actions.
 */
public class SoundboardService extends AudioService {
    @Override
    protected String getActionPrefix() {
        return "com.dormelio.soundboard.action.";
    }
}
