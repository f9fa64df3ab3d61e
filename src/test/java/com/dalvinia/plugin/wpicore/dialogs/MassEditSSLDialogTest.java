/*
 * Shows a testcase's transactions grouped by host in the SSL dialog and checks each host's
 * checkbox. A host is checked when most of its transactions are secure. Pressing OK then sets
 * every transaction of a host to that host's choice and marks the testcase as modified.
 */
package com.dalvinia.plugin.wpicore.dialogs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvinia.net.http.HttpRequestFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.webperfcenter.net.WebPage;
import com.webperfcenter.trainer.model.HTTPTestCase;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.junit.jupiter.api.Test;

/**
 * Needs a display (the Maven build runs the tests under xvfb-run).
 */
class MassEditSSLDialogTest
{
	private static HttpTransaction txn(String url, boolean secure)
	{
		// A transaction with no response, since only the request's host and the secure flag are
		// used.
		return new HttpTransaction(HttpRequestFactory.createGET(url), null, secure);
	}

	/**
	 * Depth-first search through the widget tree; returns the first table found, or null if there
	 * is none.
	 */
	private static Table findTable(Control control)
	{
		if (control instanceof Table)
			return (Table)control;
		if (control instanceof Composite)
			for (Control child : ((Composite)control).getChildren())
			{
				Table table = findTable(child);
				if (table != null)
					return table;
			}
		return null;
	}

	@Test
	void eachHostIsShownWithTheSslOfMostOfItsTransactionsAndOkAppliesTheChoiceToAllOfThem()
	{
		HTTPTestCase testcase = new HTTPTestCase("Shop");
		// The first host has 2 of 3 transactions secure, so it should be checked; the host with a
		// port has 1 of 2, which is not a majority, so it should not.
		for (HttpTransaction txn : new HttpTransaction[] {txn("http://shop.example/a", true), txn("http://shop.example/b", true),
			txn("http://shop.example/c", false), txn("http://cdn.example:8080/x.js", false), txn("http://cdn.example:8080/y.js", true)})
			testcase.add(new WebPage(txn));

		Shell shell = new Shell(Display.getDefault());
		try
		{
			// as the testcase editor's "Edit SSL" action opens it; its area alone, as the dialog's
			// frame reads the plug-in's dialog settings
			MassEditSSLDialog dialog = new MassEditSSLDialog(shell, testcase);
			TableItem[] hosts = findTable(dialog.createDialogAreaControl(shell)).getItems();
			// The host with the port is listed first, although its transactions were added after
			// the other host's.
			assertEquals("cdn.example:8080", hosts[0].getText());
			assertFalse(hosts[0].getChecked());
			assertEquals("shop.example", hosts[1].getText());
			assertTrue(hosts[1].getChecked());

			dialog.okPressed();
			assertTrue(dialog.isTestcaseModified());
			for (HttpTransaction txn : testcase.getTransactions())
				assertEquals(txn.getRequest().getHostPort().equals("shop.example"), txn.isSecure(), txn.getRequest().getHostPort());
		}
		finally
		{
			shell.dispose();
		}
	}
}
