package com.dalvinia.trainer.playback.datasource2;

/**
 * Marks the sources that the HTTP player assembles.
 */
public interface Http {
}
