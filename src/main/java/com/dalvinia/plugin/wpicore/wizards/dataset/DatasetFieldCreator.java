package com.dalvinia.plugin.wpicore.wizards.dataset;

/**
 * Implemented by objects that can be asked to create dataset fields using a {@link DatasetFieldCreationWizard}.
 * 
 */
public interface DatasetFieldCreator extends Iterable<byte[]> {
  /**
   * Returns the number of values provided by this object.
   */
  int size();
}
