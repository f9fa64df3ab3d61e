/*
 * Workbench view that shows the actors of the selected transaction, one tab per provider in
 * DEFAULT_ACTOR_TYPES, each built by the inner ActorTab. showSelection stores the transaction
 * selection and refreshes every tab, and the RefreshManager also triggers refreshTabs after
 * changes. Adding or editing opens the provider's dialog and registers the result as a
 * ConfigureActorOperation through a lazily created OperationHelper, while removing runs such an
 * operation directly. The shared _transaction_selection decides what the tables show and whether
 * buttons are enabled. It is cleared when the testcase or repository closes.
 */
package com.dalvinia.plugin.wpicore.view.actors;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.actors.Actor;
import com.dalvinia.net.http.actors.ActorListAccessor;
import com.dalvinia.net.http.processor.TransactionProcessor;
import com.dalvinia.net.http.validator.HttpValidator;
import com.dalvinia.plugin.wpicore.editors.OperationHelper;
import com.dalvinia.plugin.wpicore.editors.testcase.ConfigureActorOperation;
import com.dalvinia.plugin.wpicore.selections.ISingleTestcaseMultipleElementsSelection;
import com.dalvinia.plugin.wpicore.selections.iTransactionSelection;
import com.dalvinia.plugin.wpicore.view.selection.RefreshManager;
import com.dalvinia.plugin.wpicore.view.selection.TestcaseSelectionView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.PlatformUI;

/**
 * Lists the actors of the selected transaction, one tab per type: extractors, validators and
 * processors. Each tab adds, edits and removes its actors; every change is undoable.
 */
public class ActorsView extends TestcaseSelectionView
{
	public static final String ID = "com.dalvinia.plugin.wpicore.actors.ActorsView";

	/**
	 * Public shared instances, because showTab compares providers by identity. Callers must pass
	 * these exact objects; the extractor provider can be reached only through DEFAULT_ACTOR_TYPES.
	 */
	public static final ActorListProvider<HttpValidator> VALIDATORS = new ActorListProvider<HttpValidator>("validators.gif",
		ActorListAccessor.VALIDATORS, new ContentValidatorCreationOption(), new SizeValidatorCreationOption(),
		new FreeformStatusValidatorCreationOption());

	/**
	 * One processor option is built directly. The other is created by reflection from the dialog
	 * class it is given.
	 */
	public static final ActorListProvider<TransactionProcessor> PROCESSORS = new ActorListProvider<TransactionProcessor>("txn-processor.gif",
		ActorListAccessor.PROCESSORS, new CookieProcessorCreationOption(),
		new ReflectiveCreationOption<TransactionProcessor>(PageRefreshProcessorCreationDialog.class));

	/** The actor types the view shows, in tab order. */
	public static final List<ActorListProvider<?>> DEFAULT_ACTOR_TYPES = Collections.unmodifiableList(Arrays.<ActorListProvider<?>>asList(
		new ExtractorListProvider(), VALIDATORS, PROCESSORS));

	@Override protected Control createView(Composite parent)
	{
		Composite body = new Composite(parent, SWT.NONE);
		body.setLayout(new GridLayout(1, false));
		_title = new Label(body, SWT.NONE);
		_title.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		_folder = new CTabFolder(body, SWT.BORDER);
		_folder.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// Tabs are created in list order, so an index in _tabs is the same as the tab's index in
		// the folder, which showTab relies on.
		for (ActorListProvider<?> provider : DEFAULT_ACTOR_TYPES)
			_tabs.add(createTab(provider));
		_folder.setSelection(0);
		// Each refreshNow re-reads every tab from the current transaction.
		RefreshManager.getInstance().addRefreshable(new RefreshManager.Refreshable() {
			@Override public void refreshNow() { refreshTabs(); }
		}, body);
		return body;
	}

	/**
	 * The generic helper captures the wildcard type of a provider from the list, so that an
	 * ActorTab with a concrete type parameter can be built.
	 */
	private <A extends Actor> ActorTab<A> createTab(ActorListProvider<A> provider)
	{
		return new ActorTab<A>(provider);
	}

	@Override protected boolean validateId(Object selection)
	{
		return selection instanceof ISingleTestcaseMultipleElementsSelection;
	}

	@Override protected boolean showSelection(Object selection)
	{
		// A selection with no transaction is rejected, and the previously stored selection is left
		// unchanged.
		if (!(selection instanceof iTransactionSelection))
			return false;
		iTransactionSelection txn_selection = (iTransactionSelection)selection;
		if (txn_selection.getTransaction() == null)
			return false;
		_transaction_selection = txn_selection;
		// The title names the transaction by the title that the root or replay testcase gives it.
		_title.setText(TextFactory.getText("ActorsView.title", new Object[] {txn_selection.getRootOrReplayTestcase().getTitle(txn_selection.getTransaction())}));
		refreshTabs();
		return true;
	}

	@Override protected String getNoDisplayMessage()
	{
		return TextFactory.getText("ActorsView.noselection");
	}

	@Override protected void testcaseClosed()
	{
		// Clearing the selection makes getTransaction return null and isModifiable return false,
		// so a later refresh shows empty tables with disabled buttons.
		_transaction_selection = null;
		super.testcaseClosed();
	}

	@Override protected void repositoryClosed()
	{
		_transaction_selection = null;
		super.repositoryClosed();
	}

	/** Brings the tab of the given actor type to the front. */
	public void showTab(ActorListProvider<?> tab)
	{
		// Each provider has one tab, so at most one index matches. A provider the view does not
		// hold changes nothing.
		for (int i = 0; i < _tabs.size(); i++)
			if (_tabs.get(i)._provider == tab)
				_folder.setSelection(i);
	}

	private void refreshTabs()
	{
		// A refresh can arrive before createView has built the folder or after the folder is
		// disposed; both cases are ignored.
		if (_folder == null || _folder.isDisposed())
			return;
		for (ActorTab<?> tab : _tabs)
			tab.refresh();
	}

	/** Actors of the shown transaction may change: not a replay, and a writable repository. */
	private boolean isModifiable()
	{
		// Changes need a stored selection that is not a replay and belongs to a repository that
		// accepts writes.
		return _transaction_selection != null && !_transaction_selection.isReplay()
			&& _transaction_selection.getRepository().isWriteEnabled();
	}

	private HttpTransaction getTransaction()
	{
		return _transaction_selection == null ? null : _transaction_selection.getTransaction();
	}

	/** The records of one actor type: a list of its actors and the buttons that change them. */
	private class ActorTab<A extends Actor>
	{
		ActorTab(ActorListProvider<A> provider)
		{
			_provider = provider;
			// Each tab adds its own item to the shared folder, so the order in which tabs are
			// constructed decides the order of the items.
			CTabItem item = new CTabItem(_folder, SWT.NONE);
			item.setText(provider.getName());
			item.setImage(provider.getBaseIconImage());
			Composite client = new Composite(_folder, SWT.NONE);
			client.setLayout(new GridLayout(2, false));
			item.setControl(client);

			_viewer = new TableViewer(client, SWT.BORDER | SWT.MULTI | SWT.FULL_SELECTION);
			_viewer.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			_viewer.setContentProvider(ArrayContentProvider.getInstance());
			_viewer.setLabelProvider(new ColumnLabelProvider() {
				// Each row's text and icon come from the provider, based on the assignment element
				// shown in that row.
				@Override public String getText(Object element) { return _provider.getDescriptionForData(element).toString(); }
				@Override public Image getImage(Object element) { return _provider.getIconImageForData(element); }
			});
			// Changing the selection re-evaluates the buttons, and double-clicking takes the same
			// path as the Edit button.
			_viewer.addSelectionChangedListener(event -> updateButtons());
			_viewer.addDoubleClickListener(event -> edit());

			Composite buttons = new Composite(client, SWT.NONE);
			buttons.setLayout(new GridLayout(1, true));
			buttons.setLayoutData(new GridData(SWT.FILL, SWT.TOP, false, false));
			_add = createButton(buttons, "Add...");
			_add.addSelectionListener(new SelectionAdapter() {
				@Override public void widgetSelected(SelectionEvent e) { showAddMenu(); }
			});
			_edit = createButton(buttons, "Edit...");
			_edit.addSelectionListener(new SelectionAdapter() {
				@Override public void widgetSelected(SelectionEvent e) { edit(); }
			});
			_remove = createButton(buttons, "Remove");
			_remove.addSelectionListener(new SelectionAdapter() {
				@Override public void widgetSelected(SelectionEvent e) { remove(); }
			});
			updateButtons();
		}

		private Button createButton(Composite parent, String key)
		{
			Button button = new Button(parent, SWT.PUSH);
			button.setText(TextFactory.getText(key));
			button.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			return button;
		}

		void refresh()
		{
			HttpTransaction txn = getTransaction();
			// Without a transaction the table gets an empty array. Otherwise it shows the
			// provider's assignments for that transaction.
			_viewer.setInput(txn == null ? new Object[0] : _provider.getAssignments(txn).toArray());
			updateButtons();
		}

		private void updateButtons()
		{
			boolean modifiable = isModifiable();
			SourceActorAssignment<A> selected = getSelected();
			// Add needs a creation option that fits the transaction. Edit needs exactly one
			// selected assignment that has an edit option. Remove needs at least one selected row.
			_add.setEnabled(modifiable && _provider.getFirstCreationOption(getTransaction()) != null);
			_edit.setEnabled(modifiable && selected != null && _provider.getEditOptionFor(selected) != null);
			_remove.setEnabled(modifiable && !_viewer.getSelection().isEmpty());
		}

		@SuppressWarnings("unchecked")
		private SourceActorAssignment<A> getSelected()
		{
			IStructuredSelection selection = _viewer.getStructuredSelection();
			// Zero rows or several rows selected give null, which disables Edit.
			if (selection.size() != 1)
				return null;
			return (SourceActorAssignment<A>)selection.getFirstElement();
		}

		private void showAddMenu()
		{
			final HttpTransaction txn = getTransaction();
			Menu menu = new Menu(_add);
			for (final ActorCreationOption<A> option : _provider.getCreationOptions())
			{
				MenuItem item = new MenuItem(menu, SWT.PUSH);
				item.setText(option.getDescription().toString());
				// Options that do not apply to this transaction are still listed, but disabled.
				item.setEnabled(option.isEnabledFor(txn));
				item.addSelectionListener(new SelectionAdapter() {
					@Override public void widgetSelected(SelectionEvent e)
					{
						// The option picks from the current assignments a target, which is passed
						// to the dialog as the assignment being edited.
						SourceActorAssignment<A> target = option.findDefaultEditTarget(_provider.getAssignments(txn), txn);
						openDialog(option, target, "Add_X");
					}
				});
			}
			Rectangle bounds = _add.getBounds();
			// The button's bounds are relative to its parent, so the parent converts the
			// bottom-left corner to display coordinates. For example, x=5, y=10 and height=25
			// become the parent point (5, 35).
			Point location = _add.getParent().toDisplay(bounds.x, bounds.y + bounds.height);
			menu.setLocation(location);
			menu.setVisible(true);
		}

		private void edit()
		{
			SourceActorAssignment<A> selected = getSelected();
			// A double-click arrives here even when the Edit button is disabled, so the same
			// conditions are checked again.
			if (!isModifiable() || selected == null)
				return;
			ActorCreationOption<A> option = _provider.getEditOptionFor(selected);
			if (option != null)
				openDialog(option, selected, "Edit_X");
		}

		private void openDialog(ActorCreationOption<A> option, SourceActorAssignment<A> editing, String label_key)
		{
			EditedActor<A> edited = _provider.openEditDialog(getSite().getShell(), getTransaction(),
				_transaction_selection.getRootTestcase(), _transaction_selection.getRepository(), option, editing);
			// A null result means the dialog was cancelled, and nothing is registered.
			if (edited == null)
				return;
			// Add and edit register the dialog's result with addPreExecutedOperation, unlike
			// remove, which uses runOperation. A refresh is then scheduled.
			getOperationHelper().addPreExecutedOperation(new ConfigureActorOperation(
				TextFactory.getText(label_key, _provider.getActorName()), Collections.singleton(edited)));
			RefreshManager.getInstance().refreshSoon();
		}

		@SuppressWarnings("unchecked")
		private void remove()
		{
			List<EditedActor<A>> removed = new ArrayList<>();
			for (Object element : _viewer.getStructuredSelection().toList())
				removed.add(new EditedActor<A>((SourceActorAssignment<A>)element, null));
			// The list is built first and then discarded if it is empty or if the transaction
			// cannot be changed.
			if (removed.isEmpty() || !isModifiable())
				return;
			getOperationHelper().runOperation(new ConfigureActorOperation(
				TextFactory.getText("Remove_X", _provider.getActorName()), removed));
		}

		/**
		 * Left without private so that showTab can match tabs by their provider.
		 */
		final ActorListProvider<A> _provider;
		private final TableViewer _viewer;
		private final Button _add;
		private final Button _edit;
		private final Button _remove;
	}

	private OperationHelper getOperationHelper()
	{
		// The helper is created on the first change only, so dispose releases it only if it
		// exists.
		if (_operation_helper == null)
			_operation_helper = new OperationHelper(PlatformUI.getWorkbench());
		return _operation_helper;
	}

	@Override public void dispose()
	{
		if (_operation_helper != null)
			_operation_helper.dispose();
		super.dispose();
	}

	private final List<ActorTab<?>> _tabs = new ArrayList<>();
	private CTabFolder _folder;
	private Label _title;
	/**
	 * Shared by every tab; it decides both their content and whether they can be changed.
	 */
	private iTransactionSelection _transaction_selection;
	private OperationHelper _operation_helper;
}
