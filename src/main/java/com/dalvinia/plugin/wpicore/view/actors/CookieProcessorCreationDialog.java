/*
 * Pairs a cookie name, picked from the names the transaction's response sets or typed freely, with
 * the name of the variable that keeps its value, and builds a CookieProcessor from the two.
 * createDialogAreaControl fills both fields, from the processor being edited if there is one and
 * otherwise from the first offered cookie. Listeners on both fields call updateStatus, which
 * allows OK only while both fields hold non-blank text. The variable field follows the cookie
 * field through _last_cookie until the user gives the variable a different name, and createActor
 * builds the processor from the trimmed texts.
 */
package com.dalvinia.plugin.wpicore.view.actors;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.processor.CookieProcessor;
import com.dalvinia.net.http.processor.TransactionProcessor;
import com.dalvinia.plugin.wpicore.editors.testcase.cookies.CookieType;
import com.dalvinia.plugin.wpicore.editors.testcase.cookies.DisplayableCookie;
import com.dalvinia.repository.Repository;

import java.util.LinkedHashSet;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Creates or edits a cookie processor: the cookie the response sets (offered from the recorded
 * response's cookies) and the user variable that keeps its value.
 */
public class CookieProcessorCreationDialog extends ActorCreationDialog<TransactionProcessor>
{
	/**
	 * actor is the processor being edited, or null to create a new one; txn supplies the cookie
	 * names the combo offers.
	 */
	public CookieProcessorCreationDialog(Shell shell, HttpTransaction txn, HTTPTestCase testcase, Repository repo, CookieProcessor actor)
	{
		super(shell, repo);
		_txn = txn;
		_existing = actor;
	}

	@Override protected Control createDialogAreaControl(Composite parent)
	{
		Composite body = new Composite(parent, SWT.NONE);
		body.setLayout(new GridLayout(2, false));

		new Label(body, SWT.RIGHT).setText(TextFactory.getText("CookieProcessorCreationDialog.cookie"));
		_cookie = new Combo(body, SWT.DROP_DOWN);
		_cookie.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		// Names arrive in the order the response sets them, each once; an empty set leaves the
		// combo blank with nothing selected.
		for (String name : getSetCookieNames(_txn))
			_cookie.add(name);

		new Label(body, SWT.RIGHT).setText(TextFactory.getText("CookieProcessorCreationDialog.variable"));
		_variable = new Text(body, SWT.BORDER);
		_variable.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		// An edited processor's names take precedence over the offered list, and its cookie is
		// shown even when the response does not set it, because a DROP_DOWN combo accepts any
		// text.
		if (_existing != null)
		{
			_cookie.setText(_existing.getCookieName());
			_variable.setText(_existing.getVariableName());
		}
		else if (_cookie.getItemCount() > 0)
		{
			// For a new processor the first offered cookie is picked and copied as the variable
			// name, so a cookie "sid" gives the variable "sid".
			_cookie.select(0);
			_variable.setText(_cookie.getText());
		}

		// Until the variable is named by hand, it follows the cookie name.
		_cookie.addModifyListener(new ModifyListener() {
			@Override public void modifyText(ModifyEvent e)
			{
				// The variable is copied only while it still equals the previous cookie text: with
				// _last_cookie "sid" and variable "sid", picking "token" makes the variable
				// "token"; if the variable was renamed to "session", it stays.
				if (_variable.getText().equals(_last_cookie))
					_variable.setText(_cookie.getText());
				_last_cookie = _cookie.getText();
				updateStatus();
			}
		});
		_variable.addModifyListener(new ModifyListener() {
			@Override public void modifyText(ModifyEvent e) { updateStatus(); }
		});
		// Seeds the tracker after the fields are filled, so the first change compares against the
		// starting cookie; an edited processor whose variable differs from its cookie therefore
		// never follows.
		_last_cookie = _cookie.getText();
		return body;
	}

	@Override protected Control createContents(Composite parent)
	{
		Control contents = super.createContents(parent);
		// Runs once after the whole dialog exists, so a dialog that starts empty, with no offered
		// cookie, shows the incomplete message and disallows OK before anything is typed.
		updateStatus();
		return contents;
	}

	private void updateStatus()
	{
		// Text made only of spaces counts as empty.
		boolean ok = _cookie.getText().trim().length() > 0 && _variable.getText().trim().length() > 0;
		setOkStatus(ok);
		if (ok)
		{
			setErrorMessage(null);
			restoreDefaultMessage();
		}
		else
			setErrorMessage(TextFactory.getText("CookieProcessorCreationDialog.incomplete"));
	}

	/** The names of the cookies the transaction's response sets, in order and without repeats. */
	static Set<String> getSetCookieNames(HttpTransaction txn)
	{
		// A LinkedHashSet drops repeated names and keeps first-seen order, so cookies set as a, b,
		// a give [a, b].
		Set<String> names = new LinkedHashSet<String>();
		// A transaction without a response offers no names.
		if (txn.getResponse() != null)
			for (DisplayableCookie cookie : CookieType.RECEIVED_COOKIES.getCookies(txn))
				names.add(cookie.getName());
		return names;
	}

	@Override protected TransactionProcessor createActor()
	{
		return new CookieProcessor(_cookie.getText().trim(), _variable.getText().trim());
	}

	private final HttpTransaction _txn;
	private final CookieProcessor _existing;
	private Combo _cookie;
	private Text _variable;
	private String _last_cookie;
}
