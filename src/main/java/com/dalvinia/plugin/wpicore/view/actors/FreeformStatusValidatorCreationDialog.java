package com.dalvinia.plugin.wpicore.view.actors;

import com.webperfcenter.util.TextFactory;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.validator.FreeformStatusValidator;
import com.dalvinia.net.http.validator.HttpValidator;
import com.dalvinia.repository.Repository;

import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Simple "whatever the list" dialog for the
 * {@link com.dalvinia.net.http.validator.FreeformStatusValidator}
 */
public class FreeformStatusValidatorCreationDialog extends ActorCreationDialog<HttpValidator> {
	
	private Text _status_codes;
	/**
	 * Source of the initial text; when no validator is passed, this is the default built from the
	 * transaction.
	 */
	private final FreeformStatusValidator _original;
	
	/**
	 * @param shell
	 * @param repo
	 * @param original (optional)
	 * 		if not null, use this as the initial content
	 */
	public FreeformStatusValidatorCreationDialog(Shell shell, HttpTransaction txn, Repository repo, FreeformStatusValidator original) {
		super(shell, repo);
		if (original == null) {
			_original = FreeformStatusValidator.newDefaultFromTransaction(txn);
		}
		else {
			_original = original;
		}
	}
	
	/**
	 * @param shell
	 * @param repo
	 */
	public FreeformStatusValidatorCreationDialog(Shell shell, HttpTransaction txn, Repository repo) {
		this(shell, txn, repo, null);
	}

	@Override
	protected HttpValidator createActor() {
		return new FreeformStatusValidator(parseStatusCodes(this._status_codes.getText()));
	}

	@Override
	protected Control createDialogAreaControl(Composite parent) {
		parent = new Composite(parent, SWT.NONE);
		parent.setLayout(new GridLayout(1, false));
		_status_codes = new Text(parent, SWT.MULTI);
		_status_codes.setLayoutData(new GridData(GridData.FILL_BOTH));
		_status_codes.addModifyListener(new ModifyListener() {
			@Override
			public void modifyText(ModifyEvent e) {
				updateOkStatus(_status_codes.getText());
			}
		});
		return parent;
	}
	
	@Override
	protected Control createContents(Composite parent) {
		Control result = super.createContents(parent);
		// Runs after super.createContents because _status_codes exists only once the dialog area
		// is built. setText fires the modify listener, so the OK status is computed from the
		// initial content.
		this._status_codes.setText(this._original.getStatusCodesList());
		return result;
	}

	private void updateOkStatus(String text) {
		this.setOkStatus(parseStatusCodes(text) != null);
	}

	/**
	 * Tokens are split on space, newline, CR, tab, comma or semicolon, and each must be a positive
	 * integer. Duplicates collapse in the set, so "200, 302;200" gives {200, 302}. Any bad token, or
	 * no token at all, gives null, and the error names the last bad one.
	 */
	private Set<Integer> parseStatusCodes(String text) {
		// Cleared first so a corrected entry removes an earlier error message.
		super.setErrorMessage(null);
		StringTokenizer tokenizer = new StringTokenizer(text, " \n\r\t,;");
		Set<Integer> result = new HashSet<Integer>();
		String token = "";
		boolean valid = true;
		while (tokenizer.hasMoreTokens()) {
			try {
				token = tokenizer.nextToken();
				int code = Integer.parseInt(token);
				if (code > 0) {
					result.add(code);
				}
				else {
					// Zero and negative codes take the same error path as non-numeric tokens.
					throw new NumberFormatException();
				}
			}
			catch (NumberFormatException e) {
				valid = false;
				super.setErrorMessage(TextFactory.getText("FreeformStatusValidatorCreationDialog.cant_understand", new Object[] {token}));
			}
		}
		// Blank text, or text where every token was rejected, reports the whole input.
		if (result.size() <= 0) {
			super.setErrorMessage(TextFactory.getText("FreeformStatusValidatorCreationDialog.cant_understand", new Object[] {text}));
			valid = false;
		}
		return valid ? result : null;
	}

}
