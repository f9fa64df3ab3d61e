/*
 * Tests HTTPTestCase's page list and its companions: deep copies with their own pages, imports of
 * a replay's transactions undone through a token, recursive listeners that report pages added and
 * removed while attached, refreshes of open editors through RefreshManager on the SWT display, and
 * a retention limit on stored replays. The editor test swaps AsyncUpdater's display and registers
 * a Refreshable, then drains the display after each change to count the refreshes; both are undone
 * in a finally block.
 */
package com.webperfcenter.trainer.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.swt.widgets.Display;
import org.junit.jupiter.api.Test;

import com.dalvinia.net.http.HeaderSet;
import com.dalvinia.net.http.HttpRequest;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.RequestLine;
import com.dalvinia.plugin.wpicore.view.selection.RefreshManager;
import com.dalvinia.plugin.wpicore.wizards.configurator.StripStaticResourcesProcessor;
import com.dalvinia.swt.async.AsyncUpdater;
import com.webperfcenter.model.CompositeWrapper;
import com.webperfcenter.model.RecursiveCompositeListener;
import com.webperfcenter.model.iComposite;
import com.webperfcenter.net.WebPage;

class HTTPTestCaseTest {

	@Test
	void aCopyHasItsOwnPages() throws Exception {
		HTTPTestCase testcase = new HTTPTestCase("login");
		testcase.add(new WebPage(new HttpTransaction()));
		testcase.setConfigured(true);

		// The clone gets its own page list, so removing a page from it leaves the original's
		// single page in place, while name and configured flag are carried over.
		HTTPTestCase copy = (HTTPTestCase) testcase.deepClone();
		copy.remove(copy.getPage(0));

		assertEquals(1, testcase.getNumberPages());
		assertEquals(0, copy.getNumberPages());
		assertEquals("login", copy.getName());
		assertEquals(true, copy.isConfigured());
	}

	@Test
	void promotingAReplayCanBeUndone() {
		HTTPTestCase testcase = new HTTPTestCase("recorded");
		WebPage recorded = new WebPage(new HttpTransaction());
		testcase.add(recorded);
		HTTPTestCase replay = new HTTPTestCase("replay");
		replay.add(new WebPage(new HttpTransaction()));
		replay.add(new WebPage(new HttpTransaction()));

		// The returned token remembers the pages replaced, which is why undo() can put back the
		// very page object recorded.
		HTTPTestCase.ContentReplacementToken token = testcase.importTransactions(replay);
		assertEquals(2, testcase.getNumberPages());
		token.undo();
		assertEquals(1, testcase.getNumberPages());
		assertSame(recorded, testcase.getPage(0));
	}

	@Test
	void listenersFollowPagesAddedAndRemoved() {
		final HTTPTestCase testcase = new HTTPTestCase("watched");
		final List<String> seen = new ArrayList<String>();
		RecursiveCompositeListener listener = new RecursiveCompositeListener() {
			@Override
			protected boolean introduceElement(iComposite parent, iComposite element, Integer index) {
				if (parent == testcase)
					seen.add("in " + index);
				return true;
			}

			@Override
			protected boolean discardElement(iComposite parent, iComposite element, Integer index) {
				if (parent == testcase)
					seen.add("out " + index);
				return true;
			}
		};
		testcase.add(new WebPage(new HttpTransaction()));
		// Attaching with true reports the page already present as "in 0", before any later change.
		listener.attachTo(testcase, true);
		WebPage second = new WebPage(new HttpTransaction());
		testcase.add(second);
		testcase.remove(second);
		// After detaching, the page added next is not reported, so the list ends at three entries.
		listener.detachFrom(testcase, false);
		testcase.add(new WebPage(new HttpTransaction()));

		// Trace: existing page at 0, second page added at 1, the same page removed from 1.
		assertEquals(List.of("in 0", "in 1", "out 1"), seen);
	}

	/**
	 * An open testcase editor brings itself up to date through the RefreshManager: it hears of a
	 * replay added, of the transactions that strip static removes and of a page removed.
	 */
	@Test
	void openEditorsHearOfAReplayAddedAndOfPagesAndTransactionsRemoved() {
		Display display = Display.getDefault();
		Display old = AsyncUpdater.getInstance().getDisplay();
		// AsyncUpdater must use the display that dispatch() drains, or the queued refreshes would
		// never run in this test.
		AsyncUpdater.getInstance().setDisplay(display);
		AtomicInteger refreshes = new AtomicInteger();
		// Counts how many times the editor is asked to refresh; each expected number below is the
		// running total.
		RefreshManager.Refreshable editor = refreshes::incrementAndGet;
		RefreshManager.getInstance().addRefreshableWithExplicitDispose(editor);
		try {
			HTTPTestCase testcase = new HTTPTestCase("shop");
			WebPage home = new WebPage(get("/index.html"), 0, null);
			home.add(new CompositeWrapper(get("/logo.png")));
			testcase.add(home);
			testcase.addReplay(new HTTPTestCaseReplay(testcase, new HTTPTestCase("r"), null, null));
			// Adding a replay costs one refresh.
			assertEquals(1, dispatch(display, refreshes));
			// The processor strips the logo.png transaction, leaving the page's own request, which
			// triggers the second refresh.
			new StripStaticResourcesProcessor().process(testcase);
			assertEquals(1, home.getTransactions().size());
			assertEquals(2, dispatch(display, refreshes));
			testcase.remove(home);
			// Removing the page brings the third.
			assertEquals(3, dispatch(display, refreshes));
		} finally {
			RefreshManager.getInstance().removeRefreshable(editor);
			AsyncUpdater.getInstance().setDisplay(old);
		}
	}

	/**
	 * Builds a bare GET for the given path on host shop with no headers, body or response, enough
	 * for the strip processor to judge by path.
	 */
	private static HttpTransaction get(String path) {
		return new HttpTransaction(new HttpRequest(new RequestLine("GET http://shop" + path + " HTTP/1.1"), new HeaderSet(), null), null, false);
	}

	/** Runs the display's pending work; returns the refreshes so far. */
	private static int dispatch(Display display, AtomicInteger refreshes) {
		// readAndDispatch returns false once no event is waiting, so the loop runs everything
		// queued and then stops.
		while (display.readAndDispatch())
			;
		return refreshes.get();
	}

	@Test
	void oldReplaysBeyondTheRetentionLimitAreDropped() {
		HTTPTestCase testcase = new HTTPTestCase("replayed");
		// With a limit of 2, adding the third replay drops the oldest, so r1 and r2 remain in
		// order.
		testcase.setReplayRetentionLimit(2);
		List<HTTPTestCaseReplay> replays = new ArrayList<HTTPTestCaseReplay>();
		for (int i = 0; i < 3; i++) {
			HTTPTestCaseReplay replay = new HTTPTestCaseReplay(testcase, new HTTPTestCase("r" + i), null, null);
			replays.add(replay);
			testcase.addReplay(replay);
		}
		assertEquals(replays.subList(1, 3), testcase.getReplays());
		assertSame(replays.get(2), testcase.getReplay("r2"));
		// Index 0 now holds r1, not the dropped r0.
		assertNotSame(replays.get(0), testcase.getReplay(0));
	}
}
