package com.dalvinia.trainer.playback.datasource2.browser;

import java.io.Serializable;

/**
 * How a DOM element found by a locator is turned into text.
 */
public interface DOMElementToText extends Serializable {
}
