package com.dalvinia.plugin.wpicore.editors.loadtest;

import com.webperfcenter.trainer.model.LoadProfile;
import com.peltanor.plugin.wpicore.navigator2.INavigatorRenameListener;
import com.peltanor.plugin.wpicore.navigator2.resources.NavigatorResource;
import com.dalvinia.plugin.wpicore.editors.BaseLoadtestEditor;
import com.dalvinia.plugin.wpicore.editors.IRepositoryElementEditorInput;
import com.dalvinia.plugin.wpicore.selections.LoadProfileSelection;
import com.dalvinia.repository.Repository;
import com.dalvinia.repository.RepositoryManager;
import com.dalvinia.repository.RepositorySaveListener;
import com.dalvinia.swt.WPImageCache;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.actions.ActionFactory;

/**
 * Editor for one load profile. It hosts LoadProfileEditPanel and routes the global cut, copy,
 * paste and delete actions to it.
 */
public class LoadtestConfigEditor extends BaseLoadtestEditor implements INavigatorRenameListener
{
	public static final String ID = "com.dalvinia.plugin.wpicore.editors.loadtest.LoadtestConfigEditor";

	
	public LoadtestConfigEditor()
	{
	}

	@Override
	public void init(IEditorSite site, IEditorInput input) throws PartInitException
	{
		super.init(site, input);

		// Enable the clipboard functionality in this editor
		site.setSelectionProvider(this);

		registerClipboardActions(site);
		RepositoryManager.getInstance().getSaveManager().addSaveListener(_save_listener);
	}

	@Override
	public void dispose()
	{
		RepositoryManager.getInstance().getSaveManager().removeSaveListener(_save_listener);
		super.dispose();
	}

	/** File > Save saves the repository that holds the load configuration. */
	@Override
	public void doSave(IProgressMonitor monitor)
	{
		RepositoryManager.getInstance().saveRepository(getRepository());
	}

	/** Once the repository of the profile is being saved (here or from the navigator), the editor is clean. */
	private final RepositorySaveListener _save_listener = new RepositorySaveListener()
	{
		public void saveScheduled(int repositories)
		{
		}

		public void saveStarted(final Repository repository)
		{
			PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable()
			{
				public void run()
				{
					if (_dirty && repository == getRepository())
					{
						_dirty = false;
						firePropertyChange(IEditorPart.PROP_DIRTY);
					}
				}
			});
		}

		public void saveCompleted(int remaining_repositories)
		{
		}
	};

	/**
	 * _editPanel exists only after this runs. Until then the null checks below return defaults or
	 * do nothing.
	 */
	protected void fillUserPanel(Composite user_panel)
	{
		user_panel.setLayout(new FillLayout());
		_editPanel = new LoadProfileEditPanel(user_panel, SWT.NONE, 
				getLoadtest(), getRepository(), this);
	}
	
	/** 
	 * Get the Start button in the editor so it can be enabled/disabled during profile validation
	 */
	public Control getStartButtonControl()
	{
		if (_editPanel == null)
			return null;
		else
			return _editPanel.getStartButtonControl();
	}
	
	public String getStartButtonText()
	{
		if (_editPanel == null)
			return "Start Load Test";
		else
			return _editPanel.getStartButtonText();
	}
	
	public void refreshValidation()
	{
		if (_editPanel != null)
			_editPanel.revalidate();
	}
	
	/**
	 * This method is used by each editor to return a different help context id. 
	 * It is used when F1 is pressed in the editor itself.
	 */
	public String getHelpContextId()
	{
		return "com.dalvinia.analyzer.help.profile_editor";
	}

	@Override
	public void loadtestAvailable(LoadProfile loadtest, Repository repo)
	{
		// The profile is set before the selection is built, so the selection wraps the new
		// profile. The panel is skipped once disposed.
		super.setLoadtest(loadtest);
		_selection = new LoadProfileSelection(getLoadtest(), getRepository(), LoadtestConfigEditor.ID);
		setSelection(_selection);
		if (_editPanel != null && !_editPanel.isDisposed())
			_editPanel.setProfile(loadtest, repo);
		showContentPanel();
	}

	/**
	 * Get the repository object containing this loadtest
	 * @return the repository named by the editor input
	 */
	public Repository getRepository()
	{
		// The input must be a LoadtestConfigEditorInput or this cast throws. Its repository name
		// is the repository's file path.
		LoadtestConfigEditorInput input = (LoadtestConfigEditorInput)getEditorInput();
		return RepositoryManager.getInstance().getRepository(input.getRepositoryName());
	}
	
	/**
	 * This method is used to set the 'enable/disable' characteristics of the editor start button.
	 * @return true if the load test can be started, otherwise false.
	 */
	public boolean validToTest()
	{
		// the boolean parameter means to update the validation panel with the popup warnings
		// if the loadtest cannot be 'started' - otherwise we can use this method only to get a true or false value
		return _editPanel.okToRunTest(false);
	}
	
	/**
	 * This method is intended for use by child panels to notify this editor that something in the loadtest config has changed
	 * and the selection should be refreshed.
	 */
	public void changed()
	{
		// _selection stays null until loadtestAvailable has run.
		_listener.selectionChanged(new SelectionChangedEvent(this, _selection));
	}

	public void markDirty()
	{
		// PROP_DIRTY fires only on the first change; saving the repository clears _dirty.
		if (!_dirty)
		{
			_dirty = true;
			firePropertyChange(IEditorPart.PROP_DIRTY);
		}
	}

	private LoadProfileEditPanel _editPanel;
	private boolean _dirty = false;
	@Override
	public boolean isDirty()
	{
		return _dirty;
	}

	private LoadProfileSelection _selection;

	@Override
	public ISelection getSelection()
	{
		return _selection;
	}
	
	public void setFocus()
	{		
		super.setFocus();
		// Requires the panel to exist. Passing true shows the validation popups, unlike
		// validToTest.
		_editPanel.okToRunTest(true);
		_editPanel.rebuildTestcases();
	}
	
	public void updateModifyItems()
	{
		if(_isModifiable)
	        setTitleImage(WPImageCache.getInstance().getImage("16x16/config.png"));
	    else
	    	setTitleImage(WPImageCache.getInstance().getImage("loadtest-config-readonly.gif"));
		_editPanel.updateModifyItems(_isModifiable);
	}
	
	@Override
	public void itemRemoved(Repository repo, Object item)
	{
		// Identity comparison: the editor closes only when this exact profile object is removed.
		if (item == this.getLoadtest())
			asyncClose();
	}

	public void activateTestPlanEditorDialog()
	{
		_editPanel.activateTestPlanEditorDialog();
	}

	/**
	 * resourceRenamed()
	 * This method is called when a resource is renamed; the input is updated so the tab title follows.
	 */
	@Override
	public void resourceRenamed(NavigatorResource resource, String newname)
	{
			// The renamed resource is not checked, so any rename refreshes the input.
			this.updateInput();
	}
	
	/**
	 * this method is called when the repo has been renamed in the navigator.  When this happens we need to
	 * notify the input that it needs to change the repository that it display.
	 */
	@Override
	public void repositoryRenamed(Repository repo, String new_name)
	{
		IRepositoryElementEditorInput input = (IRepositoryElementEditorInput)getEditorInput();
		// The input stores the repository's file path as its name, so the comparison is against
		// getFilePath. The title refresh fires whether or not it matched.
		if(input.getRepositoryName().equals(repo.getFilePath()))
		{
			input.setRepositoryName(new_name);
		}
		super.firePropertyChange(IEditorPart.PROP_TITLE);
	}
    
	private Action _cutAction;
    private Action _copyAction;
    private Action _pasteAction;
    private Action _deleteAction;
    
    /**
     * Called from init, which can run before fillUserPanel creates the panel, so every action
     * checks _editPanel for null.
     */
    private void registerClipboardActions(IEditorSite site)
    {
    	IActionBars actionBars = site.getActionBars();

        _cutAction = new Action()
        {
            public void run()
            {
                if (_editPanel != null)
                    _editPanel.cutSelectedEntries();
            }
        };
        actionBars.setGlobalActionHandler(ActionFactory.CUT.getId(), _cutAction);

        _copyAction = new Action()
        {
            public void run()
            {
                if (_editPanel != null)
                    _editPanel.copySelectedEntries();
            }
        };
        actionBars.setGlobalActionHandler(ActionFactory.COPY.getId(), _copyAction);

        _pasteAction = new Action()
        {
            public void run()
            {
                if (_editPanel != null)
                    _editPanel.pasteEntries();
            }
        };
        actionBars.setGlobalActionHandler(ActionFactory.PASTE.getId(), _pasteAction);

        _deleteAction = new Action()
        {
            public void run()
            {
                if (_editPanel != null)
                    _editPanel.deleteSelectedEntries();
            }
        };
        actionBars.setGlobalActionHandler(ActionFactory.DELETE.getId(), _deleteAction);

        // Applies the new global handlers to the action bars.
        actionBars.updateActionBars();
    }
    
    /**
     * Update the enabled/disabled state of clipboard actions based on
     * current selection and clipboard contents.
     */
    public void updateClipboardActions()
    {
        // Copy needs only a selection. Cut and delete also need a modifiable profile. Paste needs
        // clipboard entries plus a modifiable profile, but no selection.
        if (_editPanel == null)
            return;

        boolean hasSelection = _editPanel.hasSelection();
        boolean canModify = _isModifiable;
        boolean hasClipboard = _editPanel.hasEntriesOnClipboard();

        if (_cutAction != null)
            _cutAction.setEnabled(hasSelection && canModify);
        if (_copyAction != null)
            _copyAction.setEnabled(hasSelection);
        if (_pasteAction != null)
            _pasteAction.setEnabled(hasClipboard && canModify);
        if (_deleteAction != null)
            _deleteAction.setEnabled(hasSelection && canModify);
    }
}
