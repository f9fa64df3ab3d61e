/*
 * Lets the user pick the bandwidth test's transaction, either by typing a URL in the manual panel
 * or by choosing from the list panel, with the two panels sharing one StackLayout. The list mode
 * fills _offered from the recordings and shows it through an AND filter, which always rejects
 * network failures and can also hold one host filter. An optional BandwidthTransactionAnalyzer
 * pushes better candidates into the table selection. Every choice goes through setTransaction,
 * which stores it in the BandwidthTestWizard and marks the page complete when one is chosen. A
 * recording started here reports back through RecordingEndListener, which feeds the page on the UI
 * thread while the recording runs and once it stops.
 */
package com.dalvinia.plugin.wpicore.wizards.bandwidthtest;

import com.webperfcenter.net.WebPage;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.trainer.recorder.Recorder;
import com.webperfcenter.trainer.recorder.iHTTPRecorderListener;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.jface.progress.UrlRequestRunnable;
import com.dalvinia.net.http.HttpRequestFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.NetworkContext;
import com.dalvinia.plugin.wpicore.recording.RecordingStarter;
import com.dalvinia.plugin.wpicore.recording.StopAction;
import com.dalvinia.util.ExceptionUtils;

import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ColumnLabelProvider;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TableViewerColumn;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Chooses the transaction the bandwidth test repeats: typed in as a URL (manual mode), or picked
 * from the transactions of recordings (review mode), which can be a recording made from this
 * page. Only transactions that got an answer from the server, of the chosen server when there is
 * one, are offered, largest response first, and the BandwidthTransactionAnalyzer's candidate is
 * preselected. A typed URL is requested before the wizard moves on. The chosen transaction is
 * handed to the wizard.
 */
public class RecordedUrlSelectionPage extends WizardPage
{
	public RecordedUrlSelectionPage(String name)
	{
		super(name);
		// The network-failure filter sits in the AND filter for the page's whole life;
		// setHostFilter only adds or removes its own host filter next to it.
		_filter.addFilter(new NetworkFailureFilter());
		setPageComplete(false);
	}

	public void createControl(Composite parent)
	{
		Composite body = new Composite(parent, SWT.NONE);
		body.setLayout(new GridLayout());

		_stack = new Composite(body, SWT.NONE);
		_stack.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		_stack_layout = new StackLayout();
		_stack.setLayout(_stack_layout);

		_manual_panel = new Composite(_stack, SWT.NONE);
		_manual_panel.setLayout(new GridLayout(2, false));
		new Label(_manual_panel, SWT.NONE).setText(TextFactory.getText("RecordedUrlSelectionPage.url"));
		_url = new Text(_manual_panel, SWT.BORDER);
		_url.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// Every keystroke rebuilds the wizard's transaction from the text, so the page is complete
		// exactly while the text is a usable URL.
		_url.addModifyListener(new ModifyListener()
		{
			@Override
			public void modifyText(ModifyEvent e)
			{
				updateManualTransaction();
			}
		});

		_list_panel = new Composite(_stack, SWT.NONE);
		_list_panel.setLayout(new GridLayout());
		_status = new Label(_list_panel, SWT.WRAP);
		_status.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		_transactions = new TableViewer(_list_panel, SWT.BORDER | SWT.SINGLE | SWT.FULL_SELECTION | SWT.V_SCROLL);
		_transactions.getTable().setHeaderVisible(true);
		_transactions.getTable().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		_transactions.setContentProvider(ArrayContentProvider.getInstance());
		createColumn(TextFactory.getText("RecordedUrlSelectionPage.column.url"), 400, new ColumnLabelProvider()
		{
			@Override
			public String getText(Object element)
			{
				HttpTransaction txn = (HttpTransaction)element;
				// The secure flag is passed along so the URL is shown with the scheme the request
				// used.
				return txn.getRequest().getFullURL(txn.isSecure());
			}
		});
		createColumn(TextFactory.getText("RecordedUrlSelectionPage.column.size"), 100, new ColumnLabelProvider()
		{
			@Override
			public String getText(Object element)
			{
				return Integer.toString(responseLength((HttpTransaction)element));
			}
		});
		// The table sorts and filters its input itself, so _offered keeps every transaction while
		// the table shows only the ones that pass the filter.
		_transactions.setComparator(new LargestResponseFirst());
		_transactions.addFilter(_filter);
		_transactions.addSelectionChangedListener(new ISelectionChangedListener()
		{
			@Override
			public void selectionChanged(SelectionChangedEvent event)
			{
				// An empty selection gives a null element, which clears the wizard's transaction
				// and makes the page incomplete.
				Object selected = ((IStructuredSelection)event.getSelection()).getFirstElement();
				setTransaction((HttpTransaction)selected);
			}
		});

		// The checkbox is a child of body, not of the stack, so it shows in both manual and list
		// mode.
		_remove_accept_encoding = new Button(body, SWT.CHECK);
		_remove_accept_encoding.setText(TextFactory.getText("RecordedUrlSelectionPage.remove_accept_encoding"));

		_stack_layout.topControl = _list_panel;
		setControl(body);
	}

	private void createColumn(String title, int width, ColumnLabelProvider provider)
	{
		TableViewerColumn column = new TableViewerColumn(_transactions, SWT.LEFT);
		column.getColumn().setText(title);
		column.getColumn().setWidth(width);
		column.setLabelProvider(provider);
	}

	static int responseLength(HttpTransaction txn)
	{
		// A transaction without a response counts as length 0, so it shows 0 in the size column
		// and sorts last.
		return txn.getResponse() == null ? 0 : txn.getResponse().getLength();
	}

	/**
	 * Offers only the transactions of the given server; null offers those of all servers.
	 */
	public void setHostFilter(String host)
	{
		// At most one host filter is active at a time; the previous one is taken out before the
		// new one goes in. Before createControl only the filter changes. The same filter object is
		// handed to the analyzer in setRecordings.
		if (_host_filter != null)
			_filter.removeFilter(_host_filter);
		_host_filter = host == null ? null : new HostnameFilter(host);
		if (_host_filter != null)
			_filter.addFilter(_host_filter);
		if (_transactions != null)
			_transactions.refresh();
	}

	/**
	 * Lets the user type the URL to test.
	 */
	public void switchToManualUrlEntryMode()
	{
		_stack_layout.topControl = _manual_panel;
		_stack.layout();
		// Rebuilds the wizard's transaction from the typed text, so a row chosen earlier in list
		// mode no longer counts.
		updateManualTransaction();
		_url.setFocus();
	}

	/**
	 * Offers the transactions of the given recordings.
	 *
	 * @param select_candidate selects the best candidate of a BandwidthTransactionAnalyzer that
	 *        follows the recordings, and each better candidate it finds later.
	 */
	public void setRecordings(Collection<HTTPTestCase> recordings, boolean select_candidate)
	{
		// The old analyzer is stopped first, so candidates from earlier recordings can no longer
		// change the selection.
		disposeAnalyzer();
		_offered = new ArrayList<HttpTransaction>();
		for (HTTPTestCase testcase : recordings)
			_offered.addAll(testcase.getTransactions(true));
		_stack_layout.topControl = _list_panel;
		_stack.layout();
		_transactions.setInput(_offered);
		// The count comes from the table after filtering, so it covers only the rows shown. For
		// example, 10 transactions of which 3 got no answer give 7 in the status text; 0 gives the
		// no_transactions text.
		int offered = _transactions.getTable().getItemCount();
		_status.setText(TextFactory.getText(offered == 0 ? "RecordedUrlSelectionPage.no_transactions" : "RecordedUrlSelectionPage.choose", offered));
		_list_panel.layout();
		if (select_candidate)
		{
			// The analyzer gets no toggle rules and the page's filter, and it reports on the
			// page's display.
			_analyzer = new BandwidthTransactionAnalyzer(Collections.<ToggleRule>emptyList(), _filter, _stack.getDisplay(), recordings);
			_analyzer.addListener(new BandwidthTransactionAnalysisListener()
			{
				@Override
				public void candidateDiscovered(HttpTransaction txn)
				{
					selectCandidate(txn);
				}
			});
			// The best candidate may be null, which leaves the selection empty and the page
			// incomplete.
			selectCandidate(_analyzer.getBestCandidate());
		}
		else
		{
			// Clears the wizard's transaction, so a transaction from earlier recordings can't
			// still complete the page.
			setTransaction(null);
		}
	}

	/**
	 * Selects the candidate in the table. A candidate the table lacks (added to the recordings
	 * later, or hidden, as the analyzer enumerates hidden transactions too) is offered first. With
	 * none, the selection is empty and no transaction is chosen.
	 */
	private void selectCandidate(HttpTransaction txn)
	{
		// The analyzer may report after the page's controls are disposed.
		if (_transactions.getTable().isDisposed())
			return;
		// The candidate goes into both _offered and the table, so a later refresh keeps it among
		// the rows.
		if (txn != null && !_offered.contains(txn))
		{
			_offered.add(txn);
			_transactions.add(txn);
		}
		// Setting the selection fires the table's selection listener, which hands the candidate to
		// the wizard through setTransaction; reveal=true scrolls the row into view.
		_transactions.setSelection(txn == null ? StructuredSelection.EMPTY : new StructuredSelection(txn), true);
	}

	/**
	 * Stops the analyzer following the recordings: when they change, and when the page is left or
	 * disposed.
	 */
	void disposeAnalyzer()
	{
		if (_analyzer != null)
			_analyzer.dispose();
		// Set to null so that a second call, such as the one from dispose, does nothing.
		_analyzer = null;
	}

	@Override
	public void dispose()
	{
		disposeAnalyzer();
		super.dispose();
	}

	/**
	 * Starts a new recording in the wizard's repository; while it grows the analyzer's candidate is
	 * preselected, and when it stops, its transactions are offered.
	 */
	public void recordNewTestcase()
	{
		// Empties the table and clears the transaction without starting an analyzer; the listener
		// then supplies the recording once it starts.
		setRecordings(Collections.<HTTPTestCase>emptyList(), false);
		_status.setText(TextFactory.getText("RecordedUrlSelectionPage.recording"));
		Recorder recorder = Recorder.getInstance();
		RecordingEndListener listener = new RecordingEndListener(recorder);
		// The listener is registered and the flag is set before the recording starts, so a
		// started() call that arrives at once is neither missed nor skipped.
		recorder.addRecorderListener(listener);
		_recording = true;
		try
		{
			new RecordingStarter().startRecording(false, ((BandwidthTestWizard)getWizard()).getRepository());
		}
		catch (RuntimeException e)
		{
			Debug.log.out("RecordedUrlSelectionPage.recordNewTestcase() - the recording could not start", e);
			// If starting fails, the listener and the flag are undone, so a later recording
			// elsewhere doesn't reach this page.
			recorder.removeRecorderListener(listener);
			_recording = false;
			_status.setText(TextFactory.getText("RecordedUrlSelectionPage.recording_failed", e.getLocalizedMessage()));
		}
	}

	/**
	 * Stops a recording this page started.
	 */
	public void stopRecording()
	{
		// Does nothing unless a recording started by this page is still running.
		if (_recording)
			StopAction.stopRecording();
	}

	/**
	 * @return true when the Accept-Encoding headers are to be removed, so that the test measures
	 *         the uncompressed responses.
	 */
	public boolean willRemoveAcceptEncoding()
	{
		// False before the control exists and after it is disposed.
		return _remove_accept_encoding != null && !_remove_accept_encoding.isDisposed()
			&& _remove_accept_encoding.getSelection();
	}

	/**
	 * In manual mode, requests the typed URL in the wizard's container, so that the transaction
	 * carries its response; a failure is shown on the page.
	 *
	 * @return false when the request failed or was cancelled, so that the page stays.
	 */
	boolean requestManualTransaction()
	{
		// In list mode the chosen transaction came from a recording, so there is nothing to
		// request.
		if (_stack_layout.topControl != _manual_panel)
			return true;
		// Requests the transaction the wizard holds, which is the one updateManualTransaction
		// built from the typed URL.
		UrlRequestRunnable request = new UrlRequestRunnable(new NetworkContext(), ((BandwidthTestWizard)getWizard())._txn);
		try
		{
			// Runs forked and cancellable; cancelling leads to the InterruptedException branch,
			// which keeps the page.
			getContainer().run(true, true, request);
			// A null error clears any message left by an earlier failed request.
			setErrorMessage(request.getError() == null ? null : request.getError().getDescription());
			return request.getError() == null;
		}
		catch (InterruptedException e)
		{
			// cancelled: the page stays
		}
		catch (InvocationTargetException ite)
		{
			setErrorMessage(ExceptionUtils.getMessageForUser(ite));
		}
		return false;
	}

	private void updateManualTransaction()
	{
		String text = _url.getText().trim();
		HttpTransaction txn = null;
		try
		{
			URL url = new URL(text);
			String protocol = url.getProtocol();
			if (url.getHost().length() > 0 && ("http".equals(protocol) || "https".equals(protocol))) //$NON-NLS-1$ //$NON-NLS-2$
				txn = new HttpTransaction(HttpRequestFactory.createGET(text), null, "https".equals(protocol)); //$NON-NLS-1$
		}
		catch (MalformedURLException e)
		{
			// not a URL (yet): the page stays incomplete
		}
		setErrorMessage(txn == null && text.length() > 0 ? TextFactory.getText("RecordedUrlSelectionPage.invalid_url") : null);
		setTransaction(txn);
	}

	private void setTransaction(HttpTransaction txn)
	{
		BandwidthTestWizard wizard = (BandwidthTestWizard)getWizard();
		wizard.setTransaction(txn);
		// The host is updated only for a real transaction, so clearing the choice leaves the
		// wizard's last host as it was.
		if (txn != null)
			wizard.setSelectedHost(BandwidthTestWizard.getHost(txn.getRequest()));
		setPageComplete(txn != null);
	}

	/**
	 * Offers the recording to the analyzer, which follows it while it grows, and its transactions
	 * when it stops.
	 */
	private class RecordingEndListener implements iHTTPRecorderListener
	{
		RecordingEndListener(Recorder recorder)
		{
			_recorder = recorder;
		}

		@Override
		public void started()
		{
			// Offers the recording while it runs, so the analyzer can follow it as it grows.
			offer(true);
		}

		@Override
		public void stopped()
		{
			// The flag is cleared before the offer, so an offer posted at start that hasn't run
			// yet is skipped; removing the listener means it serves only one recording.
			_recording = false;
			_recorder.removeRecorderListener(this);
			offer(false);
		}

		/**
		 * In the UI thread: a started recording is offered while it is still recorded; a stopped
		 * one becomes the wizard's recordings, and the page's while the page is shown.
		 */
		private void offer(final boolean started)
		{
			// The testcase is read when the notification arrives, before the post, so the posted
			// work uses the recording the notification was about.
			final HTTPTestCase testcase = _recorder.getCurrentTestcase();
			if (_stack == null || _stack.isDisposed())
				return;
			_stack.getDisplay().asyncExec(new Runnable()
			{
				@Override
				public void run()
				{
					// A started-offer is dropped once the recording has stopped, because the stop
					// offer replaces it; the stop offer always goes through while the page is
					// alive.
					if (_stack.isDisposed() || (started && !_recording))
						return;
					List<HTTPTestCase> recordings = testcase == null ? Collections.<HTTPTestCase>emptyList() : Collections.singletonList(testcase);
					// The wizard keeps the finished recording even when this page isn't shown, so
					// it is available later.
					if (!started)
						((BandwidthTestWizard)getWizard()).setRecordings(recordings);
					if (isCurrentPage())
						setRecordings(recordings, true);
					// setRecordings has replaced the status with a count, so the recording text is
					// put back while recording goes on.
					if (started)
						_status.setText(TextFactory.getText("RecordedUrlSelectionPage.recording"));
				}
			});
		}

		@Override
		public void finishedCommand(HttpTransaction transaction)
		{
		}

		@Override
		public void finishedWebPage(WebPage page)
		{
		}

		private final Recorder _recorder;
	}

	/**
	 * Larger responses make better bandwidth tests, so they come first.
	 */
	private static class LargestResponseFirst extends ViewerComparator
	{
		@Override
		public int compare(Viewer viewer, Object e1, Object e2)
		{
			// Comparing e2 with e1 sorts in descending order: a 5000-byte response comes before a
			// 200-byte one.
			return Integer.compare(responseLength((HttpTransaction)e2), responseLength((HttpTransaction)e1));
		}
	}

	/**
	 * One filter instance shared by the table and the analyzer, so both apply the same rules.
	 */
	private final AndTransactionFilter _filter = new AndTransactionFilter();
	private BandwidthTransactionAnalyzer _analyzer;
	private HostnameFilter _host_filter;
	private Composite _stack;
	private StackLayout _stack_layout;
	private Composite _manual_panel;
	private Composite _list_panel;
	private Text _url;
	private Label _status;
	private TableViewer _transactions;
	/**
	 * The table's input plus any late candidates; null until setRecordings first runs.
	 */
	private List<HttpTransaction> _offered;
	private Button _remove_accept_encoding;
	/**
	 * Set on the UI thread and cleared from recorder callbacks, so the value is volatile to keep
	 * both sides seeing the latest write.
	 */
	private volatile boolean _recording;
}
