/*
 * Builds the switcher control for a choice: a toolbar with one button that shows the current
 * choice's name and image. Its dropdown menu lists the other choices. Picking an entry sends the
 * listener a modification that creates the new value from the old one through that choice. The
 * returned editor ignores values and hints, because the button is fixed to the choice given at
 * construction.
 */
package com.dalvinia.plugin.wpicore.editors.abstracted.extras.multiplexing;

import com.dalvinia.jface.MenuManagerMenuCreator;
import com.dalvinia.plugin.wpicore.editors.abstracted.Editor;
import com.dalvinia.plugin.wpicore.editors.abstracted.EditorFactory;
import com.dalvinia.plugin.wpicore.editors.browsertestcase.actions.ChangeActionTypeAction;
import com.dalvinia.util.modification_listeners.ChangeListener;
import com.dalvinia.util.modification_listeners.Modification;

import java.util.List;
import java.util.Map;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Shows the current choice as a toolbar button whose dropdown menu
 * switches to one of the other choices.
 */
public class FancyMultiplexedEditorSwitcher<E> implements EditorFactory<E> {
  private final Choosable<E> _this_choice;
  private final List<? extends Choosable<E>> _other_choices;
  
  public FancyMultiplexedEditorSwitcher(Choosable<E> this_choice, List<? extends Choosable<E>> other_choices) {
    _this_choice = this_choice;
    _other_choices = other_choices;
  }
  
  public Editor<E> createControl(
    Composite parent,
    final ChangeListener<Modification<E>> listener
  ) {
    ToolBarManager toolbar = new ToolBarManager(8389120);

    ChangeActionTypeAction root_action = new ChangeActionTypeAction();

    root_action.setText(_this_choice.getName());
    root_action.setImageDescriptor(_this_choice.getImageDescriptor());

    // Entries are removed and rebuilt each time the menu opens, so the menu reflects the list's
    // contents at that moment.
    final MenuManager menu = new MenuManager("Choose");
    menu.setRemoveAllWhenShown(true);
    menu.addMenuListener(new IMenuListener() {
      @Override
      public void menuAboutToShow(IMenuManager manager) {
        for (final Choosable<E> choice : _other_choices) {
          manager.add(new Action(choice.getName()) {
            @Override
            public void run() {
              // The list can include the current choice itself, since ChoiceMultiplexer passes all
              // its choices; picking it sends nothing.
              if (!_this_choice.equals(choice)) {
                listener.changed(ChoiceMultiplexer.creation(choice));
              }
            }

            @Override
            public ImageDescriptor getImageDescriptor() {
              return choice.getImageDescriptor();
            }
          });
        }
      }
    });

    root_action.setMenuCreator(new MenuManagerMenuCreator(menu));

    ActionContributionItem choose_step_type = new ActionContributionItem(root_action);
    // Forces the choice name to show next to its image.
    choose_step_type.setMode(ActionContributionItem.MODE_FORCE_TEXT);
    toolbar.add(choose_step_type);

    final Control control = toolbar.createControl(parent);

    // When this is used through ChoiceMultiplexer, a change of choice rebuilds the whole editor,
    // and this switcher with it, so these methods have nothing to update.
    return new Editor<E>() {
      @Override
      public void setValue(E t) {
      }

      @Override
      public void hint(Map<String, Object> hints) {
      }

      @Override
      public Control getControl() {
        return control;
      }
    };
  }
}
