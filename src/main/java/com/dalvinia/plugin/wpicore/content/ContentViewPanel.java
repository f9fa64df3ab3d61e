/*
 * Builds a panel of bottom tabs, one tab for each viewer created from the configuration elements
 * of an extension point, and sends each displayed transaction to every viewer that can show it.
 * The constructor creates the viewers and builds a control at once for each viewer that does not
 * ask to create on selection. showTransaction fills or clears each viewer, enables or disables it,
 * and picks a best tab by confidence. showTab keeps _last_selected_tab in step with the folder,
 * disposes the lazily built control of the tab being left and builds one for the tab being
 * entered. Manual mode keeps the user's tab choice across transactions.
 */
package com.dalvinia.plugin.wpicore.content;

import com.webperfcenter.util.Debug;
import com.webperfcenter.util.DebugProperties;
import com.dalvinia.plugin.wpicore.WpiCore;
import com.dalvinia.plugin.wpicore.selections.iTransactionSelection;
import com.dalvinia.swt.BorderLayout;

import java.util.ArrayList;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.Status;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class ContentViewPanel extends Composite
{
  private boolean _show_response = true;
  /**
   * Holds -1 until the first showTab call; otherwise it is an index valid for both _viewers and
   * the folder items. Only showTab writes it.
   */
  private int _last_selected_tab = -1;
  private boolean _manual_mode = false;
  /**
   * Index i here matches folder tab i, because the constructor adds a viewer and its tab item in
   * the same step.
   */
  private TypedContentViewer _viewers[];
  CTabFolder _folder;
  private final IContentView _view;
  static final String CONFIG_ELEMENT_CLASS   = "class";
  static final String CONFIG_ELEMENT_TITLE   = "title";
  static final String CONFIG_ELEMENT_TOOLTIP = "tooltip";
  /**
   * A static switch read once, when the class loads, that turns on the trace logging used
   * throughout.
   */
  public static boolean _debug_update = DebugProperties.getDebugState("ContentViewPanel.updates");

  public ContentViewPanel(Composite parent, IContentView view, IExtensionPoint tabconfig)
  {
    super(parent, SWT.NONE);
    _view = view;
    setLayout(new BorderLayout(0,0));
    
    _folder = new CTabFolder(this, SWT.BOTTOM);
    _folder.setLayoutData(BorderLayout.CENTER);
    _folder.setSimple(true);
    _folder.setUnselectedCloseVisible(false);
    _folder.setBorderVisible(false);
    
    IConfigurationElement viewconfigs[] = tabconfig.getConfigurationElements();
    ArrayList<TypedContentViewer> viewers = new ArrayList<TypedContentViewer>(viewconfigs.length);
    
    for(IConfigurationElement viewconfig : viewconfigs)
    {
      try
      {
        // Creates an instance of the class named in the "class" attribute. If that class is not a
        // TypedContentViewer, the cast throws ClassCastException, caught below, and no tab is
        // added.
        TypedContentViewer viewer = (TypedContentViewer)viewconfig.createExecutableExtension(CONFIG_ELEMENT_CLASS);
        if(viewer != null)
        {
          // The viewer is added in the same step as its CTabItem, which keeps the two index
          // sequences aligned.
          viewers.add(viewer);

          CTabItem item = new CTabItem(_folder, SWT.NONE);
          item.setText(viewconfig.getAttribute(CONFIG_ELEMENT_TITLE));
          item.setToolTipText(viewconfig.getAttribute(CONFIG_ELEMENT_TOOLTIP));

          // Viewers built on selection leave the tab without a control until showTab creates one.
          if(!viewer.createOnSelect())
          {
            Control ctrl = viewer.createControl(_folder, view);
            view.attachControlListeners(viewer, ctrl);
            item.setControl(ctrl);
          }
        }
      }
      catch(CoreException ce)
      {
        // Logging and moving on skips only this entry; the remaining configuration elements still
        // load.
        WpiCore.getDefault().getLog().log(
            new Status(Status.WARNING, "com.dalvinia.wpicore", 2, "Unable to create Content Viewer", ce));
      }
      catch(ClassCastException cce)
      {
        WpiCore.getDefault().getLog().log(
            new Status(Status.WARNING, "com.dalvinia.wpicore", 2, "Invalid entry in Content Viewer configuration for point: "
                                                             + tabconfig.getSimpleIdentifier(), cce));
      }
    }
    
    _viewers = viewers.toArray(new TypedContentViewer[viewers.size()]);
    _folder.addSelectionListener(new SelectionAdapter()
    {

      @Override
      public void widgetSelected(SelectionEvent evt)
      {
        // A user's click goes through showTab, so lazy controls are built and the old tab's
        // control is disposed.
        showTab(_folder.getSelectionIndex());
      }
    });
  }

  /** Sets whether the viewers show the response. */
  public void setShowReponse(boolean show)
  {
    _show_response = show;
    for(TypedContentViewer viewer : _viewers)
      viewer.setShowResponse(_show_response);
  }

  protected void exportContent(Shell shell, iTransactionSelection selection)
  {
    // Uses the viewer of the last selected tab; nothing is exported before any tab has been shown.
    TypedContentViewer viewer = getActiveViewer();
    if(viewer != null)
      viewer.exportContent(shell, selection);
  }

  public void showTransaction(iTransactionSelection selection)
  {
    if(_debug_update)
      Debug.log.out("ContentViewPanel.showTransaction() - show content: "
                    + selection.getRequest().getFullURL(selection.getTransaction().isSecure()));

    // The first compatible viewer wins, and the first preferred viewer overrides it. Example:
    // viewer 0 viewable, viewers 1 and 2 viewable and preferred; after i=0 the best is 0 at
    // confidence 1, after i=1 it is 1 at confidence 2, and at i=2 confidence is already 2, so the
    // best stays 1.
    int best_viewer_index = -1;
    int autoview_confidence = AUTOVIEW_CONFIDENCE_NONE;
    for(int i = 0; i < _viewers.length; ++i)
    {
      boolean viewable;
      try
      {
        // A viewer that throws is treated as unable to show the selection, so one faulty viewer
        // cannot stop the others from being updated.
        viewable = _viewers[i].isViewable(selection);
      }
      catch(RuntimeException re)
      {
        Debug.log.out("Exception in isViewable - assuming non viewable", re);
        viewable = false;
      }
      
      if(viewable)
      {
        if(_debug_update)
          Debug.log.out("ContentViewPanel.showTransaction() - show content in tab " + i);
        // Every viewable viewer gets the content, not only the chosen one, so switching tabs later
        // shows the current transaction.
        _viewers[i].showContent(selection);
        if(autoview_confidence < AUTOVIEW_CONFIDENCE_COMPATIBLE)
        {
          best_viewer_index = i;
          autoview_confidence = AUTOVIEW_CONFIDENCE_COMPATIBLE;
        }
        if(_viewers[i].isPreferred(selection))
        {
          if(autoview_confidence < AUTOVIEW_CONFIDENCE_PREFERRED)
          {
            best_viewer_index = i;
            autoview_confidence = AUTOVIEW_CONFIDENCE_PREFERRED;
          }
        }
      }
      else
      {
        _viewers[i].clearViewer();
      }
      _viewers[i].setEnabled(viewable);
    }

    // A tab switch happens only when some viewer can show the selection; in manual mode it also
    // needs that no tab is selected yet.
    if((autoview_confidence > AUTOVIEW_CONFIDENCE_NONE)
       && ((!_manual_mode) || (_folder.getSelectionIndex() < 0)))
      showTab(best_viewer_index);
  }

  /**
   * The comparisons above rely on the order NONE < COMPATIBLE < PREFERRED.
   */
  private static int AUTOVIEW_CONFIDENCE_NONE = 0;
  private static int AUTOVIEW_CONFIDENCE_COMPATIBLE = 1;
  private static int AUTOVIEW_CONFIDENCE_PREFERRED = 2;

  /**
   * index must be valid for _viewers; -1 would fail on the array access. When called from the
   * folder's selection listener, the folder already shows index, so setSelection is skipped.
   */
  void showTab(final int index)
  {
    if(_folder.getSelectionIndex() != index)
      _folder.setSelection(index);

    if(_debug_update)
      Debug.log.out("ContentViewPanel.showTab() - switching to tab " + index);

    TypedContentViewer oldViewer = null;
    
    /* Dispose of last control if configured to create on selection (ie: possible memory hit)
     */
    
    if(_last_selected_tab != index)
    {
      if(_last_selected_tab != -1)
      {
        oldViewer = _viewers[_last_selected_tab];
        oldViewer.setSelected(false);
        // Setting the item's control to null after disposing it is what makes the creation branch
        // below rebuild the control when this tab is entered again.
        if(oldViewer.createOnSelect())
        {
          CTabItem item = _folder.getItem(_last_selected_tab);
          Control ctrl = item.getControl();
          if(ctrl != null && !ctrl.isDisposed())
            ctrl.dispose();
          item.setControl(null);
        }
      }
    }

    TypedContentViewer viewer = _viewers[index];
    viewer.setSelected(true);
    if(viewer.createOnSelect())
    {
      CTabItem item = _folder.getItem(index);
      Control ctrl = item.getControl();
      // An existing control is kept, for example when showTab is called again for the tab that is
      // already selected.
      if(ctrl == null)
      {
        ctrl = viewer.createControl(_folder, _view);
        _view.attachControlListeners(viewer, ctrl);
        item.setControl(ctrl);
      }
    }
    _last_selected_tab = index;
  }
  
  public void clearViewers()
  {
    for(TypedContentViewer viewer : _viewers)
      viewer.clearViewer();
  }

  public void setHexView(boolean state)
  {
    for(TypedContentViewer viewer : _viewers)
    {
      // Only RawContentViewer instances take the hex setting; other viewers ignore it.
      if(viewer instanceof RawContentViewer)
        ((RawContentViewer)viewer).setHexMode(state);
    }
  }
  
  /** Turns manual mode on (true) or off (false). In manual mode, a newly displayed transaction
   * does not switch the selected viewer tab unless no tab is selected yet.
   * @param state true to enable manual mode
   */
  public void setManualMode(boolean state)
  {
    _manual_mode = state;
    
    if(_debug_update)
      Debug.log.out("ContentViewPanel.setManualMode(): " + state);
  }

  public void showTextTab()
  {
    // Selects the first TextContentViewer; if there is none, the selection is unchanged.
    for(int i = 0; i < _viewers.length; ++i)
    {
      if(_viewers[i] instanceof TextContentViewer)
      {
        showTab(i);
        return;
      }
    }
  }
  
  public TypedContentViewer getActiveViewer()
  {
    if(_last_selected_tab >=0 && _last_selected_tab < _viewers.length)
      return _viewers[_last_selected_tab];
    return null;
  }
  
  /** Show the specified content in the viewer. 
   * @param selection The selection to display
   */
  public void showContentOnActiveViewer(iTransactionSelection selection)
  {
    TypedContentViewer viewer = this.getActiveViewer();
    // A null selection, or no tab shown yet, leaves every viewer as it is.
    if(viewer != null && selection != null)
    {
      viewer.showContent(selection);
      if(_debug_update)
        Debug.log.out("ContentViewPanel.showContentOnActiveViewer() - showing content on " + viewer.getClass().getSimpleName());
    }
  }
  
}
