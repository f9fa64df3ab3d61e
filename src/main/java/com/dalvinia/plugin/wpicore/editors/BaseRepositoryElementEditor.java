package com.dalvinia.plugin.wpicore.editors;

import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.webperfcenter.util.iNamed;
import com.peltanor.plugin.wpicore.navigator2.INavigatorRenameListener;
import com.peltanor.plugin.wpicore.navigator2.resources.NavigatorResource;
import com.dalvinia.plugin.wpicore.editors.actions.IEditorActionSupport;
import com.dalvinia.plugin.wpicore.repository.ExtendedRepositoryFailureHandler;
import com.dalvinia.plugin.wpicore.support.SupportWizard;
import com.dalvinia.repository.OpenRepositoryListener;
import com.dalvinia.repository.Repository;
import com.dalvinia.repository.RepositoryListener;
import com.dalvinia.repository.RepositoryManager;
import com.dalvinia.swt.SwtUtils;
import com.dalvinia.swt.async.AsyncProxy;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.window.IShellProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.IWorkbenchPartSite;
import org.eclipse.ui.part.EditorPart;

/**
* Editor class for WPT repositories
* 
*/
public abstract class BaseRepositoryElementEditor
    extends EditorPart
    implements INavigatorRenameListener
{
    /**
     * Subclasses may override this to glue on additional behaviors for actions coming from their editor
     * 
     * @param support
     */
    protected void setEditorActionSupport(IEditorActionSupport support)
    {
        // Returning early when the same instance is installed again keeps it from being disposed
        // and then reused.
        if(_editor_action_support == support) return;

        // The editor owns the installed support, so the old one is disposed before it is replaced.
        // Passing null only removes the current support.
        if(_editor_action_support != null) {
            // dispose of the old one
            _editor_action_support.dispose();
            _editor_action_support = null;
        }

        // accept the new one
        if(support != null) {
            _editor_action_support = support;
            // A new support is initialised against the site and the action bars are rebuilt at
            // once, so its global handlers take effect without waiting for a focus change.
            _editor_action_support.init(getSite());
            refreshActionBars();
        }
    }

    /**
     * Provides access to an instance of IActionSupport for this editor instance.
     * 
     * @return IActionSupport
     */
    public final IEditorActionSupport getEditorActionSupport()
    {
        return _editor_action_support;
    }

    /**
     * Default behavior
     */
    @Override
    public void dispose()
    {
        // The repository listener is removed first, so a later removal of the element cannot post
        // a close request for this disposed editor.
        clearRepositoryElementReferences();

        if(_editor_action_support != null) _editor_action_support.dispose();

        _parent = null;
        _message_label = null;
        _active_control = null;
        super.dispose();
    }

    /**
     * Clears all internal references to the associated repository element. Called internally during dispose() and also as results of
     * initElementAssociation()
     * 
     */
    void clearRepositoryElementReferences()
    {
        // Both fields are nulled afterwards, so a second call (from dispose after
        // initElementAssociation) does nothing to the repository.
        if(_repo != null && _removal_listener != null) {
            _repo.removeRepositoryListener(_removal_listener);
        }

        _removal_listener = null;
        _repo = null;
        _repo_element = null;
    }

    /**
     * Default OperationHelper bound to this editor's workbench, site and status line
     */
    class EditorOperationHelper extends OperationHelper
    {
        EditorOperationHelper()
        {
            super(BaseRepositoryElementEditor.this.getWorkbench());
        }

        public IShellProvider getShellProvider()
        {
            return BaseRepositoryElementEditor.this.getSite();
        }

        protected IProgressMonitor getProgressMonitor()
        {
            // This may return null when the editor site has no status line manager.
            IProgressMonitor pm = null;
            IStatusLineManager manager = BaseRepositoryElementEditor.this.getEditorSite().getActionBars().getStatusLineManager();
            if(manager != null) pm = manager.getProgressMonitor();
            return pm;
        }

        public Object getAdapter(Class adapter)
        {
            // Adapters the helper cannot supply itself fall back to the editor's own adapters.
            Object obj = super.getAdapter(adapter);
            if(obj == null) {
                obj = BaseRepositoryElementEditor.this.getAdapter(adapter);
            }

            return obj;
        }
    }

    /**
     * Default behavior
     */
    public void doSave(IProgressMonitor monitor)
    {
    }

    /**
     * Default behavior
     */
    public void doSaveAs()
    {
    }

    /**
     * Default behavior
     */
    public boolean isDirty()
    {
        return false;
    }

    /**
     * Default behavior
     */
    public boolean isSaveAsAllowed()
    {
        return false;
    }

    /**
     * Default behavior
     */
    public void createPartControl(Composite base_panel)
    {
        // Any support installed before the controls existed is initialised against the site again
        // here.
        if(_editor_action_support != null) _editor_action_support.init(getSite());

        IRepositoryElementEditorInput input = (IRepositoryElementEditorInput) getEditorInput();

        /*
         * The repository is opened asynchronously; the listener creates the editor control once the repository loads
         */

        // create the open listener
        final Composite parent = base_panel;
        // Both callbacks create and dispose SWT widgets under parent, so the listener is wrapped
        // in an AsyncProxy bound to that composite.
        OpenRepositoryListener listener = AsyncProxy.createUndisposedAsyncProxy(parent, new OpenRepositoryListener() {
            public void repositoryOpened(Repository repository)
            {
                Control control;
                try {
                    control = createControl(parent, repository);
                    // setActiveControl disposes, lays out and gives GridData only to direct
                    // children of parent. The walk climbs to that child: for a table inside a
                    // composite inside parent, the composite becomes the active control.
                    if(control.getParent() != parent) {
                        Debug.log.out("BaseRepositoryElementEditor.createPartControl - implementation returned indirect control from supplied parent. This could cause unexpected behavior. The direct child will be used instead.");
                        Composite cp = control.getParent();
                        do {
                            control = cp;
                            cp = control.getParent();
                        } while(cp != parent);
                    }
                }
                catch(RuntimeException re) {
                    Debug.log.out("BaseRepositoryElementEditor - error creating control", re);
                    String message = re.getLocalizedMessage();
                    // getLocalizedMessage() may be null; toString() at least gives the exception
                    // class.
                    if(message == null) message = re.toString();
                    // The support wizard opens only if no repository error was reported recently,
                    // so one failure does not stack dialogs.
                    if(!ExtendedRepositoryFailureHandler.getInstance().isErrorReportedRecently()) {
                        SupportWizard.launchWizard(parent.getShell(), TextFactory.getText("BaseRepositoryEditor.support.summary"), message, null);
                    }

                    removeAllChildren(); // otherwise children will end up orphaned as we overwrite the base
                    // control (SETNODATA)
                    control = setNoDataMessage(TextFactory.getText("BaseRepositoryEditor.message.failed"));
                }

                // A null cursor clears the wait cursor set while the repository was opening.
                setActiveControl(control, null);
                refreshActionBars();
            }

            public void repositoryOpenFailed(String repository_name, int reason)
            {
                // Open failure replaces the opening message with an error message that names the
                // repository.
                Control control = setNoDataMessage(TextFactory.getText("BaseRepositoryEditor.message.repo_error", new Object[] { repository_name }));
                setActiveControl(control, null);
            }
        }, OpenRepositoryListener.class);

        // for use by other methods
        _parent = parent;

        // A single-column grid layout, so the active control can fill the parent through the
        // GridData set in setActiveControl.
        parent.setLayout(GridLayoutFactory.fillDefaults().create());

        // if the implementation returned a help id, bind it to the display
        String help = getHelpContextId();
        if(help != null) {
            getWorkbench().getHelpSystem().setHelp(parent, help);
        }

        // show the opening message with a wait cursor while the repository loads
        String reponame = input.getRepositoryName();
        // The opening message stays up with a wait cursor until one of the listener callbacks
        // replaces it.
        setActiveControl(setNoDataMessage(TextFactory.getText("BaseRepositoryEditor.message.opening", new Object[] { reponame })), parent.getDisplay().getSystemCursor(
                SWT.CURSOR_WAIT));

        // The open is requested only after _parent is set and the message shown, because both
        // callbacks go through setNoDataMessage and setActiveControl, which use _parent.
        RepositoryManager.getInstance().openWptRepository(reponame, listener);

        // This is set only after the first control is shown, so only later control changes force a
        // re-layout of the parent.
        _need_layout_on_change_control = true;
    }

    protected String getHelpContextId()
    {
        return null;
    }

    IWorkbench getWorkbench()
    {
        return getSite().getWorkbenchWindow().getWorkbench();
    }

    /**
     * Does not dispose _parent. Only disposes root children and clears the active/message state.
     */
    void removeAllChildren()
    {
        // _parent itself survives. The fields are nulled so the next setNoDataMessage builds a
        // fresh label instead of touching a disposed one.
        SwtUtils.disposeAll(_parent.getChildren());
        _message_label = null;
        _active_control = null;
    }

    /**
     * Sets the active control. Disposes the old control if it differs
     * 
     * @param ctrl
     */
    void setActiveControl(Control ctrl, Cursor cursor)
    {
        // The cursor is applied even when the control is unchanged, so a caller can clear the wait
        // cursor on the current control.
        _parent.setCursor(cursor);

        //we do this *after* we set the cursor, as it's possible the caller passed
        //_active_control as a parameter to dispose of it
        if(ctrl == _active_control) {
            // possible due to asynchrony
            return;
        }

        // If the old control had focus, focus is handed to the new one after the swap.
        boolean hadfocus = false;

        if(_active_control != null) {
            hadfocus = _active_control.isFocusControl();
            _active_control.dispose();
            // The message label was just disposed, so the field is cleared and the next
            // setNoDataMessage creates a new label.
            if(_active_control == _message_label) {
                _message_label = null;
            }
        }

        _active_control = ctrl;

        if(ctrl == null) {
            // we are not activating any other pane
            return;
        }

        // Layout data set by the implementation is kept; otherwise the control fills the parent in
        // both directions.
        if(!(ctrl.getLayoutData() instanceof GridData)) {
            ctrl.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
        }

        if(_need_layout_on_change_control) {
            _parent.layout();
        }

        if(hadfocus) {
            setFocus();
        }
    }

    /**
     * Default behavior
     */
    public void setFocus()
    {
        if(_active_control != null) {
            _active_control.setFocus();
        }
        refreshActionBars();
    }

    /**
     * Sets the panel to disply a single message (i.e. no data available)
     * 
     * @param message localized String to put in the label control
     */
    protected Control setNoDataMessage(String message)
    {
        // The existing label is reused, so repeated messages return the same control.
        // setActiveControl then sees it as already active and leaves it undisposed.
        if(_message_label == null) {
            _message_label = new Label(_parent, SWT.CENTER);
            _message_label.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true));
        }

        _message_label.setText(message);
        return _message_label;
    }

    /**
     * Refreshes the current action bars based on the current configuration of the internal _editor_action_support
     */
    protected void refreshActionBars()
    {
        if(_editor_action_support != null) {
            IActionBars actionbars = getEditorSite().getActionBars();
            // Handlers from an earlier support are cleared before the current one fills the bars,
            // so none linger.
            actionbars.clearGlobalActionHandlers();
            _editor_action_support.fillActionBars(actionbars);
            actionbars.updateActionBars();
        }
    }

    /**
     * This is the abstract method we use to create our own control within the editor space.
     * 
     * @param parent
     * @param repository
     * @return
     */
    protected abstract Control createControl(Composite parent, Repository repository);

    /**
     * Sets the repository element with which this editor is associated NOTE: Subclasses need to call this method when opening or switching
     * repository elements
     * 
     * @param obj associated object
     */
    protected void initElementAssociation(Repository repo, iNamed obj)
    {
        // Any previous association and its listener are dropped first. A null obj leaves the
        // editor with no element at all.
        clearRepositoryElementReferences();

        if(obj == null) return;

        // create a new removal listener
        RepoItemRemovalListener listener = new RepoItemRemovalListener(obj);
        // The listener watches repo for removal of exactly this element object.
        repo.addRepositoryListener(listener);
        _removal_listener = listener;
        _repo = repo;
        _repo_element = obj;

        // update the repository element context for the OperationHelper
        bindElementToUndoHelper(getOperationHelper());
    }

    /**
     * Gets the standard OperationHelper, creating it on first use and binding it to the current repository element, if any.
     */
    public final OperationHelper getOperationHelper()
    {
        // The helper is created lazily. The binding here covers an element that was associated
        // before the helper existed.
        if(_operation_helper == null) {
            _operation_helper = new EditorOperationHelper();

            // Bind in case we already have a _repo_element, i.e. initElementAssociation() was called
            // before the helper existed.
            if(_repo_element != null) {
                bindElementToUndoHelper(_operation_helper);
            }
        }
        return _operation_helper;
    }

    private final void bindElementToUndoHelper(OperationHelper helper)
    {
        helper.setRepositoryElementContext(_repo, _repo_element);
    }

    /**
     * Called to make the editor respond to a navigator resource rename action
     * 
     * @param new_name
     */
    public void resourceRenamed(NavigatorResource resource, String new_name)
    {
        // Matching is by identity: same Repository instance and same element object.
        if(resource.getRepository() == _repo && resource.getObject() == _repo_element) {
            // it's me!
            IEditorInput input = getEditorInput();
            if(input instanceof INamedRepositoryElementEditorInput) {
                ((INamedRepositoryElementEditorInput) input).setName(new_name);
            }

            setPartName(new_name);
        }
    }

    /**
     * Listen for repository rename actions and update the RepositoryEditorInput as needed
     */
    public void repositoryRenamed(Repository repo, String new_name)
    {
        IRepositoryElementEditorInput input = (IRepositoryElementEditorInput) getEditorInput();
        // The repository is matched by file path. The title change is fired even when the names do
        // not match.
        if(input.getRepositoryName().equals(repo.getFilePath())) {
            // the repo names match
            input.setRepositoryName(new_name);
        }

        // tell the world to recompute our title
        super.firePropertyChange(IWorkbenchPart.PROP_TITLE);
    }

    /**
     * Listens for removes on the assigned Repository object
     */
    class RepoItemRemovalListener
        implements RepositoryListener, Runnable
    {
        private final Object _editor_item;
        private final Display _display;

        RepoItemRemovalListener(Object item)
        {
            _editor_item = item;
            // The display is captured on construction so itemRemoved, from whatever thread it is
            // called on, can post to the UI thread.
            _display = getWorkbench().getDisplay();
        }

        public void itemAdded(Repository repo, Object item)
        {
        }

        public void itemRemoved(Repository repo, Object item)
        {
            // Only removal of the exact element instance this editor shows matters.
            if(item != _editor_item) return;

            // handle the removal on the UI thread
            _display.asyncExec(this);
        }

        public void run()
        {
            IWorkbenchPartSite site = getSite();
            // While the workbench is closing, the editor is not closed. It only drops its control
            // and element references.
            if(site.getWorkbenchWindow().getWorkbench().isClosing()) {
                // workbench asked to close down, clear internal refs without closing the editor
                setActiveControl(null, null);
                clearRepositoryElementReferences();
            }
            else {
                // close the page without performing save
                site.getPage().closeEditor(BaseRepositoryElementEditor.this, false);
            }
        }
    }

    private Composite _parent;
    private Label _message_label;
    private Control _active_control;
    private RepoItemRemovalListener _removal_listener;
    private Repository _repo;
    private iNamed _repo_element;
    private boolean _need_layout_on_change_control = false;
    private IEditorActionSupport _editor_action_support = null;
    private OperationHelper _operation_helper = null;
}
