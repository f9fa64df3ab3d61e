/*
 * Factory helpers producing constant choices. Each choice yields a fixed value, recognizes only
 * values equal to it, and has an editor built from its switcher alone.
 */
package com.dalvinia.plugin.wpicore.editors.abstracted.extras.multiplexing;

import com.dalvinia.plugin.wpicore.editors.abstracted.ControlFactory;
import com.dalvinia.plugin.wpicore.editors.abstracted.EditorFactories;
import com.dalvinia.plugin.wpicore.editors.abstracted.EditorFactory;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.resource.ImageDescriptor;

public class Choices {
  /**
   * The order is true then false, which stays the dispatch order when the list is added to a
   * ChoiceMultiplexer.
   */
  public static List<EditableChoice<Boolean>> booleans(final String s_true, final String s_false) {
    List<EditableChoice<Boolean>> result = new ArrayList<EditableChoice<Boolean>>();
    result.add(constant(s_true, Boolean.TRUE));
    result.add(constant(s_false, Boolean.FALSE));
    return result;
  }
  
  public static <E extends Enum<E>> List<EditableChoice<E>> fromEnum(Class<E> enumeration) {
    E[] constants = enumeration.getEnumConstants();
    List<EditableChoice<E>> result = new ArrayList<EditableChoice<E>>();
    // One choice per constant, in declaration order, labelled with its toString.
    for (E e : constants) {
      result.add(Choices.<E>constant(e.toString(), e));
    }
    return result;
  }

  /**
   * Makes a simple editable choice that outputs a single constant output
   */
  public static <E> EditableChoice<E> constant(final String label, final E constant) {
    return new EditableChoice<E>() {

      @Override
      public String getName() {
        return label;
      }

      @Override
      public ImageDescriptor getImageDescriptor() {
        return null;
      }

      @Override
      public E create(Object previous) {
        return constant;
      }

      @Override
      public boolean recognize(Object this_choice) {
        // The constant must not be null, since equals is called on it; a null argument simply
        // fails to match.
        return constant.equals(this_choice);
      }

      @Override
      public EditorFactory<E> getEditorFactory(ControlFactory switcher) {
        // A constant has nothing more to edit, so only the switcher forms its editor.
        return EditorFactories.<E>wrapControlFactory(switcher);
      }
    };
  }
}
