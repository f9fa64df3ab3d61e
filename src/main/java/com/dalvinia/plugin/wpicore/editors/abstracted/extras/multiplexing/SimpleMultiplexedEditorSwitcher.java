package com.dalvinia.plugin.wpicore.editors.abstracted.extras.multiplexing;

import com.dalvinia.plugin.wpicore.editors.abstracted.Editor;
import com.dalvinia.plugin.wpicore.editors.abstracted.EditorFactory;
import com.dalvinia.util.modification_listeners.ChangeListener;
import com.dalvinia.util.modification_listeners.Modification;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * This editor creates a combo box (drop down menu) for switching the underlying editor
 * displayed.  It requires that the list of choices <strong>contain this_choice</strong>.<br>
 * For a more complicated switcher that deals when this_choice is not in other_choices, see
 * {@link FancyMultiplexedEditorSwitcher}.
 */
public class SimpleMultiplexedEditorSwitcher<E> implements EditorFactory<E> {
  /**
   * @param this_choice the specific, real choice we are multiplexing
   * @param other_choices the list of choices (drop down menu choices) including this_choice
   */
  public SimpleMultiplexedEditorSwitcher(Choosable<E> this_choice, List<? extends Choosable<E>> other_choices) {
    // repair() finds this_choice with indexOf on this list to reset the combo, so the choice has
    // to be in the list.
    if(!other_choices.contains(this_choice)) {
      throw new IllegalArgumentException("The list of choices must contain the specific choice. If you can't satisfy this, use the FancyMultiplexedEditorSwitcher.");
    }
    _this_choice = this_choice;
    _other_choices = other_choices;
  }

  /**
   * {@inheritDoc}
   */
  @Override public Editor<E> createControl(Composite parent, final ChangeListener<Modification<E>> listener) {
    final Combo combo = new Combo(parent, SWT.READ_ONLY);
    for(Choosable<E> choice:_other_choices) {
      combo.add(choice.getName());
    }
    // The combo always starts out showing this_choice.
    repair(combo);

    combo.addSelectionListener(new SelectionListener() {
      @Override public void widgetSelected(SelectionEvent arg0) {
        // Skips events while repair() is setting the selection, so resetting the combo is never
        // reported as a user choice.
        if (_block_selection_events.get()) return;

        // Reports the picked entry as a creation, then snaps the combo back to this_choice. The
        // combo never keeps a different selection itself.
        listener.changed(ChoiceMultiplexer.<E> creation(_other_choices.get(combo.getSelectionIndex())));
        repair(combo);
      }
      @Override public void widgetDefaultSelected(SelectionEvent arg0) {
        if (_block_selection_events.get()) return;

        repair(combo);
      }
    });

    // setValue and hint ignore their arguments because the combo always shows this_choice.
    return new Editor<E>() {

      @Override
      public void setValue(E t) {
      }

      @Override
      public void hint(Map<String, Object> hints) {
      }

      @Override
      public Control getControl() {
        return combo;
      }
    };
  }

  /*
   * Resets the combo's selection to this choice, leaving the actual
   * selection to be made by a different manager.
   */
  private void repair(final Combo c) {
    if(c.isDisposed()) return;

    // The reset is queued with asyncExec so it runs after the current selection event has
    // finished. The widget may be disposed by then, so run() checks again.
    c.getDisplay().asyncExec(new Runnable() {
      @Override public void run() {
        try {
          if(c.isDisposed()) return;

          // The flag is set only around select() and the finally clears it, so a failing select
          // cannot leave events blocked.
          _block_selection_events.set(true);
          c.select(_other_choices.indexOf(_this_choice));
        } finally {
          _block_selection_events.set(false);
        }
      }
    });
  }

  private final AtomicBoolean _block_selection_events = new AtomicBoolean(false);
  private final Choosable<E> _this_choice;
  private final List<? extends Choosable<E>> _other_choices;
}
