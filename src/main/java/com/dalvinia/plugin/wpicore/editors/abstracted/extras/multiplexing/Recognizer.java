/*
 * Tests whether a given value belongs to this option.
 */
package com.dalvinia.plugin.wpicore.editors.abstracted.extras.multiplexing;

public interface Recognizer {
  public boolean recognize(Object this_choice);
}
