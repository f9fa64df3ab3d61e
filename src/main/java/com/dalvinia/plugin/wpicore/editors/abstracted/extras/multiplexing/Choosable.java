/*
 * A named option with an optional image that builds a value from the previous value.
 */
package com.dalvinia.plugin.wpicore.editors.abstracted.extras.multiplexing;

import org.eclipse.jface.resource.ImageDescriptor;

public interface Choosable<E> {
  public String getName();
  public ImageDescriptor getImageDescriptor();
  public E create(Object previous);
}
