/*
 * A preference dialog that expands the tree node with ROOT_NODE_ID the first time its shell
 * becomes active.
 */
package com.dalvinia.plugin.wpicore.prefs;

import org.eclipse.jface.preference.IPreferenceNode;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.widgets.Shell;

/**
 * A PreferenceDialog that automatically expands it's root 'Web Performance' node.
 */
public class ExpandablePreferenceDialog extends PreferenceDialog {

  private static final String ROOT_NODE_ID = "com.dalvinia.plugin.wpicore.prefs";
  /**
   * Guards against a second expansion if another activation arrives before the listener is
   * removed.
   */
  private boolean hasExpanded = false;

  public ExpandablePreferenceDialog(Shell parentShell, PreferenceManager manager) {
    super(parentShell, manager);
  }

  @Override
  protected void configureShell(Shell newShell) {
    super.configureShell(newShell);
    // Expansion waits for shell activation because JFace builds the tree viewer in createContents,
    // which runs after configureShell.
    newShell.addShellListener(new ShellAdapter() {
      @Override
      public void shellActivated(ShellEvent e) {
        if(!hasExpanded) {
          // do the expansion
          expandRootNode();
          hasExpanded = true;
          // remove the listener so we don't end up here again
          newShell.removeShellListener(this);
        }
      }
    });
  }

  private void expandRootNode() {
    // Returns quietly when the viewer, the manager or the node is missing, so the dialog still
    // opens, just unexpanded.
    try {
      TreeViewer viewer = getTreeViewer();
      if(viewer == null) {
        return;
      }

      PreferenceManager manager = getPreferenceManager();
      if(manager == null) {
        return;
      }

      IPreferenceNode rootNode = manager.find(ROOT_NODE_ID);
      if(rootNode != null) {
        viewer.setExpandedState(rootNode, true);
      }
    } catch(Exception e) {
      // expansion is best-effort; failures are ignored
    }
  }
}
