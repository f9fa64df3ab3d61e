/*
 * Checkbox action that hands each run to the given replay view's toggleRememberDatasetState
 * method.
 */
package com.dalvinia.plugin.wpicore.playback;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;

class RememberDatasetStateAction extends Action {

  public RememberDatasetStateAction(final String label, final String tooltip, final ReplayView view) {
    // AS_CHECK_BOX makes JFace show this action as a checkable item instead of a push button.
    super(label, IAction.AS_CHECK_BOX);
    setToolTipText(tooltip);
    _view = view;
  }

  @Override
  public void run() {
    _view.toggleRememberDatasetState();
  }

  private ReplayView _view;

}
