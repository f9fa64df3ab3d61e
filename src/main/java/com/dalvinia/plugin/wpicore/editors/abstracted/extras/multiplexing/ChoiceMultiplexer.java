/*
 * Builds one editor for a value that can take any of several forms, each form being an
 * EditableChoice. Choices keep their insertion order. The dispatcher returns a factory for the
 * first choice whose recognize accepts the value. getEditorFactory feeds that dispatcher into
 * MultiplexedEditorFactory2, which swaps editors when the value's choice changes. Each choice's
 * editor is built around a switcher, FANCY or SIMPLE as set by withSwitcherStyle, that lists the
 * choices so the user can move to another.
 */
package com.dalvinia.plugin.wpicore.editors.abstracted.extras.multiplexing;

import com.dalvinia.plugin.wpicore.editors.abstracted.Editor;
import com.dalvinia.plugin.wpicore.editors.abstracted.EditorFactories;
import com.dalvinia.plugin.wpicore.editors.abstracted.EditorFactory;
import com.dalvinia.util.modification_listeners.ChangeListener;
import com.dalvinia.util.modification_listeners.Modification;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.swt.widgets.Composite;

public class ChoiceMultiplexer<E> {
  private final List<EditableChoice<E>> _choices;
  
  public ChoiceMultiplexer() {
    _choices = new ArrayList<EditableChoice<E>>();
  }
  
  public <K extends E> ChoiceMultiplexer<E> add(EditableChoice<K> choice) {
    // The cast only changes the static type, so a choice for a subtype K fits the list of E; the
    // same object is stored.
    @SuppressWarnings("unchecked")
    EditableChoice<E> subclass_choice = (EditableChoice<E>)choice;
    _choices.add(subclass_choice);
    return this;
  }
  
  public <K extends E> ChoiceMultiplexer<E> addAll(Collection<EditableChoice<K>> choices) {
    for (EditableChoice<K> choice : choices) {
      add(choice);
    }
    return this;
  }
  
  public enum SwitcherStyle {
    FANCY,
    SIMPLE;
    private <E> EditorFactory<E> makeSwitcher(Choosable<E> this_choice, List<? extends Choosable<E>> other_choices) {
      switch(this){
        case FANCY:
          return new FancyMultiplexedEditorSwitcher<E>(this_choice, other_choices);
        case SIMPLE:
          return new SimpleMultiplexedEditorSwitcher<E>(this_choice, other_choices);
      }
      throw new RuntimeException("unreachable code");
    }
  }

  public ChoiceMultiplexer<E> withSwitcherStyle(SwitcherStyle style) {
    _switcher_style = style;
    return this;
  }
  
  public EditorDispatcher<E> getEditorDispatcher() {
    return new EditorDispatcher<E>() {
      @Override
      public EditorFactory<? extends E> getEditorFactory(E value) {
        // Order decides ties. With Choices.booleans("Yes", "No") and value FALSE, the Yes choice
        // fails recognize and the No choice matches. A value that no choice recognizes throws.
        for (int i = 0; i < _choices.size(); i++) {
          if (_choices.get(i).recognize(value)) {
            // A new factory is made on each call, but its equals compares the wrapped choice, so
            // MultiplexedEditorFactory2 keeps its editor while the same choice keeps matching.
            return new ChoiceEditorFactory(_choices.get(i));
          }
        }
        throw new UnsupportedOperationException("Out of choices for " + value);
      }
    };
  }
  
  /**
   * Wraps a choosable as a modification that builds the new value from the current one through
   * create.
   */
  public static <E> Modification<E> creation(final Choosable<? extends E> choosable) {
    return new Modification<E>() {
      @Override
      public E modify(E e) {
        return choosable.create(e);
      }
    };
  }
  
  public EditorFactory<E> getEditorFactory() {
    return new MultiplexedEditorFactory2<E>(getEditorDispatcher());
  }

  private class ChoiceEditorFactory implements EditorFactory<E> {
    private final EditableChoice<E> _choice;
    
    ChoiceEditorFactory(EditableChoice<E> choice) {
      _choice = choice;
    }
    
    @Override
    public Editor<E> createControl(Composite parent, final ChangeListener<Modification<E>> listener) {
      // The style is read here, per control, so withSwitcherStyle affects editors created
      // afterwards. The switcher gets the full live list, including the current choice.
      EditorFactory<E> switcher = _switcher_style.makeSwitcher(_choice, _choices);
      return _choice.getEditorFactory(EditorFactories.unEditorFactory(
          switcher, 
          listener
      )).createControl(parent, listener);
    }

    @Override
    public boolean equals(Object other) {
      if (!(other instanceof ChoiceMultiplexer<?>.ChoiceEditorFactory)) return false;
      if (((ChoiceEditorFactory) other)._choice == _choice) return true;
      return false;
    }

    @Override
    public int hashCode() {
      return System.identityHashCode(_choice);
    }
  }
  
  /**
   * Editors use the simple switcher unless another style is set.
   */
  private SwitcherStyle _switcher_style = SwitcherStyle.SIMPLE;
}
