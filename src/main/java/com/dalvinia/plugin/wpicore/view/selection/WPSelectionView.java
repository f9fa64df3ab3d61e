/*
 * Shows the workbench selection in a two-layer stack: the subclass's control on top once a
 * selection is shown, otherwise a message label. Selections flow from the selection service
 * through selectionChanged and display into showSelection, which the subclass implements. After a
 * selection is shown, subscribeListeners records its repository and root testcase and listens to
 * that repository. The view also observes the list of open repositories, so it notices both an
 * element being removed and its whole repository being closed. Those notifications are handed to
 * the UI thread through closedAsync, which clears the selection and shows the message.
 */
package com.dalvinia.plugin.wpicore.view.selection;

import java.util.Collection;
import java.util.List;

import org.apache.commons.collections.ListObserver;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.ISelectionListener;
import org.eclipse.ui.ISelectionService;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.ViewPart;

import com.dalvinia.plugin.wpicore.editors.testcase.PrettyTestcaseSelectionBorder;
import com.dalvinia.plugin.wpicore.selections.IRepositoryElementSelection;
import com.dalvinia.plugin.wpicore.selections.PeltaNorSelections;
import com.dalvinia.plugin.wpicore.selections.ISingleTestcaseElementSelection;
import com.dalvinia.plugin.wpicore.selections.iLoadtestSelection;
import com.dalvinia.plugin.wpicore.utils.SelectionAttachment;
import com.dalvinia.repository.Repository;
import com.dalvinia.repository.RepositoryListener;
import com.dalvinia.repository.RepositoryManager;
import com.dalvinia.util.LengthyOperationException;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.model.LoadProfile;
import com.webperfcenter.util.Debug;

/**
 * A view that shows the workbench selection. The subclass builds its control (createView) and shows a selection
 * (showSelection); this class follows the selection service, shows the subclass's message instead of the control
 * when there is nothing to show, and clears the view when the repository, testcase or profile of the selection
 * is closed.
 */
public abstract class WPSelectionView extends ViewPart implements ISelectionListener, ListObserver, RepositoryListener {
	/**
	 * Milliseconds that display() waits before trying again after a LengthyOperationException.
	 */
	private static final int RETRY_DELAY = 500;

	/** The selection on display, null when none. */
	protected Object _selection;
	/** The testcase and the repository of the selection on display, when it has them. */
	public HTTPTestCase _selected_testcase;
	public Repository _selected_repository;

	private Composite _stack;
	private StackLayout _stack_layout;
	/**
	 * The subclass's control from createView; when it is null the message always stays on top.
	 */
	private Control _view;
	private Composite _message_panel;
	private Label _message;
	/**
	 * The one repository this view is registered with as a listener, kept so that
	 * observeRepository can unregister from it later.
	 */
	private Repository _observed_repository;

	/** Builds the view's control in the parent. */
	protected abstract Control createView(Composite parent);

	/** Shows the selection; false when this view has nothing to show for it. */
	protected abstract boolean showSelection(Object selection) throws LengthyOperationException;

	/** Whether this view takes the selection at all; one it doesn't take is ignored. */
	protected boolean validateId(Object selection) {
		return true;
	}

	protected String getNoDisplayMessage() {
		return "";
	}

	protected String getUpdatePendingMessage() {
		return "";
	}

	protected String getToolTipForTitle() {
		return null;
	}

	protected String getHelpContextId() {
		return null;
	}

	/** Whether the control shows before anything is selected. */
	protected boolean showContentAtStartup() {
		return false;
	}

	protected boolean shouldUseSelectionBorder() {
		return false;
	}

	@Override
	public void createPartControl(Composite parent) {
		Composite body = parent;
		if (shouldUseSelectionBorder())
			body = PrettyTestcaseSelectionBorder.createPrettyTestcaseSelectionBorder(parent, SelectionAttachment.attachedTo(getSite().getWorkbenchWindow()), false);
		// The message panel and the subclass's control are both children of the stack, and the
		// StackLayout shows one of them at a time.
		_stack = new Composite(body, SWT.NONE);
		_stack_layout = new StackLayout();
		_stack.setLayout(_stack_layout);
		_message_panel = new Composite(_stack, SWT.NONE);
		_message_panel.setLayout(new GridLayout());
		_message = new Label(_message_panel, SWT.WRAP | SWT.CENTER);
		_message.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, true));
		_view = createView(_stack);
		String tooltip = getToolTipForTitle();
		if (tooltip != null)
			setTitleToolTip(tooltip);
		String help = getHelpContextId();
		if (help != null)
			PlatformUI.getWorkbench().getHelpSystem().setHelp(_stack, help);
		// Watches the list of open repositories, so that a repository being closed reaches
		// elementRemoved and its sibling methods.
		RepositoryManager.getInstance().getRepositoryList().addObserver(this);
		if (showContentAtStartup())
			showContent();
		else
			showMessage();
		ISelectionService service = getSite().getWorkbenchWindow().getSelectionService();
		service.addSelectionListener(this);
		// Shows a selection made before the view opened; it runs after the listener is added and
		// the stack is built, because display() uses the stack.
		if (_selection == null && service.getSelection() != null)
			selectionChanged(null, service.getSelection());
	}

	@Override
	public void setFocus() {
		if (_stack != null && !_stack.isDisposed())
			_stack.setFocus();
	}

	@Override
	public void dispose() {
		getSite().getWorkbenchWindow().getSelectionService().removeSelectionListener(this);
		RepositoryManager.getInstance().getRepositoryList().removeObserver(this);
		// Unregisters from the selection's repository, so the disposed view gets no more
		// repository callbacks.
		observeRepository(null);
		super.dispose();
	}

	@Override
	public void selectionChanged(IWorkbenchPart part, ISelection selection) {
		// The view's own selection and any notification arriving before the stack exists or after
		// it is disposed are ignored.
		if (part == this || selection == null || _stack == null || _stack.isDisposed())
			return;
		// the navigator's selection of one element stands for that element's own selection (a result, a testcase)
		selection = PeltaNorSelections.resolveSingular(selection);
		if (selection.isEmpty() || !validateId(selection))
			return;
		display(selection);
	}

	private void display(final Object selection) {
		try {
			// When showSelection returns false, the previous selection and the previous top layer
			// both stay as they were.
			if (showSelection(selection)) {
				_selection = selection;
				subscribeListeners();
				showContent();
			}
		} catch (LengthyOperationException e) {
			showMessage(getUpdatePendingMessage());
			// The retry repeats every 500 ms for as long as showSelection keeps throwing
			// LengthyOperationException; it stops once the stack is disposed.
			_stack.getDisplay().timerExec(RETRY_DELAY, () -> {
				if (!_stack.isDisposed())
					display(selection);
			});
		} catch (RuntimeException e) {
			// Any other failure is only logged, and the view keeps what it showed before.
			Debug.log.out(getClass().getSimpleName() + " could not show " + selection, e);
		}
	}

	/**
	 * Listens to the repository of the selection on display, so that closing one of its elements clears the view.
	 */
	public void subscribeListeners() {
		Object selection = _selection;
		// A plain structured selection counts by its first element; a repository element selection
		// is used as it is.
		if (selection instanceof IStructuredSelection && !(selection instanceof IRepositoryElementSelection))
			selection = ((IStructuredSelection) selection).getFirstElement();
		_selected_repository = selection instanceof IRepositoryElementSelection ? ((IRepositoryElementSelection) selection).getRepository() : null;
		_selected_testcase = selection instanceof ISingleTestcaseElementSelection ? ((ISingleTestcaseElementSelection) selection).getRootTestcase() : null;
		observeRepository(_selected_repository);
	}

	private void observeRepository(Repository repository) {
		// An unchanged repository is not registered twice; the old one is always unregistered
		// before the new one, and null simply unregisters.
		if (_observed_repository == repository)
			return;
		if (_observed_repository != null)
			_observed_repository.removeRepositoryListener(this);
		_observed_repository = repository;
		if (repository != null)
			repository.addRepositoryListener(this);
	}

	/** The selection on display, null when none. */
	public Object getSelection() {
		return _selection;
	}

	/** Forgets the selection on display. */
	public void clearSel() {
		_selection = null;
		_selected_testcase = null;
		_selected_repository = null;
		observeRepository(null);
	}

	public void showMessage() {
		showMessage(getNoDisplayMessage());
	}

	public void showMessage(String message) {
		if (_message == null || _message.isDisposed())
			return;
		// A null message is shown as empty text; the panel is laid out again so the wrapped label
		// gets its new height.
		_message.setText(message == null ? "" : message);
		_message_panel.layout();
		_stack_layout.topControl = _message_panel;
		_stack.layout();
	}

	public void showContent() {
		if (_stack == null || _stack.isDisposed() || _view == null)
			return;
		_stack_layout.topControl = _view;
		_stack.layout();
	}

	protected void repositoryClosed() {
		clearSel();
		showMessage();
	}

	protected void testcaseClosed() {
		clearSel();
		showMessage();
	}

	protected void profileClosed() {
		clearSel();
		showMessage();
	}

	/**
	 * Runs the handler later on the UI thread, whichever thread the notification came on; the
	 * second disposal check covers a view disposed between posting and running.
	 */
	private void closedAsync(final Runnable closed) {
		if (_stack != null && !_stack.isDisposed())
			_stack.getDisplay().asyncExec(() -> {
				if (!_stack.isDisposed())
					closed.run();
			});
	}

	// RepositoryListener: an element of the selection's repository was removed
	@Override
	public void itemAdded(Repository repository, Object item) {
	}

	@Override
	public void itemRemoved(Repository repository, Object item) {
		Object selection = _selection;
		// Removing any LoadProfile clears the view, whether or not it belongs to the selection on
		// display.
		if (item instanceof LoadProfile)
			closedAsync(this::profileClosed);
		else if (selection instanceof ISingleTestcaseElementSelection && ((ISingleTestcaseElementSelection) selection).getRootTestcase() == item)
			closedAsync(this::testcaseClosed);
		else if (selection instanceof iLoadtestSelection && ((iLoadtestSelection) selection).getResult() == item)
			closedAsync(this::testcaseClosed);
	}

	// ListObserver of the open repositories: the selection's repository was closed
	@Override
	@SuppressWarnings("rawtypes")
	public void elementRemoved(List list, Object element, int index) {
		// Identity check: only the closing of the observed repository clears the view.
		if (element != null && element == _observed_repository)
			closedAsync(this::repositoryClosed);
	}

	@Override
	@SuppressWarnings("rawtypes")
	public void elementsRemoved(List list) {
		// A bulk removal that doesn't name its elements is treated as closing the observed
		// repository.
		if (_observed_repository != null)
			closedAsync(this::repositoryClosed);
	}

	@Override
	@SuppressWarnings("rawtypes")
	public void elementsRemoved(List list, Collection removed) {
		if (_observed_repository != null && removed.contains(_observed_repository))
			closedAsync(this::repositoryClosed);
	}

	@Override
	@SuppressWarnings("rawtypes")
	public void elementsRetained(List list, Collection retained) {
		// A retain that keeps some repositories but not the observed one has closed it.
		if (_observed_repository != null && !retained.contains(_observed_repository))
			closedAsync(this::repositoryClosed);
	}

	@Override
	@SuppressWarnings("rawtypes")
	public void elementsAdded(List list, int index, int num) {
	}

	@Override
	@SuppressWarnings("rawtypes")
	public void elementReplaced(List list, int index) {
	}

	@Override
	@SuppressWarnings("rawtypes")
	public void error(List list, String message, int index) {
	}
}
