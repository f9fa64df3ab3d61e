/*
 * Checks that TestcaseElementSelectionAdapter yields a TransactionSelection even when the tree
 * path's parent segment is not a page. The path [first, second] puts a transaction where a page
 * would be. The adapter must still find second's page by searching the testcase, so both the
 * transaction and its WebPage come back.
 */
package com.dalvinia.plugin.wpicore.editors.testcase;

import static org.junit.jupiter.api.Assertions.assertSame;

import com.dalvinia.net.http.HttpRequestFactory;
import com.dalvinia.net.http.HttpResponseFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.plugin.wpicore.selections.TransactionSelection;
import com.dalvinia.repository.WptRepository;
import com.webperfcenter.net.WebPage;
import com.webperfcenter.trainer.model.HTTPTestCase;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.eclipse.jface.viewers.TreePath;
import org.eclipse.jface.viewers.TreeSelection;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TestcaseElementSelectionAdapterTest
{
	@TempDir
	Path _dir;

	/**
	 * A GET with an "ok" 200 response and the given transaction id.
	 */
	private static HttpTransaction transaction(int id)
	{
		HttpTransaction txn = new HttpTransaction(HttpRequestFactory.createGET("http://shop.example/" + id),
			HttpResponseFactory.createOkBody("ok".getBytes(StandardCharsets.UTF_8)), false);
		txn.setTransactionId(id);
		return txn;
	}

	@Test
	void aTransactionWhoseParentDoesNotResolveIsFoundInTheTestcase()
	{
		HTTPTestCase testcase = new HTTPTestCase("Shop");
		HttpTransaction first = transaction(1);
		HttpTransaction second = transaction(2);
		// The page is kept so the result can be compared with it by identity.
		WebPage page = new WebPage(second);
		testcase.add(new WebPage(first));
		testcase.add(page);
		TestcaseSelectionContext context = new TestcaseSelectionContext(
			new TestcaseEditorData(testcase, new WptRepository(new File(_dir.toFile(), "Shop.wpt"))));

		// the parent segment is a transaction, which resolves to no page
		TransactionSelection selection = (TransactionSelection) new TestcaseElementSelectionAdapter(context, false, false)
			.convertToElementsSelection(new TreeSelection(new TreePath(new Object[] { first, second })));

		assertSame(second, selection.getTransaction());
		// The page is the one in the testcase that holds second, not something derived from the
		// path.
		assertSame(page, selection.getWebPage());
	}
}
