/*
 * A workbench view that searches the request and response text (start line, headers and content)
 * of one testcase's transactions and lists each part that holds it. showSelection only remembers a
 * supported testcase selection; runSearch copies it into _searched_selection and
 * _searched_testcase, calls the static search and fills the table. Picking a row goes through
 * selectMatch into the view's own selection provider, registered with the site, which announces a
 * TransactionSelection for the root testcase or the replay. Closing the testcase or the repository
 * clears the remembered selections and the rows.
 */
package com.dalvinia.plugin.wpicore.view.search;

import com.webperfcenter.net.WebPage;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.http.BaseMessage;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.extractor.HttpMessageFilters;
import com.dalvinia.plugin.wpicore.selections.ISingleTestcaseMultipleElementsSelection;
import com.dalvinia.plugin.wpicore.selections.TransactionSelection;
import com.dalvinia.plugin.wpicore.view.selection.TestcaseSelectionView;
import com.dalvinia.util.ClassSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;


/**
 * Searches the requests and responses (start line, headers and content) of the selected
 * testcase's transactions for a text. Picking a found transaction selects it in the workbench,
 * so the other views show it.
 */
public class SearchView extends TestcaseSelectionView
{
	public static final String ID = "com.dalvinia.plugin.wpicore.view.search.SearchView";

	/** The selections the view searches in: anything within one testcase. */
	public static ClassSet<ISelection> getSupportedSelections()
	{
		// Holds one interface; validateId accepts any selection that implements it.
		ClassSet<ISelection> selections = new ClassSet<ISelection>();
		selections.add(ISingleTestcaseMultipleElementsSelection.class);
		return selections;
	}

	/** Where a text was found. */
	public enum Part
	{
		REQUEST,
		RESPONSE;
	}

	/** One transaction part holding the text, with the text around the first hit. */
	public static class SearchMatch
	{
		/**
		 * Package-private, so outside code gets matches only from search.
		 */
		SearchMatch(WebPage page, HttpTransaction transaction, Part part, String context)
		{
			_page = page;
			_transaction = transaction;
			_part = part;
			_context = context;
		}

		public final WebPage _page;
		public final HttpTransaction _transaction;
		public final Part _part;
		public final String _context;
	}

	/**
	 * Every request and response of the testcase that holds the text, in page and transaction
	 * order. Hidden transactions are searched too. An empty text finds nothing.
	 */
	public static List<SearchMatch> search(HTTPTestCase testcase, String text, boolean case_sensitive)
	{
		List<SearchMatch> matches = new ArrayList<SearchMatch>();
		// Without this guard indexOf would find the empty text at 0 in every part.
		if (text.length() == 0)
			return matches;
		// The search text is lowercased once and each part's text likewise, both with Locale.ROOT,
		// so the comparison does not depend on the user's locale.
		String wanted = case_sensitive ? text : text.toLowerCase(Locale.ROOT);
		for (WebPage page : testcase.getWebPages(true))
		{
			for (HttpTransaction txn : page.getTransactions(false))
			{
				addMatch(matches, page, txn, Part.REQUEST, txn.getRequest(), wanted, case_sensitive);
				// The request is checked before the response, so one transaction adds zero, one or
				// two matches in that order.
				addMatch(matches, page, txn, Part.RESPONSE, txn.getResponse(), wanted, case_sensitive);
			}
		}
		return matches;
	}

	private static void addMatch(List<SearchMatch> matches, WebPage page, HttpTransaction txn, Part part, BaseMessage message,
		String wanted, boolean case_sensitive)
	{
		// A missing message, such as a transaction with no response, is skipped.
		if (message == null)
			return;
		String content = HttpMessageFilters.EVERYTHING.captureText(message);
		String searched = case_sensitive ? content : content.toLowerCase(Locale.ROOT);
		// Only the first hit in a part counts, so each part gives at most one match.
		int index = searched.indexOf(wanted);
		if (index < 0)
			return;
		// CONTEXT_CHARS on each side, clipped to the text: a five-character hit at index 10 takes
		// characters 0 up to 45.
		int start = Math.max(0, index - CONTEXT_CHARS);
		int end = Math.min(content.length(), index + wanted.length() + CONTEXT_CHARS);
		// Runs of whitespace, line breaks included, become single spaces so the context fits one
		// table row.
		String context = content.substring(start, end).replaceAll("\\s+", " ");
		matches.add(new SearchMatch(page, txn, part, context));
	}

	@Override protected Control createView(Composite parent)
	{
		Composite body = new Composite(parent, SWT.NONE);
		body.setLayout(new GridLayout(4, false));

		new Label(body, SWT.NONE).setText(TextFactory.getText("SearchView.find"));
		_text = new Text(body, SWT.BORDER | SWT.SEARCH);
		_text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		_case_sensitive = new Button(body, SWT.CHECK);
		_case_sensitive.setText(TextFactory.getText("SearchView.case_sensitive"));
		Button search = new Button(body, SWT.PUSH);
		search.setText(TextFactory.getText("SearchView.search"));
		SelectionAdapter run_search = new SelectionAdapter() {
			@Override public void widgetSelected(SelectionEvent e) { runSearch(); }
			// The default selection comes from Enter in the search field, so both the button and
			// Enter start a search.
			@Override public void widgetDefaultSelected(SelectionEvent e) { runSearch(); }
		};
		search.addSelectionListener(run_search);
		_text.addSelectionListener(run_search);

		_status = new Label(body, SWT.NONE);
		_status.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 4, 1));

		_results = new TableViewer(body, SWT.BORDER | SWT.SINGLE | SWT.FULL_SELECTION);
		_results.getTable().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 4, 1));
		_results.getTable().setHeaderVisible(true);
		_results.setContentProvider(ArrayContentProvider.getInstance());
		createColumn("SearchView.transaction", 250, new ColumnLabelProvider() {
			@Override public String getText(Object element)
			{
				// Titles come from the testcase that was searched, not from the current selection,
				// so rows stay consistent when the selection changes later.
				return _searched_testcase.getTitle(((SearchMatch)element)._transaction);
			}
		});
		createColumn("SearchView.part", 80, new ColumnLabelProvider() {
			@Override public String getText(Object element)
			{
				// Builds the key from the part, as "SearchView.request" or "SearchView.response".
				return TextFactory.getText("SearchView." + ((SearchMatch)element)._part.name().toLowerCase(Locale.ROOT));
			}
		});
		createColumn("SearchView.context", 400, new ColumnLabelProvider() {
			@Override public String getText(Object element)
			{
				return ((SearchMatch)element)._context;
			}
		});
		_results.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override public void selectionChanged(SelectionChangedEvent event) { selectMatch(); }
		});
		// Other views hear the transaction picked here through this provider.
		getSite().setSelectionProvider(_selection_provider);
		return body;
	}

	private void createColumn(String key, int width, ColumnLabelProvider provider)
	{
		TableViewerColumn column = new TableViewerColumn(_results, SWT.NONE);
		column.getColumn().setText(TextFactory.getText(key));
		column.getColumn().setWidth(width);
		column.setLabelProvider(provider);
	}

	@Override protected boolean validateId(Object selection)
	{
		return getSupportedSelections().isInstanceOfAny(selection);
	}

	@Override protected boolean showSelection(Object selection)
	{
		if (!(selection instanceof ISingleTestcaseMultipleElementsSelection))
			return false;
		ISingleTestcaseMultipleElementsSelection testcase_selection = (ISingleTestcaseMultipleElementsSelection)selection;
		// A selection with neither a root nor a replay testcase is rejected.
		if (testcase_selection.getRootOrReplayTestcase() == null)
			return false;
		// Only remembered: the results stay as they are until the user searches again.
		_testcase_selection = testcase_selection;
		return true;
	}

	@Override protected String getNoDisplayMessage()
	{
		return TextFactory.getText("SearchView.noselection");
	}

	private void runSearch()
	{
		if (_testcase_selection == null)
			return;
		// A snapshot of what was searched, so titles and selectMatch keep using it after the
		// selection moves on.
		_searched_selection = _testcase_selection;
		_searched_testcase = _testcase_selection.getRootOrReplayTestcase();
		List<SearchMatch> matches = search(_searched_testcase, _text.getText(), _case_sensitive.getSelection());
		_results.setInput(matches.toArray());
		_status.setText(TextFactory.getText("SearchView.found", matches.size(), _searched_testcase.getName()));
	}

	/** Hands the picked transaction to the workbench as a transaction selection. */
	private void selectMatch()
	{
		IStructuredSelection picked = _results.getStructuredSelection();
		// Nothing is announced when the selection was emptied by new input or when a close cleared
		// the searched selection.
		if (picked.isEmpty() || _searched_selection == null)
			return;
		SearchMatch match = (SearchMatch)picked.getFirstElement();
		TransactionSelection selection;
		// A replay selection yields a transaction selection on the replay; otherwise it is built
		// on the root testcase, with the view's ID in both cases.
		if (_searched_selection.isReplay())
			selection = new TransactionSelection(match._transaction, match._page, _searched_selection.getReplay(), _searched_selection.getRepository(), ID);
		else
			selection = new TransactionSelection(match._transaction, match._page, _searched_selection.getRootTestcase(), _searched_selection.getRepository(), ID);
		_selection_provider.setSelection(selection);
	}

	@Override protected void testcaseClosed()
	{
		// Cleared before the superclass handles the close.
		clearResults();
		super.testcaseClosed();
	}

	@Override protected void repositoryClosed()
	{
		clearResults();
		super.repositoryClosed();
	}

	private void clearResults()
	{
		_testcase_selection = null;
		_searched_selection = null;
		// The table may not exist yet or may already be disposed when a close arrives.
		if (_results != null && !_results.getTable().isDisposed())
			_results.setInput(new Object[0]);
	}

	/** The view's own selection: the transaction picked among the results. */
	private final ISelectionProvider _selection_provider = new ISelectionProvider() {
		@Override public void addSelectionChangedListener(ISelectionChangedListener listener) { _listeners.add(listener); }
		@Override public void removeSelectionChangedListener(ISelectionChangedListener listener) { _listeners.remove(listener); }
		@Override public ISelection getSelection() { return _current; }
		// Every listener is notified, even when the new selection equals the current one.
		@Override public void setSelection(ISelection selection)
		{
			_current = selection;
			SelectionChangedEvent event = new SelectionChangedEvent(this, selection);
			for (ISelectionChangedListener listener : _listeners)
				listener.selectionChanged(event);
		}
		private ISelection _current = StructuredSelection.EMPTY;
		// A copy-on-write list lets listeners add or remove themselves while an event is being
		// delivered.
		private final List<ISelectionChangedListener> _listeners = new CopyOnWriteArrayList<ISelectionChangedListener>();
	};

	/**
	 * Characters kept on each side of a hit in a match's context.
	 */
	private static final int CONTEXT_CHARS = 30;

	private Text _text;
	private Button _case_sensitive;
	private Label _status;
	private TableViewer _results;
	private ISingleTestcaseMultipleElementsSelection _testcase_selection;
	private ISingleTestcaseMultipleElementsSelection _searched_selection;
	private HTTPTestCase _searched_testcase;
}
