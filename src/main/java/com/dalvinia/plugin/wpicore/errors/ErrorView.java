/*
 * Shows the playback errors of whatever the workbench has selected, and publishes the error picked
 * inside it as this view's own selection. createView makes the view its site's selection provider
 * before building its actions, so that ExcludeErrorAction and _txn_compare subscribe to the
 * notifications from setSelectedError. An ErrorListPanel inside a StackLayout renders the errors.
 * Workbench selections reach showSelection, which passes them to the panel and gives any load test
 * selection to the export, dataset and exclusion actions. Replayer start and stop events reach the
 * panel on the UI thread, and dispose removes the selection-service and Replayer registrations.
 */
package com.dalvinia.plugin.wpicore.errors;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.HTTPTestCaseReplay;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.DebugProperties;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.analyzer.replay.Replayer;
import com.dalvinia.analyzer.replay.ReplayerListener;
import com.dalvinia.datamodel.metrics.loadtest.LoadtestResult;
import com.dalvinia.jface.ShowInAction;
import com.dalvinia.jface.ShowInViewAction;
import com.dalvinia.plugin.wpicore.WpiCore;
import com.dalvinia.plugin.wpicore.compare.TransactionCompareOptions;
import com.dalvinia.plugin.wpicore.editors.testcase.ShowInTestcaseEditorAction;
import com.dalvinia.plugin.wpicore.selections.ISingleTestcaseElementSelection;
import com.dalvinia.plugin.wpicore.selections.PeltaNorSelections;
import com.dalvinia.plugin.wpicore.selections.ResultsSelection;
import com.dalvinia.plugin.wpicore.selections.TestcaseSelection;
import com.dalvinia.plugin.wpicore.selections.TransactionSelection;
import com.dalvinia.plugin.wpicore.selections.WebPageSelection;
import com.dalvinia.plugin.wpicore.selections.iLoadtestSelection;
import com.dalvinia.plugin.wpicore.view.selection.WPSelectionView;

import java.util.List;

import org.eclipse.core.runtime.ListenerList;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.DialogSettings;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.ui.IWorkbenchWindow;

public class ErrorView extends WPSelectionView implements IPropertyChangeListener, ReplayerListener, ISelectionProvider {
	public static final String ID = "com.dalvinia.plugin.wpicore.errors.ErrorView";
	
	/**
	 * Both texts are resolved once per instance, when the view is constructed; singleUnselected is
	 * what getNoDisplayMessage returns.
	 */
	private String unselected 		= TextFactory.getText("ErrorView.unselected");
	private String singleUnselected = TextFactory.getText("ErrorView.single.unselected");
	
	/**
	 * subscribeListeners sets one of these two and nulls the other, and elementRemoved compares
	 * them by identity to notice that the shown element has gone.
	 */
	public HTTPTestCase _selected_testcase;
	private LoadtestResult _selected_results;
	private boolean _viewingURL = true;
	public static boolean _debug_progress	= DebugProperties.getDebugState("ErrorView.progress");
	
	private IDialogSettings _settings;
	public static final String SETTINGS_GROUP	= "ErrorView.SETTINGS";
	public static final String VIEW_URL 			= "view_url";

	private TransactionCompareOptions _txn_compare;
	private ShowInViewAction _show_in_contentview_action;
	private ShowScreenshotAction _show_screenshot_action;
	private ShowHTMLAction _show_html_action;
	private ShowParameterSubstitutionsAction _show_substitutions_action;
	private ExportDatasetValuesAction _export_dataset_values_action;
	private ExcludeErrorAction _exclude_error_action;
	private ManageExclusionRulesAction _manage_exclusion_rules_action;
	private MenuManager _context_menu;
	
	private Action view_all;
	private StackLayout _layout;
	private ErrorListPanel _record_error_panel;
	private Composite _content_area;
	/**
	 * This is the error-level selection the view publishes as an ISelectionProvider. It is
	 * separate from the inherited _selection, which holds the workbench selection being displayed.
	 */
	private ISelection _errSelection;
	/**
	 * Listeners to _errSelection. The list is created in the constructor so that actions can
	 * subscribe during createView, and dispose sets it to null.
	 */
	private ListenerList changeListeners;
	private LoadtestErrorExportAction _export_errors_action;
              			   	
	public ErrorView() {
		super();
		
		changeListeners = new ListenerList();
		
		// The view registers with the Replayer singleton at construction, not in createView, and
		// stays registered until dispose removes it.
		Replayer.getInstance().addReplayerListener(this);
		// An existing settings section is reused. Otherwise a new one is created and added to the
		// plugin's dialog settings, so later lookups under SETTINGS_GROUP find it.
		_settings = WpiCore.getDefault().getDialogSettings().getSection(SETTINGS_GROUP);
		if( _settings==null) {
			_settings = new DialogSettings(SETTINGS_GROUP);
			WpiCore.getDefault().getDialogSettings().addSection(_settings);
		}else{
			// _viewingURL keeps its default of true only when the section had to be created. For
			// an existing section, getBoolean gives false when the key is absent.
			_viewingURL = _settings.getBoolean(VIEW_URL);
		}
	}
	
	protected boolean shouldUseSelectionBorder() { 
		return true; 
	}

	@Override
	public Control createView(Composite parent) {
		if( _debug_progress )
			Debug.log.out("ErrorView.createView() -");
		
		// This must come before the actions are built and before _txn_compare is subscribed. Both
		// obtain the provider through getSite().getSelectionProvider(), and so would otherwise
		// never hear of errors chosen in the panel.
		getSite().setSelectionProvider(this);
		
		// Create the form elements.  Put the toolbar at the top.
		IToolBarManager toolbar = getViewSite().getActionBars().getToolBarManager();
		  
		_txn_compare = new TransactionCompareOptions();
		_export_errors_action = new LoadtestErrorExportAction(getSite()); 

		getSite().getSelectionProvider().addSelectionChangedListener(_txn_compare);
		
		ShowInTestcaseEditorAction show_in_wpeditor_action = new ShowInTestcaseEditorAction(this);
		ShowInAction.redecorateAsGenericDisplayIn(show_in_wpeditor_action);
		  
		toolbar.add( _export_errors_action );
		toolbar.add( _txn_compare.getAction());
		toolbar.add( show_in_wpeditor_action );

		_show_in_contentview_action		= ShowInViewAction.showContentViewAction(this);
		_show_screenshot_action				= new ShowScreenshotAction(this);
		_show_html_action							= new ShowHTMLAction(this);
		_show_substitutions_action		= new ShowParameterSubstitutionsAction(this);
		_export_dataset_values_action	= new ExportDatasetValuesAction(this);
		_exclude_error_action 				= new ExcludeErrorAction(this);
		_manage_exclusion_rules_action = new ManageExclusionRulesAction(this);
		
		toolbar.add(new Separator());
		toolbar.add(_manage_exclusion_rules_action );;

		getViewSite().getActionBars().getMenuManager();
		
  	getViewSite().getActionBars().updateActionBars();
		                  			 
		// The stack layout shows one child at a time; the error list panel is the only child
		// created, and it is made the top control.
		_content_area = new Composite(parent,SWT.NONE);
		_layout = new StackLayout(); 
		_content_area.setLayout(_layout);
 		_record_error_panel = new ErrorListPanel(_content_area, this);
        			
		_layout.topControl = _record_error_panel;
		
    IWorkbenchWindow win = getViewSite().getWorkbenchWindow();
    // The view listens to the workbench selection service until dispose. The current selection is
    // then pushed through selectionChanged once, so the view fills without waiting for the next
    // change.
    win.getSelectionService().addSelectionListener(this);
		
		if( win.getSelectionService() != null ){
	    ISelection currentSel = win.getSelectionService().getSelection();
	    selectionChanged(this,currentSel);
    }

		return _content_area;
	}

	public IAction getShowInContentViewAction() {
		return _show_in_contentview_action;
	}

	public IAction getShowScreenshotAction() {
		return _show_screenshot_action;
	}
	
	public IAction getShowHTMLAction() {
		return _show_html_action;
	}

	public IAction getShowSubstitutionsAction() {
		return _show_substitutions_action;
	}

	public IAction getExportDatasetValuesAction() {
		return _export_dataset_values_action;
	}

	/**
	 * The menu is built on the first request and cached, so every later call returns the same
	 * manager. registerContextMenu lets other contributions extend it, with this view as the
	 * selection provider.
	 */
	MenuManager getContextMenu() {
		if( _context_menu == null ){
			_context_menu = new MenuManager();
			MenuManager showin = new MenuManager(TextFactory.getText("Show_in..."));
			
			showin.add(getShowInContentViewAction());
			showin.add(ShowInViewAction.showHeadersViewAction(this));
			showin.add(ShowInViewAction.showFieldsViewAction(this));
	  	// A separate ShowInTestcaseEditorAction instance is created here, distinct from the
	  	// toolbar one made in createView.
	  	showin.add(new ShowInTestcaseEditorAction(this));

	  	_context_menu.add(showin);
	  	_context_menu.add(_txn_compare.asSubMenu());
	  	_context_menu.add(getShowScreenshotAction());
	  	_context_menu.add(getShowHTMLAction());
	  	_context_menu.add(getShowSubstitutionsAction());
	  	_context_menu.add( new Separator());
	  	_context_menu.add(getExportDatasetValuesAction());
			_context_menu.add(new Separator());
			
			// Both copy entries delegate to the panel that owns the error list: one copies the
			// errors selected there, the other all of its errors.
			_context_menu.add( new Action(TextFactory.getText("Copy+hotkey")){
				@Override
				public void run() {
					_record_error_panel.copySelectedErrorsToClipboard();
				}
			});
			
			_context_menu.add( new Action(TextFactory.getText("Copy_X",new Object[] {"All Errors"} )){
				@Override
				public void run() {
					_record_error_panel.copyAllErrorsToClipboard();
				}
			});
			
			_context_menu.add( new Separator());
			_context_menu.add( _exclude_error_action );
			getSite().registerContextMenu(_context_menu, this);			
		}
		return _context_menu;
	}

	/**
	 * Each call creates a new menu widget on _content_area from the cached manager.
	 */
	Menu getContextMenuWidget() {
		return getContextMenu().createContextMenu( _content_area );
	}
	
	public String getHelpContextId() {
		return "com.dalvinia.analyzer.help.errors_view"; //$NON-NLS-1$ 
	}
	
	/**
	 * Actions are disposed and nulled before changeListeners is cleared. Their dispose methods
	 * call removeSelectionChangedListener on this view, so they still find the list.
	 */
	public void dispose() {
		if( _debug_progress )
			Debug.log.out("ErrorView.dispose() -");
		
		if( _txn_compare != null ){
			_txn_compare.dispose();
			_txn_compare = null;
		}
		if( _show_in_contentview_action != null ){
			_show_in_contentview_action.dispose();
			_show_in_contentview_action = null;
		}
		if( _show_substitutions_action != null ){
			_show_substitutions_action.dispose();
			_show_substitutions_action = null;
		}
		if( _export_dataset_values_action != null ){
			_export_dataset_values_action.dispose();
			_export_dataset_values_action = null;
		}
		if( _exclude_error_action != null ){
			_exclude_error_action.dispose();
			_exclude_error_action = null;
		}
		if( _manage_exclusion_rules_action != null ){
			_manage_exclusion_rules_action.dispose();
			_manage_exclusion_rules_action= null;
		}
		if( _context_menu != null ){
			_context_menu.dispose();
			_context_menu = null;
		}
		_export_errors_action = null;
		super.dispose();
		changeListeners = null;
		_selected_testcase = null;
		_selected_results = null;
		_errSelection = null;
		getViewSite().getWorkbenchWindow().getSelectionService().removeSelectionListener(this);
		Replayer.getInstance().removeReplayerListener( this );		
	}
	
	public String getUpdatePendingMessage() {
		return TextFactory.getText("TestcaseSelectionView.update_message");
	}

	public String getToolTipForTitle() {
		return TextFactory.getText("ErrorView.tooltip");
	}

	public String getNoDisplayMessage() {
		return singleUnselected;
	}

	/**
	 * Clears the superclass selection together with both cached selected elements.
	 */
	private void clearSelection() {
		super.clearSel();
		_selected_testcase = null;
		_selected_results = null;
	}
	
	/**
	 * After the superclass subscribes, this caches the root-or-replay testcase for single-testcase
	 * selections, or the result for load test selections. Any other selection kind leaves both
	 * fields unchanged.
	 */
	public void subscribeListeners() {
		super.subscribeListeners();
		if( _selection != null ){
			if( _selection instanceof ISingleTestcaseElementSelection ){
				_selected_testcase = ((ISingleTestcaseElementSelection)_selection).getRootOrReplayTestcase();
				_selected_results  = null;
			}
			else if( _selection instanceof iLoadtestSelection ){
				_selected_results  = ((iLoadtestSelection)_selection).getResult();
				_selected_testcase = null;
			}
		}
	}
	
	/**
	 * The comparison is by identity: the view resets only when the removed object is the very
	 * testcase or result it shows, not an equal but distinct one.
	 */
	public void elementRemoved(java.util.List list, Object element, int index) {
		super.elementRemoved(list,element,index);
		if( element == _selected_testcase || element == _selected_results )
			reset();
	}
	
	protected void profileClosed() {
		reset();
	}
	
	protected void testcaseClosed() {
		reset();
	}
	
	protected void repositoryClosed() {
		reset();
	}
	
	/**
	 * Every close path and the removal path land here. It forgets the selected elements first,
	 * then calls the inherited showMessage.
	 */
	private void reset() {
		 clearSelection();
		 showMessage();
	}

	@Override
	public boolean showSelection(Object selection) {
		if( _debug_progress )
			Debug.log.out("ErrorView.showSelection() -");
		
		HTTPTestCaseReplay replay  = null;
		LoadtestResult      result = null;
		
		if( selection instanceof TransactionSelection ){
			TransactionSelection txn_selection = (TransactionSelection)selection;
			if( txn_selection._replay != null )
			  replay = txn_selection._replay;
		}
		else if( selection instanceof WebPageSelection ){
			WebPageSelection page_selection = (WebPageSelection)selection;
			if( page_selection._replay != null )
			  replay = page_selection._replay;
		}
		else if( selection instanceof TestcaseSelection ){
			TestcaseSelection case_selection = (TestcaseSelection)selection;
			if( case_selection._replay != null )
			  replay = case_selection._replay;
		}
		else if( selection instanceof ResultsSelection ){
			result = ((ResultsSelection)selection).getResult();
		}
		else if( PeltaNorSelections.resolveToBrowser((ISelection)selection) == null ){
			return false;
		}
		
		// Before the panel changes, listeners are told the error selection is empty.
		// ExcludeErrorAction then clears its error and disables itself, rather than acting on an
		// error from the previous selection.
		setSelectedError( StructuredSelection.EMPTY );
		_record_error_panel.showSelection( selection );
				
    // A load test selection arms the export, dataset and exclusion actions with that test's data.
    // Any other selection hands them null, which leaves ExcludeErrorAction disabled.
    if( selection instanceof iLoadtestSelection ){
    	_export_errors_action.setSelection((iLoadtestSelection)selection);
    	_export_dataset_values_action.setLoadtestSelection((iLoadtestSelection)selection);
    	_exclude_error_action.setLoadtestResult(((iLoadtestSelection)selection).getResult());
    	_manage_exclusion_rules_action.setLoadtestResult(((iLoadtestSelection)selection).getResult());
    }
    else{
    	_export_errors_action.setSelection( null );
    	_export_dataset_values_action.setLoadtestSelection( null );
    	_exclude_error_action.setLoadtestResult( null );
     	_manage_exclusion_rules_action.setLoadtestResult(null);
	}
		
		// Listeners have already received EMPTY; the stored value is then dropped, so getSelection
		// returns null until the panel calls setSelectedError again.
		_errSelection = null;
		return true;
	}
	
	
	/**
	 * Re-renders the current selection in the panel; ExcludeErrorAction calls this after the user
	 * confirms a new exclusion. It does nothing before createView or while nothing is selected.
	 */
	public void refreshErrors(){
		if( _selection != null && _record_error_panel != null ){
			_record_error_panel.showSelection( _selection );
		}		
	}

	/**
	 * Stores the selection and notifies each registered listener synchronously on the calling
	 * thread, with this view as the event source. getListeners returns a snapshot array, so
	 * listeners added or removed during the loop only affect later calls.
	 */
	public void setSelectedError(ISelection selection) {
		_errSelection = selection;
		Object[] listeners = changeListeners.getListeners();
		SelectionChangedEvent event = new SelectionChangedEvent(this, _errSelection);
		for( int i=0;i<listeners.length; i++){
			ISelectionChangedListener l = (ISelectionChangedListener)listeners[i];
			l.selectionChanged(event);
		}				
	}

  private String getViewURLText() {
    if( _viewingURL )
      return TextFactory.getText("TestcaseSelectionView.viewTransaction");
    else
      return TextFactory.getText("TestcaseSelectionView.viewURL");
  }

  @Override
	public void addSelectionChangedListener(ISelectionChangedListener listener) {
		changeListeners.add(listener);
	}

	@Override
	public ISelection getSelection() {
		return _errSelection;
	}

	@Override
	public void removeSelectionChangedListener( ISelectionChangedListener listener) {
		// dispose sets changeListeners to null, so removals that arrive afterwards are ignored.
		if( changeListeners == null )
			return;
		changeListeners.remove(listener);
	}

	/**
	 * The published selection changes only through setSelectedError, never from outside.
	 */
	@Override
	public void setSelection(ISelection selection) {
	}

	public void propertyChange(PropertyChangeEvent event) {
	}

	/**
	 * Rejects selections whose source is this view, so its own published selections are not fed
	 * back into it. Of other selections, only a browser testcase's is taken.
	 */
	public boolean validateId(Object selection) {
		if( selection instanceof ISingleTestcaseElementSelection ){
			return !((ISingleTestcaseElementSelection)selection).getSource().equals(ID);
		}
		else if( selection instanceof iLoadtestSelection ){
			return !((iLoadtestSelection)selection).getSource().equals(ID);
		}		
		// Here the selection must be an ISelection for the cast to succeed.
		return PeltaNorSelections.resolveToBrowser((ISelection)selection) != null;
	}

	public void isThinking(boolean thinking) {
	}

	public void pageCompleted(Object id) {
	}
	public void replayStarted() {
	}

	public void replayPaused() {
	}

	public void aboutToStartReplay() {
		// asyncExec queues the panel update on the display's UI thread and returns at once, so the
		// panel is only touched from that thread.
		getSite().getShell().getDisplay().asyncExec( new Runnable() {
			   public void run(){
						_record_error_panel.replayStarting();
			   }
		});
	}

	public void replayStopped() {
		// This is the same hand-off as in aboutToStartReplay: the panel update runs later on the
		// UI thread, after this method has returned.
		getSite().getShell().getDisplay().asyncExec( new Runnable() {
			   public void run(){
						_record_error_panel.replayStopped();
			   }
		});
	}

}
