/*
 * Builds the editor's Options drop-down and keeps the selection-driven actions in it current. The
 * constructor creates the promote-replay, configure-testcase and mass-edit-SSL actions and feeds
 * them the editor's current selection at once, so their enabled state is right before any change
 * event arrives. selectionChanged then forwards each event it receives to all three.
 * createContributionItems assembles the menu: a View submenu of viewer-switching actions and
 * transaction filters, column choices, expand/collapse and open-report commands, and then the
 * three actions. MassEditSslAction enables itself only when every selected element belongs to the
 * same non-replay testcase.
 */
package com.dalvinia.plugin.wpicore.editors.testcase;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.jface.ContributionFactory;
import com.dalvinia.plugin.wpicore.dialogs.MassEditSSLDialog;
import com.dalvinia.plugin.wpicore.selections.IMultipleTestcasesMultipleElementsSelection;
import com.dalvinia.plugin.wpicore.selections.ISingleTestcaseElementSelection;
import com.dalvinia.plugin.wpicore.view.selection.RefreshManager;
import com.dalvinia.plugin.wpicore.wizards.configurator.ConfigureTestcaseOptions;
import com.dalvinia.swt.WPImageCache;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.ContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.actions.BaseSelectionListenerAction;
import org.eclipse.ui.menus.CommandContributionItem;
import org.eclipse.ui.menus.CommandContributionItemParameter;

class EditorOptionsAction extends ContributionFactory implements
      ISelectionChangedListener {

   EditorOptionsAction(TestcaseEditorPane editor) {    
      super(TextFactory.getText("Options"), WPImageCache.getInstance().getImageDescriptor("wrench.gif"));
      _editor = editor;
      _promote_replay = new PromoteReplayAction(_editor);
      _configure_testcase = new ConfigureTestcaseOptions();
      _mass_edit_ssl = new MassEditSslAction();
      ISelectionProvider element_selection_provider = _editor.getSelectionProvider();
      // A synthetic event built from the current selection primes the three actions the same way a
      // real selection change would.
      selectionChanged(new SelectionChangedEvent(element_selection_provider, element_selection_provider.getSelection()));
   }

   /**
    * A null text key or image leaves that field of the parameter unset.
    */
   private ContributionItem createContribution(String command, String txtkey, String image) {
      CommandContributionItemParameter params =
         new CommandContributionItemParameter(_editor.getEditor().getSite(), null, command, CommandContributionItem.STYLE_PUSH);
      if (txtkey != null)
         params.label = TextFactory.getText(txtkey);
      if (image != null)
         params.icon = WPImageCache.getInstance().getImageDescriptor(image);
      return new CommandContributionItem(params);
   }
   
   @Override
   protected List<? extends IContributionItem> createContributionItems() {
      List<IContributionItem> items = new ArrayList<IContributionItem>();
            
      MenuManager view = new MenuManager(TextFactory.getText("View"));      
      // There is one entry for each viewer-switching action the selectable viewer offers. A
      // separator then precedes the two filter toggles, which are the editor's own action objects,
      // so their checked state is shared with the editor.
      for (IAction action : _editor.getSelectableViewer().getSelectionActions()) {
         view.add(new ActionContributionItem(action));   
      }      
      view.add(new Separator());
      view.add(new ActionContributionItem(_editor._show_can_transactions));
      view.add(new ActionContributionItem(_editor._show_pending_transactions));
      items.add(view);
      
      // The column visibility entries come from the preference manager's column handler.
      items.add(_editor.getEditor().getPreferenceManager().getColumnHandler().createColumnSelections());
      items.add(new Separator());
      
      // Expand and collapse are standard workbench navigation commands bound through the editor
      // site, with a local label and icon.
      items.add(createContribution(
            "org.eclipse.ui.navigate.expandAll", "Expand_all_Pages", "tree_expand.gif"));
      items.add(createContribution(
            "org.eclipse.ui.navigate.collapseAll", "Collapse_all_Pages", "tree_collapse.gif"));
      
      items.add(new Separator());
      
      // The report command is built like createContribution, but it gets a label and no icon.
      CommandContributionItemParameter open_report_params =
         new CommandContributionItemParameter(_editor.getEditor().getSite(), null, 
                  "com.dalvinia.plugin.wpicore.workbench.commands.OpenReport",
                  CommandContributionItem.STYLE_PUSH);
      open_report_params.label = TextFactory.getText("Open_Testcase_Report");
      items.add(new CommandContributionItem(open_report_params));

      // The same action instances held in fields are reused, so the enabled state kept by
      // selectionChanged carries into each menu that is built.
      items.add(new ActionContributionItem(_promote_replay));      
      items.add(new ActionContributionItem(_configure_testcase.getAction()));
      items.add(new ActionContributionItem(_mass_edit_ssl));
      return items;
   }

   @Override
   public void selectionChanged(SelectionChangedEvent event) {
      _promote_replay.selectionChanged(event);
      _mass_edit_ssl.selectionChanged(event);      
      _configure_testcase.selectionChanged(event);
   }
   
   final TestcaseEditorPane _editor;
   private final PromoteReplayAction _promote_replay;
   private final ConfigureTestcaseOptions _configure_testcase;
   private final MassEditSslAction _mass_edit_ssl;

   class MassEditSslAction extends BaseSelectionListenerAction {

      MassEditSslAction() {
         super(TextFactory.getText("Mass_Edit_SSL"));
      }

      @Override
      public void run() {
         // The dialog opens on the editor's shell for the one testcase found by updateSelection. A
         // refresh is requested only when the dialog reports a change.
         Shell shell = _editor.getControl().getShell();
         MassEditSSLDialog dialog = new MassEditSSLDialog(shell, _selected_testcase);
         dialog.open();
         if (dialog.isTestcaseModified())
            RefreshManager.getInstance().refreshSoon();
      }

      @SuppressWarnings("unchecked")
      @Override
      protected boolean updateSelection(IStructuredSelection selection) {
         // The field is reset first, so a testcase from an earlier selection is never kept after a
         // selection change.
         _selected_testcase = null;
         if (selection instanceof IMultipleTestcasesMultipleElementsSelection) {
            // Any replay element disables the action. The first element's testcase is remembered,
            // and a different testcase instance also disables it. For example, two elements from
            // testcase A enable it for A, while elements from A and B disable it.
            for (ISingleTestcaseElementSelection tes : ((IMultipleTestcasesMultipleElementsSelection)selection).getSelectedElements()) {
               if (tes.isReplay()) {
                  _selected_testcase = null;
                  return false;
               }
               HTTPTestCase tc = tes.getRootOrReplayTestcase();
               if (_selected_testcase == null) {
                  _selected_testcase = tc;
               } else if (_selected_testcase != tc) {
                  _selected_testcase = null;
                  return false;
               }
            }
         } 
         // An empty selection, or one of another type, leaves the field null and the action
         // disabled.
         if (_selected_testcase != null)
            return true;
         return false;
      }
      
      private HTTPTestCase _selected_testcase;
   }
}
