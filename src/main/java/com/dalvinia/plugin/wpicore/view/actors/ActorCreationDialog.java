/*
 * Base dialog that yields one actor of type A. A subclass builds it in createActor when OK is
 * pressed, cancelling clears it, and getActor returns null unless OK was pressed.
 */
package com.dalvinia.plugin.wpicore.view.actors;

import com.dalvinia.net.http.actors.Actor;
import com.dalvinia.plugin.wpicore.dialogs.WpiTitleAreaDialog;
import com.dalvinia.repository.Repository;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

public abstract class ActorCreationDialog<A extends Actor> extends WpiTitleAreaDialog {

	public ActorCreationDialog(Shell parentShell, Repository repo) {
		super(parentShell);
		Assert.isNotNull(repo);
		_repository = repo;
	}

	public ActorCreationDialog(Shell parentShell, String settings_key, Repository repo) {
		super(parentShell, settings_key);
		Assert.isNotNull(repo);
		_repository = repo;
	}

	protected abstract A createActor();

	/**
	 * Subclasses pass their own validation result; the OK button stays disabled while the
	 * repository is not write-enabled. It needs the button bar to exist already.
	 */
	protected void setOkStatus(boolean ok) {
		getButton(IDialogConstants.OK_ID).setEnabled(ok && _repository.isWriteEnabled());
	}

	@Override
	protected void handleDialogCancelled() {
		_actor = null;
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		super.createButtonsForButtonBar(parent);
		// OK starts disabled until a subclass reports valid input.
		setOkStatus(false);
	}

	@Override
	protected void okPressed() {
		// The actor is built before super.okPressed, which closes the dialog, so the subclass can
		// still read its widgets.
		_actor = createActor();
		super.okPressed();
	}

	public A getActor() {
		return _actor;
	}

	protected A _actor = null;

	protected final Repository _repository;

}
