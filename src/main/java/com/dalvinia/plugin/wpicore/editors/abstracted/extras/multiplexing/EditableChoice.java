/*
 * A choosable that also recognizes values and builds its editor factory around a given switcher
 * control factory.
 */
package com.dalvinia.plugin.wpicore.editors.abstracted.extras.multiplexing;

import com.dalvinia.plugin.wpicore.editors.abstracted.ControlFactory;
import com.dalvinia.plugin.wpicore.editors.abstracted.EditorFactory;

public interface EditableChoice<E> extends Choosable<E>, Recognizer {
  public EditorFactory<E> getEditorFactory(ControlFactory switcher);
}
