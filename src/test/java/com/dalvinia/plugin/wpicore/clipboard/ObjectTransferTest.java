/*
 * Checks that web page arrays survive a clipboard round trip between two transfers of the same
 * type, and that content of any other type does not. A page array is put on the clipboard through
 * the shared WEB_PAGE_TRANSFER and read back through a separate ObjectTransfer for WebPage[]. The
 * result must be an equal page but a distinct object. An ImmutablePair written through the same
 * transfer must read back as null. The clipboard is disposed in finally.
 */
package com.dalvinia.plugin.wpicore.clipboard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.Test;

import com.dalvinia.net.http.HttpRequestFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.plugin.wpicore.editors.testcase.transfer.TestcaseElementCopyManager;
import com.webperfcenter.net.WebPage;

class ObjectTransferTest {

	@Test
	void pagesCopiedInAnotherWorkbenchArePastedButAForeignObjectIsNot() {
		Display display = Display.getDefault();
		Clipboard clipboard = new Clipboard(display);
		// a second transfer of the type holds no local copy to hand back, as in another workbench
		ObjectTransfer other_workbench = new ObjectTransfer(WebPage[].class);
		try {
			WebPage page = new WebPage(new HttpTransaction(HttpRequestFactory.createGET("http://shop/home"), null, false));
			clipboard.setContents(new Object[] { new WebPage[] { page } }, new Transfer[] { TestcaseElementCopyManager.WEB_PAGE_TRANSFER });
			WebPage[] pasted = (WebPage[])clipboard.getContents(other_workbench);
			// A distinct object with the same URL shows the page was rebuilt from the clipboard
			// data rather than handed back by reference.
			assertNotSame(page, pasted[0]);
			assertEquals("http://shop/home", pasted[0].getURL());

			// The same transfer is given an object that is not a WebPage[]; the reading side must
			// hand back null instead of the pair.
			clipboard.setContents(new Object[] { ImmutablePair.of("a", "b") }, new Transfer[] { TestcaseElementCopyManager.WEB_PAGE_TRANSFER });
			assertNull(clipboard.getContents(other_workbench));
		}
		finally {
			// The Clipboard holds native resources, so it is released even when an assertion
			// fails.
			clipboard.dispose();
		}
	}
}
