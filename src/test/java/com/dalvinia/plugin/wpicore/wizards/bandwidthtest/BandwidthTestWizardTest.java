/*
 * Drives the bandwidth test wizard through a WizardDialog that does not block on open. The test
 * presses Next, picks the first option of the URL picker, and types a URL, first one on a closed
 * port and then one on a local HttpServer that counts requests. For the first URL the wizard must
 * stay on the URL page with an error message; for the second it must move to the server selection
 * page after exactly one request. The kept transaction is then checked to survive
 * NetworkArtifactRemover in a testcase. Every resource the test opens is held in a field and
 * released in restore.
 */
package com.dalvinia.plugin.wpicore.wizards.bandwidthtest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import com.dalvinia.plugin.wpicore.verification.NetworkArtifactRemover;
import com.dalvinia.repository.WptRepository;
import com.sun.net.httpserver.HttpServer;
import com.webperfcenter.net.WebPage;
import com.webperfcenter.trainer.model.HTTPTestCase;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchPage;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Needs a display (the Maven build runs the tests under xvfb-run).
 */
class BandwidthTestWizardTest
{
	@TempDir
	Path _dir;

	private String _workspace;
	private HttpServer _server;
	/**
	 * Counts the requests the local server has answered. It is atomic because the server handles
	 * exchanges off the test's thread.
	 */
	private final AtomicInteger _requests = new AtomicInteger();
	private Shell _shell;
	/**
	 * Held in a field so that restore closes the dialog even when an assertion fails partway
	 * through.
	 */
	private Dialog _dialog;

	@BeforeEach
	void useTemporaryWorkspace()
	{
		_workspace = System.setProperty("wpicore.workspace", _dir.toString());
	}

	@AfterEach
	void restore()
	{
		// The dialog is closed before its parent shell is disposed, and the server is stopped with
		// no delay, so nothing outlives the test.
		if (_dialog != null)
			_dialog.close();
		if (_shell != null)
			_shell.dispose();
		if (_server != null)
			_server.stop(0);
		if (_workspace == null)
			System.clearProperty("wpicore.workspace");
		else
			System.setProperty("wpicore.workspace", _workspace);
	}

	/** The wizard's dialog, its buttons pressed as a user presses them. */
	private static class Dialog extends WizardDialog
	{
		Dialog(Shell shell, IWizard wizard)
		{
			super(shell, wizard);
			// Because open does not block, the test keeps running on the UI thread and presses the
			// buttons itself. Otherwise open would only return once the dialog had closed.
			setBlockOnOpen(false);
		}

		void press(int id)
		{
			Button button = getButton(id);
			// Pressing a disabled button would fire listeners a user could not reach, so the test
			// fails first and names the button.
			assertTrue(button.isEnabled(), button.getText() + " is enabled");
			click(button);
		}
	}

	private static void click(Button button)
	{
		button.setSelection(true);
		// Setting the selection and then sending a Selection event imitates a click without a real
		// input event.
		button.notifyListeners(SWT.Selection, new Event());
	}

	/** The controls of the type and style under the control, in their order. */
	private static <T extends Control> List<T> find(Control control, Class<T> type, int style)
	{
		List<T> found = new ArrayList<T>();
		// style is a bit mask: a control matches only when it has every bit of it. SWT.NONE is
		// zero, so it matches any control of the type.
		if (type.isInstance(control) && (control.getStyle() & style) == style)
			found.add(type.cast(control));
		// The search is depth-first, so the result keeps the widget tree's order, and the test
		// takes the first match.
		if (control instanceof Composite)
			for (Control child : ((Composite) control).getChildren())
				found.addAll(find(child, type, style));
		return found;
	}

	private static int closedPort() throws IOException
	{
		// The socket is closed on return, so no one listens on the port and a URL pointing at it
		// is unreachable.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()))
		{
			return socket.getLocalPort();
		}
	}

	@Test
	void aTypedUrlIsRequestedWhenNextIsPressedAndAnUnreachableOneKeepsThePage() throws Exception
	{
		_server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		_server.createContext("/", exchange -> {
			_requests.incrementAndGet();
			// The body is the two bytes of ok, matching the declared length 2 that the response
			// size is checked against below.
			exchange.sendResponseHeaders(200, 2);
			exchange.getResponseBody().write("ok".getBytes(StandardCharsets.ISO_8859_1));
			exchange.close();
		});
		_server.start();
		WptRepository repository = new WptRepository(new File(_dir.toFile(), "Shop.wpt"));
		_shell = new Shell(Display.getDefault());
		// A dynamic proxy implements IWorkbenchPage, and every one of its methods returns null.
		IWorkbenchPage page = (IWorkbenchPage) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IWorkbenchPage.class },
			(proxy, method, args) -> null);
		// as Load Tester > Bandwidth Test... opens it, with a repository selected; each page is
		// made when it is shown, as the engines page needs the workbench (PlatformUI.getWorkbench)
		BandwidthTestWizard wizard = new BandwidthTestWizard(page, () -> repository)
		{
			// Left empty so that the dialog does not build every page when it opens.
			@Override
			public void createPageControls(Composite container)
			{
			}
		};
		Dialog dialog = _dialog = new Dialog(_shell, wizard);
		dialog.open();

		// The first Next leaves the opening page. The picker's first radio then chooses the page
		// that the second Next shows.
		dialog.press(IDialogConstants.NEXT_ID);
		click(find(wizard._url_selection_page_picker.getControl(), Button.class, SWT.RADIO).get(0));
		dialog.press(IDialogConstants.NEXT_ID);
		RecordedUrlSelectionPage url_page = wizard._existing_recorded_url_selection_page;
		// The first Text control on the page is taken as the URL field.
		Text url = find(url_page.getControl(), Text.class, SWT.NONE).get(0);
		url.setText("http://127.0.0.1:" + closedPort() + "/file");
		dialog.press(IDialogConstants.NEXT_ID);
		// The failed request leaves the current page unchanged and sets an error message on it.
		assertSame(url_page, dialog.getCurrentPage(), "an unreachable URL keeps the page");
		assertNotNull(url_page.getErrorMessage());

		url.setText("http://127.0.0.1:" + _server.getAddress().getPort() + "/file");
		dialog.press(IDialogConstants.NEXT_ID);
		assertSame(wizard._select_server, dialog.getCurrentPage());
		// Exactly one request reached the server: the unreachable URL never arrived there, and the
		// reachable URL was requested once.
		assertEquals(1, _requests.get(), "the server's count of requests");
		assertEquals(200, wizard._txn.getResponse().getStatusLine().getStatusCode());
		// 2 is the length of the body ok that the server sent.
		assertEquals(2, wizard._txn.getMetrics().getResponseSize());
		// the load test's testcase copies the transaction: replay keeps it
		HTTPTestCase testcase = new HTTPTestCase("Bandwidth");
		testcase.add(new WebPage(wizard._txn));
		// Run over a testcase that holds only this transaction, the remover must leave it in
		// place, so the transaction list is still exactly that transaction.
		new NetworkArtifactRemover(testcase).run(null);
		assertEquals(List.of(wizard._txn), testcase.getTransactions());
	}
}
