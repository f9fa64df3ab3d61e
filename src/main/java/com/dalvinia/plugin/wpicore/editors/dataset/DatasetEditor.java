/*
 * Eclipse editor part that opens a dataset from a repository and hosts a DatasetEditorPane for it.
 * init accepts only DatasetEditorInput and installs undo support. createControl looks the dataset
 * up by name and shows a not-found message when it is absent. Otherwise it builds the pane,
 * installs its edit handlers and registers the editor as the site's selection provider. As
 * selection provider it answers with a DatasetSelection for the pane's dataset and pushes that
 * selection to its listeners once, at creation.
 */
package com.dalvinia.plugin.wpicore.editors.dataset;

import com.webperfcenter.param.DataSet;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.plugin.wpicore.editors.BaseRepositoryElementEditor;
import com.dalvinia.plugin.wpicore.editors.actions.EditorUndoSupport;
import com.dalvinia.plugin.wpicore.selections.DatasetSelection;
import com.dalvinia.repository.Repository;
import com.dalvinia.repository.RepositoryManager;
import com.dalvinia.util.Utils;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;

/** Editor for a dataset. */
public class DatasetEditor extends BaseRepositoryElementEditor implements ISelectionProvider
{
    public DatasetEditor()
    {
    }
    /** @see org.eclipse.ui.part.EditorPart */
    public void init(IEditorSite site, IEditorInput editorinput) throws PartInitException
    {
	// Rejecting other input types here lets the casts in setInput, createControl and getSelection
	// succeed.
	if (!(editorinput instanceof DatasetEditorInput))
	    throw new PartInitException("Non dataset input: " + Utils.lookupClass(editorinput));
	setSite(site);
	setInput(editorinput);
	setEditorActionSupport(new EditorUndoSupport(getOperationHelper()));
    }
    /** @see org.eclipse.ui.part.EditorPart */
    @Override protected void setInput(IEditorInput input)
    {
	// The cast comes before super.setInput, so a wrong input type fails before the input is
	// stored.
	DatasetEditorInput dsinput = (DatasetEditorInput) input;
	super.setInput(input);
	setPartName(dsinput.getDatasetName());
	setTitleToolTip(dsinput.getToolTipText());
    }
    
    @Override protected Control createControl(Composite parent, Repository repo)
    {
	DatasetEditorInput input = (DatasetEditorInput)getEditorInput();
	DataSet ds = repo.getDataset(input.getDatasetName());
	if (ds==null)
	    return setNoDataMessage(TextFactory.getText("BaseDatasetEditor.message.not_found",new Object[] {input.getDatasetName(), repo.getFilePath()}));
	initElementAssociation(repo, ds);
	parent.setLayout(new FillLayout());
	_pane = new DatasetEditorPane(getOperationHelper(), parent, repo, ds);
	IEditorSite site = getEditorSite();
	_pane.installEditHandlers(site);
	site.setSelectionProvider(this);
	// Listeners registered so far receive the current dataset selection.
	setSelection(getSelection());
	return _pane.getControl();
    }

    public void refresh()
    {
	if (_pane!=null)
	    _pane._table.refreshDataset();
    }
    @Override public void setFocus()
    {
	super.setFocus();
	if (_pane!=null)
	    _pane.onSetFocus();
    }

    @Override protected String getHelpContextId()
    {
	return "com.dalvinia.analyzer.help.dataset_editor";
    }

    @Override public void addSelectionChangedListener(ISelectionChangedListener listener)
    {
	_selection_changed_listeners.add(listener);
    }
    @Override public ISelection getSelection()
    {
	// The repository is looked up by name on each call; when the manager no longer knows it, there
	// is no selection.
	Repository repo = RepositoryManager.getInstance().getRepository(((DatasetEditorInput)getEditorInput()).getRepositoryName());
	if (repo==null)
	    return null;
	return new DatasetSelection(_pane._dataset, repo);
    }
    @Override public void removeSelectionChangedListener(ISelectionChangedListener listener)
    {
	_selection_changed_listeners.remove(listener);
    }
    @Override public void setSelection(ISelection selection)
    {
	// Each listener gets a new event carrying the given selection; the editor itself does not
	// store it.
	for (ISelectionChangedListener listener: _selection_changed_listeners)
	    listener.selectionChanged(new SelectionChangedEvent(this, selection));
    }

    /**
     * The HashSet ignores duplicate registrations of the same listener.
     */
    private Set<ISelectionChangedListener> _selection_changed_listeners = new HashSet<ISelectionChangedListener>();
    private DatasetEditorPane _pane;
    public static final String ID = "com.dalvinia.plugin.wpicore.editors.dataset.DatasetEditor";
}
