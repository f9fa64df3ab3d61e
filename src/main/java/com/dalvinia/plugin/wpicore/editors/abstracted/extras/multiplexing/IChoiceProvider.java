package com.dalvinia.plugin.wpicore.editors.abstracted.extras.multiplexing;

import java.util.List;
import java.util.Map;

/**
 * Supplies the choosables available for a value, possibly filtered by hints.
 */
public interface IChoiceProvider<T> {
  /**
   * May return null for no rows. An empty list gives ChoiceTable a placeholder row.
   */
  public List<? extends Choosable<T>> getChoosables(T entry, Map<String, Object> hints);
}
