/*
 * Holds the testcase editor's view preferences and moves them between an IMemento and a live
 * editor pane. These are column visibility, the displayed replay, the two transaction-filter
 * toggles and the chosen URL viewers. Defaults come from SystemProperties, restore overwrites them
 * from a memento, setEditor attaches the pane and initializes the column handler, and
 * applySelections pushes the stored values into the pane. save first pulls the current values from
 * the pane when one is attached and then writes them. applySelections needs setEditor to have been
 * called, and after dispose, save writes the last stored values.
 */
package com.dalvinia.plugin.wpicore.editors.testcase;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.HTTPTestCaseReplay;
import com.webperfcenter.trainer.model.SystemProperties;
import com.dalvinia.plugin.wpicore.widgets.urlviewer.StackedSelectableUrlViewer;
import com.dalvinia.plugin.wpicore.widgets.urlviewer.UrlViewerFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.action.IAction;
import org.eclipse.ui.IMemento;

class EditorPreferencesManager {

   public EditorPreferencesManager() {
      _column_handler = new ColumnPreferenceHandler();
      SystemProperties sysprops = SystemProperties.getInstance();
      _show_can_txns = sysprops.getShowInterceptsInEditor();
      _show_pending_txns = sysprops.getShowPendingActivityInEditor();
   }

   /**
    * Restore the preferences
    * @param memento
    */
   public void restore(IMemento memento) {
      Map<String, Boolean> column_selections = new HashMap<String, Boolean>();
      // A column entry without a name is skipped. A missing visibility value is stored as null and
      // passed on to the column handler.
      for(IMemento column : memento.getChildren(MEMENTO_TYPE_COLUMN)) {
         String name = column.getString(MEMENTO_ID_COLUMN_NAME);
         if (name == null)
            continue;
         Boolean visible = column.getBoolean(MEMENTO_ID_COLUMN_VISIBLITY);
         column_selections.put(name, visible);
      }
      _column_handler.restoreVisibilitySelections(column_selections);
      
      // This is null when the memento has no replay entry, which later means the root testcase is
      // shown.
      _selected_replay = memento.getString(MEMENTO_ID_REPLAY);
      
      // Missing keys keep the defaults set from SystemProperties in the constructor.
      Boolean showcan = memento.getBoolean(MEMENTO_ID_SHOW_CAN);
      if (showcan != null)
         _show_can_txns = showcan;
      
      Boolean showpending = memento.getBoolean(MEMENTO_ID_SHOW_PENDING);
      if (showpending != null)
         _show_pending_txns = showpending;
      
      // The list is replaced on each restore. It keeps only viewer entries marked selected that
      // have an id, in memento order, which applySelections treats as priority order.
      _selected_viewers = new ArrayList<String>();
      for (IMemento viewer : memento.getChildren(MEMENTO_TYPE_VIEWER)) {
         Boolean selected = viewer.getBoolean(MEMENTO_ID_VIEWER_SELECTED);
         if (Boolean.TRUE.equals(selected)) {
            String id = viewer.getString(MEMENTO_ID_VIEWER_ID);
            if (id != null)
               _selected_viewers.add(id);
         }
      }
   }
   
   /**
    * Save the preferences
    * @param memento
    */
   public void save(IMemento memento) {
      // Columns with a null visibility are not written, so restore sees no entry for them.
      for(Map.Entry<String, Boolean> me : _column_handler.getVisibilitySelections().entrySet()) {
         Boolean value = me.getValue();
         if (value == null)
            continue;
         IMemento column = memento.createChild(MEMENTO_TYPE_COLUMN);
         column.putString(MEMENTO_ID_COLUMN_NAME, me.getKey());
         column.putBoolean(MEMENTO_ID_COLUMN_VISIBLITY, value);
      }
      
      // Without an attached editor, the values from restore or the constructor are written
      // unchanged.
      if (_editor != null) {
         HTTPTestCaseReplay replay = _editor.getTestcaseSelection().getDisplayedReplay();
         if (replay != null)
            _selected_replay = replay.getName();
         else
            _selected_replay = null;
         
         _show_can_txns = _editor._show_can_transactions.isChecked();
         _show_pending_txns = _editor._show_pending_transactions.isChecked();
         
         Collection<UrlViewerFactory> selected_viewer = _editor.getSelectableViewer().getSelectedViewer();
         // An empty viewer selection keeps the previous list instead of clearing it.
         if (!selected_viewer.isEmpty()) {
            _selected_viewers = new ArrayList<String>(selected_viewer.size());
            for (UrlViewerFactory uvf : selected_viewer)
               _selected_viewers.add(uvf.getId());
         }
      }
      memento.putString(MEMENTO_ID_REPLAY, _selected_replay);
      memento.putBoolean(MEMENTO_ID_SHOW_CAN, _show_can_txns);
      memento.putBoolean(MEMENTO_ID_SHOW_PENDING, _show_pending_txns);
      
      // Every stored viewer is written with Selected set to true, which matches the filter restore
      // applies.
      for (String selectedviewer : _selected_viewers) {
         IMemento viewermomento = memento.createChild(MEMENTO_TYPE_VIEWER);
         viewermomento.putString(MEMENTO_ID_VIEWER_ID, selectedviewer);
         viewermomento.putBoolean(MEMENTO_ID_VIEWER_SELECTED, true);
      }
   }
   
   /**
    * This must run before applySelections, which throws if no editor is set.
    */
   public void setEditor(TestcaseEditorPane editor) {
      Assert.isNotNull(editor);
      _editor = editor;
      _column_handler.initialize(editor);
   }

   /**
    * Detaching the editor makes later save calls write only the cached values.
    */
   public void dispose() {
      _editor = null;
      _column_handler.dispose();
   }   
   
   /**
    * Apply the preference settings to the editor.
    */
   public void applySelections() {
      if (_editor == null)
         throw new IllegalStateException();
      
      _editor._show_can_transactions.setState(_show_can_txns);
      _editor._show_pending_transactions.setState(_show_pending_txns);      
      
      boolean viewer_selected = false;
      Map<String, IAction> viewactions = SwitchViewModeActionGroup.createActionMap(
            _editor.getSelectableViewer().getSelectionActions()); 
      // Only the first stored id whose action still exists is checked and run, and the later ids
      // are ignored. For example, with [a, b] where a no longer exists, b is activated. If none
      // match, viewer 0 is used.
      for (String viewerid : _selected_viewers) {
         String actionid = StackedSelectableUrlViewer.toActionId(viewerid);
         IAction action = viewactions.get(actionid);
         if (action != null) {
            action.setChecked(true);
            action.run();
            viewer_selected = true;
            break;
         }
      }
      if (!viewer_selected) {
         // Fall back to the first viewer
         _editor.getSelectableViewer().setActiveViewer(0);
      }
      
      HTTPTestCase roottc = _editor.getCoreData().testcase;
      HTTPTestCaseReplay replay = null;
      // The replay is found by name. A null name, or a lookup that gives null, falls back to
      // showing the root testcase.
      if (_selected_replay != null)
         replay = roottc.getReplay(_selected_replay);

      TestcaseSelectionContext tcselector = _editor.getTestcaseSelection();
      HTTPTestCase targettc = roottc;
      if (replay != null) {
         tcselector.showReplay(replay);
         targettc = replay.getTestcase();
      } else
         tcselector.showTestcase();      
      
      // The URL viewer gets a one-element set holding the testcase being displayed, either the
      // replay's testcase or the root.
      _editor.getUrlViewer().setInput(Collections.singleton(targettc));
   }
   
   public ColumnPreferenceHandler getColumnHandler() {
      return _column_handler;
   }
   
   private final ColumnPreferenceHandler _column_handler;
   private String _selected_replay;
   private boolean _show_can_txns;
   private boolean _show_pending_txns;
   /**
    * The default is an empty immutable list, so save and applySelections loop over nothing before
    * any restore. The list is only ever replaced, never added to in place.
    */
   private List<String> _selected_viewers = Collections.emptyList();
   private TestcaseEditorPane _editor;

   /**
    * These keys name entries in saved mementos, so changing one stops earlier saved states from
    * being read back.
    */
   private static final String MEMENTO_TYPE_COLUMN = "Column";
   private static final String MEMENTO_ID_COLUMN_NAME = "Name";
   private static final String MEMENTO_ID_COLUMN_VISIBLITY = "Visible";
   private static final String MEMENTO_ID_REPLAY = "Replay";
   private static final String MEMENTO_ID_SHOW_CAN = "ShowCAN";
   private static final String MEMENTO_ID_SHOW_PENDING = "ShowPending";
   private static final String MEMENTO_TYPE_VIEWER = "Viewer";
   private static final String MEMENTO_ID_VIEWER_ID = "ID";
   private static final String MEMENTO_ID_VIEWER_SELECTED = "Selected";
}
