package com.dalvinia.plugin.wpicore.prefs.asm;

import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.jface.viewers.DoubleClickColumnViewerEditorActivationStrategy;
import com.dalvinia.plugin.wpicore.ColorCache;
import com.dalvinia.plugin.wpicore.dialogs.UrlImportDialog;
import com.dalvinia.swt.WPImageCache;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.layout.TreeColumnLayout;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CellLabelProvider;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.EditingSupport;
import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ICheckStateProvider;
import org.eclipse.jface.viewers.IContentProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.jface.viewers.TreeSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.jface.viewers.TreeViewerEditor;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerCell;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.PlatformUI;

/***************************************************************************************************************************
 * <p>
 * GUI for displaying and editing the ASM detection rules. The page is split into two sections: an overview panel that
 * lists existing rules grouped by application and allows them to be enabled or disabled and selected for editing. A
 * second panel displays the detailed parameters of a particular rule.
 * </p>
 * <p>
 * The class DetectionRule maintains a table of parameters (such detector.name and search.pattern) for each rule.
 * </p>
 * <p>
 * This code allows the user to edit parameters for existing rules, to add/delete rules, or import external rule files.
 * Rules can be disabled by prepending "disabled: " to their detector property.
 * </p>
 ***************************************************************************************************************************/
@SuppressWarnings("synthetic-access")
public class DetectorPreferencePage2 extends PreferencePage implements IWorkbenchPreferencePage {

   /************************************************************************************************************************
    * This is the ID that refers to this Preferences page.
    ************************************************************************************************************************/
   public static final String ID = "com.dalvinia.plugin.wpicore.prefs.asm.DetectorPreferencePage2";

   /************************************************************************************************************************
    * System property name used to indicate which rule to pre-select upon construction.
    ************************************************************************************************************************/
   public static final String PENDING_RULE_PROPERTY = "asm.assistant.pending.rule.selection";

   /************************************************************************************************************************
    * We use this system property to indicate which rule to pre-select upon construction. Once its done, we clear the
    * property. This allows us to send messages via system properties.
    *
    * @return The name of a rule that the user wants pre-selected, or null if none has been specified.
    ************************************************************************************************************************/
   private static String consumePendingRuleSelection() {
      // The property is read and then cleared, so only the first page built after it is set
      // honours the request. Later pages open without a preselection.
      final String result = System.getProperty(DetectorPreferencePage2.PENDING_RULE_PROPERTY);
      if (result != null) {
         System.clearProperty(DetectorPreferencePage2.PENDING_RULE_PROPERTY);
      }
      return result;
   }

   /************************************************************************************************************************
    * Constructs the Preferences page, which lists the ASM detection rules.
    ************************************************************************************************************************/
   public DetectorPreferencePage2() {
      this.setImageDescriptor(WPImageCache.getInstance().getImageDescriptor("logo16.png"));
   }

   @Override
   public void init(final IWorkbench workbench) {
   }

   /************************************************************************************************************************
    * Constructs the contents of the Preferences page.
    ************************************************************************************************************************/
   @Override
   protected Control createContents(final Composite parent) {
      // Stack the rules list above the rule details.
      final SashForm sash = new SashForm(parent, SWT.VERTICAL | SWT.SMOOTH);
      this.createRuleOverviewTable(sash);
      this.createSpecificRuleTable(sash);
      this._specific.setInput(this.getSelectedDetectionRule());
      PlatformUI.getWorkbench().getHelpSystem().setHelp(sash, "com.dalvinia.analyzer.help.asm_detectors");
      return sash;
   }

   // ===================================================================================================================
   // THE OVERVIEW PANEL

   /************************************************************************************************************************
    * Creates an overview panel showing rules that can be activated and deactivated.
    * @param parent The container being added to.
    ************************************************************************************************************************/
   @SuppressWarnings("boxing")
   private void createRuleOverviewTable(Composite parent) {
      // Create overview panel.
      parent = new Composite(parent, SWT.NONE);
      // Two columns: the rule tree, with the button panel beside it.
      parent.setLayout(new GridLayout(2, false));
      this._overview = new CheckboxTreeViewer(parent, SWT.BORDER | SWT.FULL_SELECTION);

      // Configure the overview panel.
      final GridData tree_grid_data = new GridData(SWT.FILL, SWT.FILL, true, true);
      tree_grid_data.heightHint = 200;
      tree_grid_data.widthHint = 500;
      this._overview.getTree().setLayoutData(tree_grid_data);
      this._overview.setContentProvider(this.createOverviewContentProvider());
      this._overview.setLabelProvider(this.createOverviewLabelProvider());
      this._overview.setSorter(this.createOverviewViewerSorter());
      this._overview.setInput(this.getDetectionRules());
      this._overview.addSelectionChangedListener(this.createOverviewSelectionChangedListener());
      this._overview.setCheckStateProvider(this.createOverviewCheckStateProvider());
      this._overview.addCheckStateListener(this.createOverviewCheckStateListener());
      this._overview.getTree().setLinesVisible(true);

      // Check if a specific rule was requested for selection.
      final String pendingRuleName = DetectorPreferencePage2.consumePendingRuleSelection();
      if (pendingRuleName != null) {
         // This runs before the detail panel and the Duplicate, Revert and Delete buttons exist.
         // The selection listener it triggers therefore finds _specific and those buttons still
         // null, which is why the listener null-checks them. _detection_rules is already loaded by
         // the setInput call above.
         this.selectRuleByName(pendingRuleName);
      }

      // Create button panel.
      final Composite button_panel = new Composite(parent, SWT.NONE);
      button_panel.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true));
      button_panel.setLayout(new GridLayout(1, false));
      Button b = new Button(button_panel, SWT.PUSH);
      b.setText(TextFactory.getText("Add"));
      b.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
      b.addSelectionListener(new SelectionListener() {
         @Override
         public void widgetSelected(final SelectionEvent e) {
            // The new empty rule is added to the model and refreshed into the tree, then selected
            // so the selection listener shows it in the detail panel.
            final DetectionRule rule = new DetectionRule(DetectorPreferencePage2.this._detection_rules);
            DetectorPreferencePage2.this._detection_rules._active_rules.add(rule);
            DetectorPreferencePage2.this._overview.refresh();
            DetectorPreferencePage2.this._overview.setSelection(new StructuredSelection(rule));
            ASMPreferencePageFamily.getInstance().setDirty(DetectorPreferencePage2.this);
         }

         @Override
         public void widgetDefaultSelected(final SelectionEvent e) {
            // Nothing to do.
         }
      });
      this._duplicate_button = new Button(button_panel, SWT.PUSH);
      this._duplicate_button.setText(TextFactory.getText("Duplicate"));
      this._duplicate_button.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
      this._duplicate_button.addSelectionListener(new SelectionListener() {
         @Override
         public void widgetSelected(final SelectionEvent e) {
            final DetectionRule rule = (DetectionRule) ((TreeSelection) DetectorPreferencePage2.this._overview.getSelection()).getFirstElement();
            if (rule == null) {
               return;
            }
            DetectorPreferencePage2.this._detection_rules._active_rules.add(new DetectionRule(rule));
            DetectorPreferencePage2.this._overview.refresh();
            ASMPreferencePageFamily.getInstance().setDirty(DetectorPreferencePage2.this);
         }

         @Override
         public void widgetDefaultSelected(final SelectionEvent e) {
            // Nothing to do.
         }
      });
      this._revert_button = new Button(button_panel, SWT.PUSH);
      this._revert_button.setText(TextFactory.getText("Revert"));
      this._revert_button.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
      this._revert_button.addSelectionListener(new SelectionListener() {
         @Override
         public void widgetSelected(final SelectionEvent e) {
            final DetectionRule rule = (DetectionRule) ((TreeSelection) DetectorPreferencePage2.this._overview.getSelection()).getFirstElement();
            if (rule == null) {
               return;
            }
            rule.revert();
            DetectorPreferencePage2.this._overview.refresh();
            DetectorPreferencePage2.this._specific.refresh();
            // After a revert there is nothing left to revert.
            DetectorPreferencePage2.this._revert_button.setEnabled(false);
            ASMPreferencePageFamily.getInstance().setDirty(DetectorPreferencePage2.this);
         }

         @Override
         public void widgetDefaultSelected(final SelectionEvent e) {
            // Nothing to do.
         }
      });
      this._delete_button = new Button(button_panel, SWT.PUSH);
      this._delete_button.setText(TextFactory.getText("Delete"));
      this._delete_button.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
      this._delete_button.addSelectionListener(new SelectionListener() {
         @Override
         public void widgetSelected(final SelectionEvent e) {
            final DetectionRule rule = (DetectionRule) ((TreeSelection) DetectorPreferencePage2.this._overview.getSelection()).getFirstElement();
            if (rule != null) {
               rule.requestDelete();
               DetectorPreferencePage2.this._overview.refresh();
               // The deleted rule's parameters leave the detail panel, and the rule buttons stay
               // off until a new rule is selected.
               DetectorPreferencePage2.this._specific.setInput(null);
               DetectorPreferencePage2.this._delete_button.setEnabled(false);
               DetectorPreferencePage2.this._duplicate_button.setEnabled(false);
               DetectorPreferencePage2.this._revert_button.setEnabled(false);
               ASMPreferencePageFamily.getInstance().setDirty(DetectorPreferencePage2.this);
            } // End if user pressed delete while nothing selected.
         }

         @Override
         public void widgetDefaultSelected(final SelectionEvent e) {
            // Nothing to do.
         }
      });
      b = new Button(button_panel, SWT.PUSH);
      b.setText(TextFactory.getText("Import"));
      b.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
      b.addSelectionListener(new SelectionListener() {
         @Override
         public void widgetSelected(final SelectionEvent e) {
            final Shell shell = ((Control) e.widget).getShell();
            final UrlImportDialog dialog = new UrlImportDialog(shell);
            dialog.setFileBrowseFilterExtensions("*.properties");
            dialog.open();
            final URL url = dialog.getUrl();
            if (url != null) {
               // The runnable handed to the import refreshes both panels and marks the page dirty.
               DetectorPreferencePage2.this._detection_rules.importRuleFromUrl(shell, url, new Runnable() {
                  @Override
                  public void run() {
                     DetectorPreferencePage2.this._overview.refresh();
                     DetectorPreferencePage2.this._specific.refresh();
                     ASMPreferencePageFamily.getInstance().setDirty(DetectorPreferencePage2.this);
                  }
               });
            }
         }

         @Override
         public void widgetDefaultSelected(final SelectionEvent e) {
            // Do nothing.
         }
      });
   }

   /************************************************************************************************************************
    * Populates the rule overview panel, as a tree. Top-level tree nodes (RuleGroup instances) are created for each
    * application the rules are associated with, with the corresponding rules underneath.
    *
    * @return A ITreeContentProvider instance to populate the JFace table with data.
    ************************************************************************************************************************/
   private IContentProvider createOverviewContentProvider() {
      return new ITreeContentProvider() {
         @Override
         public void inputChanged(final Viewer viewer, final Object oldInput, final Object newInput) {
         }

         @Override
         public void dispose() {
         }

         @Override
         public Object[] getElements(final Object inputElement) {
            // The input given to setInput is ignored and the groups are rebuilt from the model on
            // every call, so a refresh picks up added, deleted and regrouped rules. Each rebuild
            // makes new RuleGroup objects. Because RuleGroup equality is by name, the viewer can
            // still match them to the rows already shown.
            return DetectorPreferencePage2.this.buildGroups();
         }

         @Override
         public Object[] getChildren(final Object parentElement) {
            if (parentElement instanceof RuleGroup) {
               return ((RuleGroup) parentElement).rules.toArray(new Object[0]);
            }
            return new Object[0];
         }

         @Override
         public Object getParent(final Object element) {
            if (element instanceof DetectionRule) {
               final String key = groupKeyFor((DetectionRule) element);
               for (final RuleGroup group : DetectorPreferencePage2.this.buildGroups()) {
                  if (group.name.equals(key)) {
                     return group;
                  }
               }
            }
            return null;
         }

         @Override
         public boolean hasChildren(final Object element) {
            return element instanceof RuleGroup;
         }
      };
   }

   /************************************************************************************************************************
    * Renders text and color data elements in the JFace Viewer's cells. Invalid enabled rules are highlighted in red and
    * downloaded rules in yellow.
    *
    * @return A CellLabelProvider instance to render cells of the JFace viewer.
    ************************************************************************************************************************/
   private IBaseLabelProvider createOverviewLabelProvider() {
      return new CellLabelProvider() {
         @Override
         public void update(final ViewerCell cell) {
            final Object element = cell.getElement();
            // Group rows render as "<name> (<count>)" with neutral styling —
            // they're folder-like, not rules themselves.
            if (element instanceof RuleGroup) {
               final RuleGroup group = (RuleGroup) element;
               // For example, a group "Shop" holding 3 rules shows as "Shop (3)".
               cell.setText(group.name + " (" + group.rules.size() + ")");
               cell.setForeground(null);
               cell.setBackground(null);
               return;
            }
            final DetectionRule rule = (DetectionRule) element;
            cell.setForeground(DetectorPreferencePage2.isDisabled(rule) || rule.testValidity().isOK() ? ColorCache.BLACK : ColorCache.RED);
            cell.setText(rule.getName());
            final IStatus status = rule.testValidity();
            // Disabled rules and valid rules render normally, with downloaded ones on a yellow
            // background. An enabled rule that fails validation is shown in red.
            if (DetectorPreferencePage2.isDisabled(rule) || status.isOK()) {
               if (DetectorPreferencePage2.this._detection_rules._downloaded_rules.contains(rule)) {
                  cell.setForeground(null);
                  cell.setBackground(ColorCache.YELLOW);
               } else {
                  cell.setForeground(null);
                  cell.setBackground(null);
               }
            } else {
               cell.setForeground(ColorCache.RED_DARK);
               cell.setBackground(ColorCache.RED_BG);
            }
         }
      };
   }

   /************************************************************************************************************************
    * Sorts the RuleGroup rows with the "System" group pinned first; other groups get alphabetical order. Rules under a
    * group are sorted by name.
    *
    * @return A ViewerSorter instance to sort rules in the overview panel as the user wants.
    ************************************************************************************************************************/
   private ViewerSorter createOverviewViewerSorter() {
      return new ViewerSorter() {
         @Override
         public int compare(final Viewer viewer, final Object e1, final Object e2) {
            if (e1 instanceof RuleGroup && e2 instanceof RuleGroup) {
               final String n1 = ((RuleGroup) e1).name;
               final String n2 = ((RuleGroup) e2).name;
               // "System" always sorts first, and the other groups compare case-sensitively, so
               // "Zeta" comes before "alpha". Groups "Beta", "System" and "Alpha" show as System,
               // Alpha, Beta.
               if (GROUP_SYSTEM.equals(n1) && !GROUP_SYSTEM.equals(n2)) return -1;
               if (GROUP_SYSTEM.equals(n2) && !GROUP_SYSTEM.equals(n1)) return 1;
               return n1.compareTo(n2);
            }
            if (e1 instanceof DetectionRule && e2 instanceof DetectionRule) {
               return ((DetectionRule) e1).getName().compareTo(((DetectionRule) e2).getName());
            }
            return super.compare(viewer, e1, e2);
         }
      };
   }

   /************************************************************************************************************************
    * Manages selection of rules in the overview panel, causing its details to get displayed in the secondary panel. Also
    * enables and disables selection-specific buttons to make sure users don't try to hit the "duplicate" button when
    * nothing is selected.
    *
    * @return A ISelectionChangedListener instance to deal with table selections.
    ************************************************************************************************************************/
   private ISelectionChangedListener createOverviewSelectionChangedListener() {
      return new ISelectionChangedListener() {
         @Override
         public void selectionChanged(final SelectionChangedEvent event) {
            // Selecting a group row shouldn't populate the parameter
            // editor — pass null so the panel shows the empty state.
            final TreeSelection selection = (TreeSelection) DetectorPreferencePage2.this._overview.getSelection();
            final Object first = selection.getFirstElement();
            // A group row or an empty selection gives null, which empties the detail panel and
            // disables the rule buttons.
            final DetectionRule rule = first instanceof DetectionRule ? (DetectionRule) first : null;
            // This can be null during construction, when a pending rule is selected before
            // createSpecificRuleTable and the buttons below it have run.
            if (DetectorPreferencePage2.this._specific != null) {
               DetectorPreferencePage2.this._specific.setInput(rule);
            }
            if (DetectorPreferencePage2.this._revert_button != null) {
               // Revert is offered only for a selected rule that reports itself revertable.
               DetectorPreferencePage2.this._revert_button.setEnabled(rule != null && rule.isRevertable());
            }
            if (DetectorPreferencePage2.this._duplicate_button != null) {
               DetectorPreferencePage2.this._duplicate_button.setEnabled(rule != null);
            }
            if (DetectorPreferencePage2.this._delete_button != null) {
               DetectorPreferencePage2.this._delete_button.setEnabled(rule != null);
            }
         }
      };
   }

   /************************************************************************************************************************
    * Returns true if the given rule is disabled (i.e., has been "turned off" via the list of rules maintained in the
    * overview panel.)
    *
    * @param rule The rule we wish to interrogate.
    * @return True if the given rule is disabled, false otherwise.
    ************************************************************************************************************************/
   static private boolean isDisabled(final DetectionRule rule) {
      final String detector = rule._props.getProperty("detector");
      if (detector == null) return false;
      // matches tests the whole value, so "disabled:" must start the string. A rule with no
      // detector property counts as enabled.
      return detector.matches(DISABLED_REGEX);
   }

   /************************************************************************************************************************
    * Controls rule enablement. A rule is enabled if and only if the detector property does not begin with the prefix
    * "disabled:".
    *
    * @return A ICheckStateProvider instance to describe which rules have their check marks turned on and off.
    ************************************************************************************************************************/
   @SuppressWarnings("boxing")
   private ICheckStateProvider createOverviewCheckStateProvider() {
      return new ICheckStateProvider() {
         @Override
         public boolean isGrayed(final Object element) {
            // Group rows have no enable/disable semantics — render them
            // unchecked and never act on user clicks against them.
            return element instanceof RuleGroup;
         }
         @Override
         public boolean isChecked(final Object element) {
            // A rule row is checked exactly when the rule is enabled.
            if (element instanceof RuleGroup) return false;
            final DetectionRule rule = (DetectionRule) element;
            return !DetectorPreferencePage2.isDisabled(rule);
         }
      };
   }

   /************************************************************************************************************************
    * Implements rule enablement. If the user toggles enablement, we prepend the prefix "disabled: " to the detector
    * property. If a rule had previously been disabled, the prefix gets stripped away. The _changed flag is set to true,
    * even if the user deactivates it and then reactivates it again.
    *
    * @return A ICheckStateListener to control rule enablement.
    ************************************************************************************************************************/
   private ICheckStateListener createOverviewCheckStateListener() {
      return new ICheckStateListener() {
         @Override
         public void checkStateChanged(final CheckStateChangedEvent event) {
            final Object element = event.getElement();
            if (element instanceof RuleGroup) {
               // Group rows are not toggleable. isChecked always returns false,
               // so just undo whatever the user just did.
               DetectorPreferencePage2.this._overview.setChecked(element, false);
               return;
            }
            final DetectionRule rule = (DetectionRule) element;
            final String detector = rule._props.getProperty("detector");
            if (detector == null) {
               // A rule with no detector property counts as enabled and cannot be disabled.
               DetectorPreferencePage2.this._overview.setChecked(element, true);
               return;
            }
            // Toggles the rule: a detector not already in disabled form gets the prefix, so "Foo"
            // becomes "disabled: Foo". Otherwise the captured original is restored.
            if (!detector.matches(DISABLED_REGEX)) {
               rule._props.setProperty("detector", DetectorPreferencePage2.DISABLED_PREFIX + detector);
            } else {
               // Strip off disabled prefix.
               final Matcher m = Pattern.compile(DISABLED_REGEX).matcher(detector);
               // find succeeds here because matches has already succeeded on the same string, so
               // group(1) is available.
               m.find();
               rule._props.setProperty("detector", m.group(1));
            }
            rule._changed = true; // Even though it could be set to true already, forces the Rule to be written to disk.
            DetectorPreferencePage2.this._overview.refresh();
            DetectorPreferencePage2.this._specific.refresh();
            ASMPreferencePageFamily.getInstance().setDirty(DetectorPreferencePage2.this);
         }
      };
   }

   /************************************************************************************************************************
    * Convenience method for getting the currently selected DetectionRule from the overview panel.
    *
    * @return The DetectionRule currently selected in the overview panel, or null if no rule is selected.
    ************************************************************************************************************************/
   private DetectionRule getSelectedDetectionRule() {
      // Returns null both when nothing is selected and when a group row is selected.
      final Object first = ((TreeSelection) this._overview.getSelection()).getFirstElement();
      return first instanceof DetectionRule ? (DetectionRule) first : null;
   }

   // ===================================================================================================================
   // THE SPECIFIC RULE PANEL, WHICH SHOWS INTERNALS ABOUT A PARTICULAR DETECTOR.

   /************************************************************************************************************************
    * Creates a panel showing the details of the rule selected in the overview panel.
    *
    * @param parent The container being added to.
    ************************************************************************************************************************/
   private void createSpecificRuleTable(final Composite parent) {
      // Create panel.
      final Composite s_parent = new Composite(parent, SWT.NONE);
      s_parent.setLayout(new GridLayout(2, false));
      final Composite s_tree = new Composite(s_parent, SWT.NONE);
      final TreeColumnLayout layout = new TreeColumnLayout();
      s_tree.setLayout(new TreeColumnLayout());

      // Various configuration steps.
      final GridData s_grid = new GridData(SWT.FILL, SWT.FILL, true, true);
      s_grid.heightHint = 200;
      s_grid.widthHint = 500;
      s_tree.setLayoutData(s_grid);
      this._specific = new TreeViewer(s_tree, SWT.MULTI | SWT.BORDER | SWT.FULL_SELECTION);
      this._specific.setContentProvider(this.createSpecificContentProvider());
      this._specific.setSorter(this.createSpecificViewerSorter());
      this._specific.getTree().setLinesVisible(true);
      this._specific.getTree().setHeaderVisible(true);
      // -1 sets every feature bit of the editor.
      TreeViewerEditor.create(this._specific, new DoubleClickColumnViewerEditorActivationStrategy(this._specific), -1);

      // Add panel columns.
      TreeViewerColumn c = new TreeViewerColumn(this._specific, SWT.NONE);
      c.getColumn().setText(TextFactory.getText("Parameter"));
      c.setLabelProvider(this.createSpecificLabelProvider(true));
      layout.setColumnData(c.getColumn(), new ColumnWeightData(25, true));
      c.setEditingSupport(new KeyEditingSupport());
      c = new TreeViewerColumn(this._specific, SWT.NONE);
      c.getColumn().setText(TextFactory.getText("Value"));
      c.setLabelProvider(this.createSpecificLabelProvider(false));
      layout.setColumnData(c.getColumn(), new ColumnWeightData(75, true));
      c.setEditingSupport(new ValueEditingSupport());

      // Create buttons.
      final Composite s_buttons = new Composite(s_parent, SWT.NONE);
      s_buttons.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true));
      s_buttons.setLayout(new GridLayout(1, false));
      Button b = new Button(s_buttons, SWT.PUSH);
      b.setText(TextFactory.getText("Add"));
      b.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
      b.addSelectionListener(new SelectionListener() {
         @Override
         public void widgetSelected(final SelectionEvent e) {
            final DetectionRule rule = DetectorPreferencePage2.this.getSelectedDetectionRule();
            if (rule == null) {
               return;
            }
            // Adds a placeholder parameter with an empty key and an empty value. A second Add sets
            // the same "" key, so only one placeholder can exist at a time.
            // KeyEditingSupport.setValue removes the "" key once the user names it.
            rule._props.setProperty("", "");
            DetectorPreferencePage2.this._specific.refresh();
            // The refresh must come first so the "" row exists in the viewer before editElement
            // looks for it.
            DetectorPreferencePage2.this._specific.editElement("", 0);
         }

         @Override
         public void widgetDefaultSelected(final SelectionEvent e) {
            // Do nothing.
         }
      });
      b = new Button(s_buttons, SWT.PUSH);
      b.setText(TextFactory.getText("Remove"));
      b.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
      b.addSelectionListener(new SelectionListener() {
         @Override
         public void widgetSelected(final SelectionEvent e) {
            final DetectionRule rule = DetectorPreferencePage2.this.getSelectedDetectionRule();
            if (rule == null) {
               return;
            }
            final TreeSelection selection = (TreeSelection) DetectorPreferencePage2.this._specific.getSelection();
            for (final Object o : selection.toList()) {
               rule._props.remove(o);
            }
            // Marks the rule as changed so the removed parameters are written out with it.
            rule._changed = true;
            DetectorPreferencePage2.this._overview.refresh();
            DetectorPreferencePage2.this._specific.refresh();
            ASMPreferencePageFamily.getInstance().setDirty(DetectorPreferencePage2.this);
         }

         @Override
         public void widgetDefaultSelected(final SelectionEvent e) {
            // Do nothing.
         }
      });
   }

   /************************************************************************************************************************
    * The BOGUS object creates a blank row in the table, which the user can edit to enter a new parameter.
    ************************************************************************************************************************/
   private static final Object BOGUS = new Object();

   /************************************************************************************************************************
    * The STATUS object displays the overall validity of the rule's parameters.
    ************************************************************************************************************************/
   private static final Object STATUS = new Object();

   /**
    * This is prepended to the detector value to disable a rule; DISABLED_REGEX recognises it and
    * recovers the original value.
    */
   private static final String DISABLED_PREFIX = "disabled: ";
   /**
    * Matches a whole detector value made of DISABLED_PREFIX plus the original, and captures the
    * original in group 1: "disabled: Foo" gives "Foo". Both quantifiers are possessive, so the
    * whitespace run is never given back and at least one more character must follow it. A bare
    * "disabled: " therefore does not count as disabled, and "disabled:Foo" with no whitespace does
    * not either.
    */
   private static final String DISABLED_REGEX = "^disabled:\\s++(.++)$";

   /************************************************************************************************************************
    * Group name for rules whose source.app is one of the "(no-transactions)" or "(no-test-case)" markers.
    ************************************************************************************************************************/
   private static final String GROUP_UNSPECIFIED = "Unspecified";

   private DetectionRulesModel _detection_rules;
   private CheckboxTreeViewer _overview;
   private TreeViewer _specific;
   private Button _revert_button;
   private Button _duplicate_button;
   private Button _delete_button;

   /************************************************************************************************************************
    * Populates the rule detail panel, where specific parameters for a rule can be read and modified.
    * @return A ITreeContentProvider instance to populate the JFace table with data.
    ************************************************************************************************************************/
   private IContentProvider createSpecificContentProvider() {
      return new ITreeContentProvider() {
         @Override
         public void inputChanged(final Viewer viewer, final Object oldInput, final Object newInput) {
         }

         @Override
         public void dispose() {
         }

         @SuppressWarnings("unqualified-field-access")
         @Override
         public Object[] getElements(final Object inputElement) {
            final DetectionRule rule = (DetectionRule) inputElement;
            final List<Object> result = new ArrayList<>();
            // Gives one row per parameter key, followed by the blank row for adding a parameter
            // and then the status row. The two sentinel rows are compared by identity everywhere.
            result.addAll(rule._props.keySet());
            result.add(BOGUS);
            result.add(STATUS);
            return result.toArray();
         }

         @Override
         public Object[] getChildren(final Object parentElement) {
            return new Object[0];
         }

         @Override
         public Object getParent(final Object element) {
            return null;
         }

         @Override
         public boolean hasChildren(final Object element) {
            return false;
         }
      };
   }

   /************************************************************************************************************************
    * Renders text and color data elements in the rule detail panel's cells: the blank row, the validity status row, and
    * the rule parameters, with regular-expression parameters colored by whether they compile.
    *
    * @return A CellLabelProvider instance to render cells of the JFace viewer.
    ************************************************************************************************************************/
   private CellLabelProvider createSpecificLabelProvider(final boolean use_key_column) {
      return new CellLabelProvider() {
         @SuppressWarnings("unqualified-field-access")
         @Override
         public void update(final ViewerCell cell) {
            // Render the cell text.
            if (cell.getElement() == BOGUS) {
               cell.setText(TextFactory.getText("<blank>"));
               cell.setForeground(ColorCache.MED_GREY_BG);
            } else if (cell.getElement() == STATUS) {
               final IStatus status = DetectorPreferencePage2.this.getSelectedDetectionRule().testValidity();
               if (use_key_column) {
                  cell.setText(TextFactory.getText("Status:"));
               } else {
                  cell.setText(status.getMessage());
               }
               // A disabled rule's status row is shown uncoloured whatever its validity.
               if (isDisabled(DetectorPreferencePage2.this.getSelectedDetectionRule())) {
                  cell.setForeground(null);
                  cell.setBackground(null);
               } else if (status.isOK()) {
                  cell.setForeground(ColorCache.GREEN_DARK);
                  cell.setBackground(ColorCache.GREEN_BG);
               } else {
                  cell.setForeground(ColorCache.RED_DARK);
                  cell.setBackground(ColorCache.RED_BG);
               }
            } else {
               final String key = (String) cell.getElement();
               // The key column shows the key, and the value column shows that key's current
               // value.
               final String text = use_key_column ? key : DetectorPreferencePage2.this.getSelectedDetectionRule()._props.getProperty(key);
               cell.setBackground(null);
               cell.setForeground(null);
               cell.setText(text);
            }

            // Check if any regular expressions are associated with the cell. If so, check whether it compiles.
            if (("search.pattern".equals(cell.getElement())) || ("segment.pattern".equals(cell.getElement())) || ("content_type.pattern".equals(cell.getElement()))) {
               final String regex = DetectorPreferencePage2.this.getSelectedDetectionRule()._props.getProperty((String) cell.getElement());
               try {
                  Pattern.compile(regex);
                  cell.setForeground(ColorCache.GREEN_DARK);
                  cell.setBackground(ColorCache.GREEN_BG);
               } catch (final Exception e) {
                  cell.setForeground(ColorCache.RED_DARK);
                  cell.setBackground(ColorCache.RED_BG);
               }
            }
         }
      };
   }

   /************************************************************************************************************************
    * Overrides the default sorter to specially-sort the rows of the rule detail panel.
    *
    * @return A ViewerSorter instance to sort parameters in the rule detail panel.
    ************************************************************************************************************************/
   private ViewerSorter createSpecificViewerSorter() {
      return new ViewerSorter() {
         @Override
         public int category(final Object element) {
            // Sets the row order in the detail panel: detector.name (1), detector (2), the status
            // row (3), all other parameters alphabetically (4), then the blank row (5). The
            // numbers are only compared with each other, so any increasing values would keep this
            // order.
            if (element == STATUS) return 3;
            if (element == BOGUS) return 5;
            if (element instanceof String) {
               final String key = (String) element;
               if ("detector.name".equals(key)) return 1;
               if ("detector".equals(key)) return 2;
            }
            return 4;
         }

         @Override
         public int compare(final Viewer viewer, final Object e1, final Object e2) {
            final int cat1 = this.category(e1);
            final int cat2 = this.category(e2);
            if (cat1 != cat2) {
               // Categories are small positive numbers, so the difference cannot overflow.
               return cat1 - cat2;
            }
            if ((e1 instanceof String) && (e2 instanceof String)) {
               return ((String) e1).compareTo((String) e2);
            }
            return super.compare(viewer, e1, e2);
         }
      };
   }

   // ===================================================================================================================
   // VALIDATION AND SAVING

   /************************************************************************************************************************
    * Implements the user pressing the "OK" button. We use this to save the rules and then run ASM.
    ************************************************************************************************************************/
   @SuppressWarnings("synthetic-access")
   @Override
   public boolean performOk() {
      boolean result = true;
      try {
         // Saving runs under a busy cursor, and any failure opens an error dialog and returns
         // false, which keeps the preference dialog open. super.performOk runs only after a
         // successful save, and ASM runs only after both succeed.
         PlatformUI.getWorkbench().getProgressService().busyCursorWhile(this._detection_rules.getSaver());
      } catch (final Exception e) {
         result &= false;
         ErrorDialog.openError(this.getControl().getShell(), null, null,
               new Status(IStatus.ERROR, "com.dalvinia.wpicore", 0, TextFactory.getText("DetectorPreferencePage.err_save", new Object[] { e.getLocalizedMessage() }), e));
      }
      if (result) {
         result &= super.performOk();
      }
      if (result) {
         result &= ASMPreferencePageFamily.getInstance().runASM(this);
      }
      return result;
   }

   /************************************************************************************************************************
    * Implements the user pressing the "Cancel" button. We use this to discard the changes the user has made.
    ************************************************************************************************************************/
   @Override
   public boolean performCancel() {
      // Discards the edits in the model before the page's default cancel handling runs.
      this._detection_rules.cancelEdits();
      return super.performCancel();
   }

   /************************************************************************************************************************
    * Reads the list of rules, if not already read, and returns it. Load failures get logged, but not blocking.
    *
    * @return A DetectionRules instance describing the active rules.
    ************************************************************************************************************************/
   @SuppressWarnings("synthetic-access")
   private DetectionRulesModel getDetectionRules() {
      // The rules are loaded once per page. A failed load is only logged, and the page continues
      // with whatever the model holds.
      if (this._detection_rules == null) {
         this._detection_rules = new DetectionRulesModel();
         try {
            this._detection_rules.loadRules(new NullProgressMonitor());
         } catch (final IOException e) {
            Debug.log.out("Failed to load custom detection rules.", e);
         }
      }
      return this._detection_rules;
   }

   /************************************************************************************************************************
    * Selects the DetectionRule whose name matches the given name exactly, or failing that, contains it (using a
    * case-insensitive match) and scrolls the overview panel right near it.
    *
    * @param ruleName The rule to select.
    ************************************************************************************************************************/
   private void selectRuleByName(final String ruleName) {
      // Ignore a missing name or unloaded rules.
      if ((ruleName == null) || (this._detection_rules == null)) return;

      // Select the named rule by exact match, if found.
      for (final DetectionRule rule : this._detection_rules._active_rules) {
         // All exact matches are tried before any substring match. With rules "Login Page" and
         // "Login", a request for "Login" picks "Login" whatever the list order. A request for
         // "login" has no exact match and takes the first rule in model order whose name contains
         // it, ignoring case.
         if (ruleName.equals(rule.getName())) {
            this._overview.setSelection(new StructuredSelection(rule), true);
            return;
         }
      }

      // If there's not an exact match, select a rule that's a case-insensitive, substring match of that name.
      for (final DetectionRule rule : this._detection_rules._active_rules) {
         if ((rule.getName() != null) && (rule.getName().toLowerCase().contains(ruleName.toLowerCase()))) {
            this._overview.setSelection(new StructuredSelection(rule), true);
            return;
         }
      }
   }

   // ===================================================================================================================
   // MISCELLANEOUS SUPPORT

   private static final String GROUP_SYSTEM = "System";

   /************************************************************************************************************************
    * Top-level node in the overview table. The group name is the application a rule's source.app names, or one of the
    * fixed names "System" and "Unspecified"; the rules listed underneath belong to that group.
    ************************************************************************************************************************/
   private static class RuleGroup {
      final String        name;
      final List<DetectionRule> rules;
      RuleGroup(final String name, final List<DetectionRule> rules) {
         this.name = name;
         this.rules = rules;
      }
      @Override
      public int hashCode() {
         // Equality and hash rest on the name alone, so the fresh RuleGroup objects built on each
         // refresh compare equal to the ones already in the tree. The name is never null because
         // groupKeyFor always returns a value.
         return this.name.hashCode();
      }
      @Override
      public boolean equals(final Object o) {
         if (o instanceof RuleGroup && ((RuleGroup) o).name.equals(this.name)) return true;
         return false;
      }
   }

   /************************************************************************************************************************
    * Returns the group a rule belongs under in the overview tree. Rules with a missing or blank source.app land in
    * "System"; the "(no-transactions)" and "(no-test-case)" markers land in "Unspecified"; any other value is used as the
    * group name.
    ************************************************************************************************************************/
   private static String groupKeyFor(final DetectionRule rule) {
      final String src = rule._props.getProperty("source.app");
      // Examples: a missing or empty source.app goes to "System", "(no-test-case)" goes to
      // "Unspecified", and "Shop" goes to "Shop". A rule whose source.app is literally "System" or
      // "Unspecified" joins that fixed group.
      if (src == null || src.isEmpty()) return GROUP_SYSTEM;
      if ("(no-transactions)".equals(src) || "(no-test-case)".equals(src)) return GROUP_UNSPECIFIED;
      return src;
   }

   /************************************************************************************************************************
    * Buckets the current detection-rules list into RuleGroup entries in first-seen insertion order. The resulting array is
    * what the overview tree's ITreeContentProvider hands back from getElements(). Member order inside each group
    * reflects the model's _active_rules ordering.
    ************************************************************************************************************************/
   private RuleGroup[] buildGroups() {
      // Insertion order is first-seen order; the viewer's sorter reorders the groups afterwards. A
      // group is only created when a rule falls into it, so every group holds at least one rule.
      final LinkedHashMap<String, List<DetectionRule>> buckets = new LinkedHashMap<>();
      for (final DetectionRule rule : this._detection_rules._active_rules) {
         final String key = groupKeyFor(rule);
         List<DetectionRule> list = buckets.get(key);
         if (list == null) {
            list = new ArrayList<>();
            buckets.put(key, list);
         }
         list.add(rule);
      }
      final RuleGroup[] groups = new RuleGroup[buckets.size()];
      int i = 0;
      for (final Map.Entry<String, List<DetectionRule>> e : buckets.entrySet()) {
         groups[i++] = new RuleGroup(e.getKey(), e.getValue());
      }
      return groups;
   }

   /************************************************************************************************************************
    * This class implements the first column of the rule detail panel.
    ************************************************************************************************************************/
   private class KeyEditingSupport extends EditingSupport {
      @SuppressWarnings("synthetic-access")
      public KeyEditingSupport() {
         super(DetectorPreferencePage2.this._specific);
      }

      @SuppressWarnings("synthetic-access")
      @Override
      public CellEditor getCellEditor(final Object element) {
         return new TextCellEditor(DetectorPreferencePage2.this._specific.getTree());
      }

      @SuppressWarnings("synthetic-access")
      @Override
      public boolean canEdit(final Object element) {
         // The status row and the detector.name and detector keys cannot be renamed. The blank row
         // is editable here so that a new key can be typed into it.
         if ((element == STATUS) || ("detector.name".equals(element)) || ("detector".equals(element))) {
            return false;
         }
         return true;
      }

      @SuppressWarnings("unqualified-field-access")
      @Override
      public Object getValue(final Object element) {
         // Remembers the rule that is selected when editing starts; the writes below go to this
         // rule.
         this._rule = DetectorPreferencePage2.this.getSelectedDetectionRule();
         if (element == BOGUS) {
            return "";
         }
         return (String) element;
      }

      @SuppressWarnings("synthetic-access")
      @Override
      public void setValue(final Object element, final Object value) {
         ASMPreferencePageFamily.getInstance().setDirty(DetectorPreferencePage2.this);

         // Check if we're adding a new parameter.
         final String new_key = (String) value;
         // A blank row left empty or containing only whitespace adds nothing.
         if ((element == BOGUS) && (new_key.matches("\\s*"))) {
            return; // Ignore blank values.
         }
         if ((element == BOGUS) && (!new_key.matches("\\s*"))) {
            // A newly named parameter starts with an empty value, and its value cell is opened
            // next.
            this._rule._props.setProperty(new_key, "");
            DetectorPreferencePage2.this._overview.refresh();
            DetectorPreferencePage2.this._specific.refresh();
            DetectorPreferencePage2.this.keyNeedsValue(new_key);
            return; // User wants to insert new key.
         }

         // Check if nothing's changed.
         final String old_key = (String) element;
         if (new_key.equals(old_key)) {
            return;
         }

         // Do a wholesale replacement of the key.
         DetectorPreferencePage2.this.getSelectedDetectionRule()._changed = true;
         // The value is copied to the new key before the old key is removed. A missing old value
         // becomes "".
         String previous_value = this._rule._props.getProperty(old_key);
         if (previous_value == null) {
            previous_value = "";
         }
         this._rule._props.setProperty(new_key, previous_value);
         // Drops the placeholder added by the Add button when that placeholder was the row being
         // renamed; otherwise nothing is removed.
         this._rule._props.remove(""); // We might have been editing the placeholding key. This ensures it goes away.
         this._rule._props.remove(old_key); // Remove whatever key we just edited.
         // The edited key no longer exists, so the old selection would point at a row that has
         // gone.
         DetectorPreferencePage2.this._specific.setSelection(null);
         DetectorPreferencePage2.this._overview.refresh();
         DetectorPreferencePage2.this._specific.refresh();
         // Only a renamed placeholder with no value yet sends focus on to its value cell. Renaming
         // a real parameter keeps its value and stops here.
         if (("".equals(old_key)) && (("".equals(previous_value) || (previous_value == null)))) {
            DetectorPreferencePage2.this.keyNeedsValue(new_key);
         }
      }

      private DetectionRule _rule = null;
   }

   /************************************************************************************************************************
    * This class implements the second column of the rule detail panel.
    ************************************************************************************************************************/
   @SuppressWarnings("synthetic-access")
   private class ValueEditingSupport extends EditingSupport {
      public ValueEditingSupport() {
         super(DetectorPreferencePage2.this._specific);
      }

      @Override
      public CellEditor getCellEditor(final Object element) {
         return new TextCellEditor(DetectorPreferencePage2.this._specific.getTree());
      }

      @Override
      public boolean canEdit(final Object element) {
         // The blank row has no value until a key is given, and the status row is for display
         // only.
         if ((element == BOGUS) || (element == STATUS)) {
            return false;
         }
         return true;
      }

      @SuppressWarnings("unqualified-field-access")
      @Override
      public Object getValue(final Object element) {
         this._rule = DetectorPreferencePage2.this.getSelectedDetectionRule();
         if (element == BOGUS) {
            return "";
         }
         return DetectorPreferencePage2.this.getSelectedDetectionRule()._props.getProperty((String) element);
      }

      @Override
      public void setValue(final Object element, final Object value) {
         ASMPreferencePageFamily.getInstance().setDirty(DetectorPreferencePage2.this);

         // Refuse a detector.name that is already used by a rule.
         if ("detector.name".equals(element)) {
            // A null value leaves the parameter untouched.
            if (value == null) {
               return;
            }
            // The scan includes the rule being edited, so re-entering its current name also
            // returns early, which changes nothing. For example, with rules named "A" and "B",
            // renaming "B" to "A" is silently refused and "B" stays.
            for (final DetectionRule other : DetectorPreferencePage2.this._detection_rules._active_rules) {
               if (value.equals(other._props.get("detector.name"))) {
                  return;
               }
            }
         }

         // Make replacement.
         this._rule._props.setProperty((String) element, (String) value);
         this._rule._changed = true;
         DetectorPreferencePage2.this._overview.refresh();
         DetectorPreferencePage2.this._specific.refresh();
      }

      private DetectionRule _rule = null;
   }

   /************************************************************************************************************************
    * When the user changes a label, we use this command to force the control over to the text editor to type in a value in
    * the second column.
    *
    * @param new_key The key they are shifting over to.
    ************************************************************************************************************************/
   private void keyNeedsValue(final String new_key) {
      // This is deferred so that the cell editor which triggered it finishes applying its value
      // before the Value cell (column 1) of new_key is opened.
      this.getShell().getDisplay().asyncExec(new Runnable() {
         @Override
         public void run() {
            DetectorPreferencePage2.this._specific.editElement(new_key, 1);
         }
      });
   }
}
