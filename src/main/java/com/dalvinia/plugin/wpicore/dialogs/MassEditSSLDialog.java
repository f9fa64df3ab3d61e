/*
 * The constructor groups the testcase's transactions by host once. The dialog lists the hosts as
 * check boxes, each checked when most of its transactions use SSL. OK reads each host's mark and
 * sets it on that host's transactions where it differs, recording whether anything changed.
 */
package com.dalvinia.plugin.wpicore.dialogs;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.http.HttpTransaction;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Switches SSL (HTTPS) on or off per host for all the transactions of a testcase: each host the
 * testcase sends requests to is listed, checked when its transactions use SSL, and OK applies the
 * check marks to every transaction of each host.
 */
public class MassEditSSLDialog extends WpiTitleAreaDialog
{
	public MassEditSSLDialog(Shell shell, HTTPTestCase testcase)
	{
		super(shell);
		_hosts = groupByHost(testcase.getTransactions());
	}

	/**
	 * The transactions of each host, hosts in alphabetical order; a transaction without a host is
	 * listed under "".
	 */
	static Map<String, List<HttpTransaction>> groupByHost(List<HttpTransaction> transactions)
	{
		// A TreeMap keeps the hosts sorted, so the list appears in order and "" comes first.
		Map<String, List<HttpTransaction>> hosts = new TreeMap<String, List<HttpTransaction>>();
		for (HttpTransaction txn : transactions)
		{
			// The key is the request's host-port value as given; a null request or a null value
			// falls under "".
			String host = txn.getRequest() == null ? null : txn.getRequest().getHostPort();
			if (host == null)
				host = "";
			List<HttpTransaction> list = hosts.get(host);
			if (list == null)
			{
				list = new ArrayList<HttpTransaction>();
				hosts.put(host, list);
			}
			list.add(txn);
		}
		return hosts;
	}

	/**
	 * A host uses SSL when most of its transactions do.
	 */
	static boolean usesSsl(List<HttpTransaction> transactions)
	{
		int secure = 0;
		for (HttpTransaction txn : transactions)
		{
			if (txn.isSecure())
				secure++;
		}
		// Strict majority: 3 secure of 5 gives 6 > 5, so checked; 2 of 4 gives 4 > 4, so
		// unchecked. A tie is therefore unchecked, and so is an empty list.
		return secure * 2 > transactions.size();
	}

	@Override
	protected Control createDialogAreaControl(Composite parent)
	{
		Composite body = new Composite(parent, SWT.NONE);
		body.setLayout(new GridLayout());
		Label label = new Label(body, SWT.WRAP);
		label.setText(TextFactory.getText("MassEditSSLDialog.hosts"));

		_viewer = CheckboxTableViewer.newCheckList(body, SWT.BORDER | SWT.FULL_SELECTION);
		_viewer.setContentProvider(ArrayContentProvider.getInstance());
		_viewer.setLabelProvider(new LabelProvider()
		{
			@Override
			public String getText(Object element)
			{
				String host = (String)element;
				// The "" host gets a readable label instead of an empty row.
				return host.isEmpty() ? TextFactory.getText("MassEditSSLDialog.no_host") : host;
			}
		});
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		data.heightHint = 200;
		_viewer.getControl().setLayoutData(data);
		// The host strings themselves are the elements, so check marks are looked up by host.
		_viewer.setInput(_hosts.keySet().toArray());
		for (Map.Entry<String, List<HttpTransaction>> host : _hosts.entrySet())
			_viewer.setChecked(host.getKey(), usesSsl(host.getValue()));
		return body;
	}

	@Override
	protected void okPressed()
	{
		for (Map.Entry<String, List<HttpTransaction>> host : _hosts.entrySet())
		{
			boolean secure = _viewer.getChecked(host.getKey());
			for (HttpTransaction txn : host.getValue())
			{
				// Only transactions whose setting differs are changed, so _modified reports a real
				// change.
				if (txn.isSecure() != secure)
				{
					txn.setSecure(secure);
					_modified = true;
				}
			}
		}
		// Called last, so the check marks are read while the viewer still exists.
		super.okPressed();
	}

	/**
	 * @return true when OK changed the SSL setting of at least one transaction.
	 */
	public boolean isTestcaseModified()
	{
		return _modified;
	}

	private final Map<String, List<HttpTransaction>> _hosts;
	private CheckboxTableViewer _viewer;
	/**
	 * Set only in okPressed, so it stays false when the dialog is cancelled.
	 */
	private boolean _modified;
}
