/*
 * Picks the editor factory that should edit a given value.
 */
package com.dalvinia.plugin.wpicore.editors.abstracted.extras.multiplexing;

import com.dalvinia.plugin.wpicore.editors.abstracted.EditorFactory;

public interface EditorDispatcher<E> {
  public EditorFactory<?> getEditorFactory(E value);
}
