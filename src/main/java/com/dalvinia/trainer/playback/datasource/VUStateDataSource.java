package com.dalvinia.trainer.playback.datasource;

/**
 * A source whose value a virtual user has at hand: a constant, a dataset field or a user variable.
 */
public interface VUStateDataSource {
}
