/*
 * Hosts an ExtractorEditPane in a dialog to create or edit an extractor for one transaction. The
 * dialog area looks up the test case that contains the transaction, builds the pane, and routes
 * the pane's problem reports into updateState, which sets the message level and the OK state.
 * restoreDefaultMessage is overridden to do nothing, so calls from the base class keep the pane's
 * messages; updateState calls the base version itself when a problem clears. createActor delegates
 * to the pane.
 */
package com.dalvinia.plugin.wpicore.view.actors;

import com.webperfcenter.trainer.model.HTTPTestCase;
import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.net.http.extractor.EditableHttpExtractor;
import com.dalvinia.net.http.extractor.HttpExtractor;
import com.dalvinia.net.http.extractor.RegExExtractor;
import com.dalvinia.net.http.extractor.ScriptedExtractor;
import com.dalvinia.net.http.extractor.StringDelimitedExtractor;
import com.dalvinia.repository.Repository;

import org.eclipse.jface.dialogs.DialogPage;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

class ExtractorCreationDialog extends ActorCreationDialog<HttpExtractor>
{
	private ExtractorEditPane _edit_pane;
	private HttpTransaction _txn;
	/**
	 * Null when creating a new extractor.
	 */
	private EditableHttpExtractor _existing_extractor;

	public ExtractorCreationDialog (Shell parentShell, HttpTransaction txn, Repository repo, EditableHttpExtractor existing_extractor)
	{
		super (parentShell, repo);
		_txn =txn;
		_existing_extractor =existing_extractor;
	}
	
	/**
	 * The typed constructors differ only in parameter type and all funnel into the
	 * EditableHttpExtractor constructor.
	 */
	public ExtractorCreationDialog (Shell parentShell, HttpTransaction txn, Repository repo, StringDelimitedExtractor existing_extractor)
	{
		this (parentShell, txn, repo, (EditableHttpExtractor)existing_extractor);
	}

	public ExtractorCreationDialog (Shell parentShell, HttpTransaction txn, Repository repo, RegExExtractor existing_extractor)
	{
		this (parentShell, txn, repo, (EditableHttpExtractor)existing_extractor);
	}

	public ExtractorCreationDialog (Shell parentShell, HttpTransaction txn, Repository repo, ScriptedExtractor existing_extractor)
	{
		this (parentShell, txn, repo, (EditableHttpExtractor)existing_extractor);
	}

	public ExtractorCreationDialog (Shell parentShell, HttpTransaction txn, Repository repo)
	{
		super (parentShell, repo);
		_txn =txn;
		_existing_extractor =null;
	}


	@Override
	protected Control createDialogAreaControl (Composite parent)
	{
		parent =new Composite (parent, SWT.NONE);
		final GridLayout pane_layout =new GridLayout (1, true);
		parent.setLayout (pane_layout);

		HTTPTestCase testcase =null;
		// Keeps the last test case that contains the transaction; if none does, null is passed to
		// the pane.
		for (HTTPTestCase tc: _repository.getTestcaseList ())
		{
			if (tc.getTransactions ().contains (_txn))
			{
				testcase =tc;
			}
		}
		_edit_pane =new ExtractorEditPane (parent, _repository,  testcase, _txn, _existing_extractor); 
		_edit_pane.setLayoutData (new GridData (GridData.FILL_BOTH));
		_edit_pane.setProblemListener (new ExtractorEditPane.ProblemListener ()
		{
			@Override
			public void setProblem (String problem, boolean config_ok)
			{
				updateState (problem, config_ok);
			}
			
			@Override
			public void clearProblem ()
			{
				updateState (null, true);
			}
		});
		return parent;
	}
	



	@Override
	protected void createButtonsForButtonBar (Composite parent)
	{
		super.createButtonsForButtonBar (parent);
	}


	/**
	 * @return whatever we have been configured for
	 */
	@Override
	protected EditableHttpExtractor createActor ()
	{
		return _edit_pane.createActor ();
	}

	@Override
	protected void restoreDefaultMessage ()
	{
		// There is no default message to display; messages from the pane would otherwise be lost.
	}


	/**
	 * The pane callback
	 * @param message the problem to display, or null if there is none
	 * @param config_ok whether the configuration is usable
	 */
	public void updateState (String message, boolean config_ok)
	{
		// A null message restores the base default, a usable configuration shows a warning, and an
		// unusable one shows an error; for example, setProblem("x", false) gives an ERROR message
		// and a disabled OK.
		if (message == null)
		{
			super.restoreDefaultMessage ();
		}
		else if (config_ok)
		{
			setMessage (message, DialogPage.WARNING);
		}
		else
		{
			setMessage (message, DialogPage.ERROR);
		}
		
		// Only update if this is after the buttons are ready.
		final Button ok_button =getButton (IDialogConstants.OK_ID);
		// getButton returns null until the button bar is built, so reports from the pane during
		// construction only set the message.
		if (ok_button != null)
		{
			setOkStatus (config_ok);
		}
	}

	/*
	 * Overridden so that public can see and we don't have to do a down cast.
	 * @see com.dalvinia.plugin.wpicore.view.actors.ActorCreationDialog#getActor()
	 */
	@Override
	public EditableHttpExtractor getActor ()
	{
		return (EditableHttpExtractor)super.getActor ();
	}
}
