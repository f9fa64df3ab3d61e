package com.dalvinia.trainer.playback.datasource2;

/**
 * Marks the sources that the real-browser player assembles.
 */
public interface RealBrowser {
}
