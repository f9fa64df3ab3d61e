/*
 * Builds the check or radio button, optionally inside a titled Group, that lets the user choose
 * whether a sub-wizard option runs, and tracks that choice. Header, button and tooltip texts are
 * looked up by adding fixed suffixes to the group name. Selection listeners are kept in an array,
 * so they reach the button whether they are added before or after it exists. runTask runs work
 * inside the wizard container and reports any failure there.
 */
package com.dalvinia.plugin.wpicore.wizards.composite;

import com.webperfcenter.util.ArrayUtils;
import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.swt.SwtUtils;
import com.dalvinia.util.ExceptionUtils;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.wizard.IWizardContainer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.ui.forms.widgets.FormToolkit;

abstract class AbstractWizardOption implements SubWizardOption {
	public AbstractWizardOption(final String groupname,
				    final ProRequirementSynchronizer2 requires_pro,
				    final ProRequirementSynchronizer2.Key key)
	{
		_group_name = groupname;
		_requires_pro = requires_pro;
		_key = key;
	}
	
	public void setDefaultRunState(boolean runstate) {
		_default_run_state = runstate;
	}

	protected boolean getDefaultRunState() {
		return _default_run_state;
	}
	
	/**
	 * When a pro requirement synchronizer is given, the button comes from it, flagged with the
	 * key, instead of being built here. Either way doThingsToRunSelection finishes the setup, and
	 * this must run before setRunSelected or restoreDefaultSelection.
	 */
	public Button createRunOption(final Composite parent, final String text, final int style) {
		if(_requires_pro != null) {
			_run_selection = _requires_pro.createProFlaggedButton(parent, style, _key)._button;
		} else {
			_run_selection = new Button(parent, style);
			_run_selection.setText(text);
		}
		doThingsToRunSelection(text);
		return _run_selection;
	}

	public Button createRunOption(final FormToolkit toolkit,
				      final Composite parent, final String text, final int style)
	{
		// Forces a flat look and the toolkit's orientation onto the caller's style, e.g. SWT.CHECK
		// becomes SWT.CHECK | SWT.FLAT | orientation.
		final int finalstyle = (style | SWT.FLAT | toolkit.getOrientation());
		if(_requires_pro != null) {
			_run_selection = _requires_pro.createProFlaggedButton(parent, finalstyle, _key)._button;
			// The pro-flagged button is built outside the toolkit, so it is adapted here to match
			// toolkit-made controls, with focus and keyboard tracking turned on.
			toolkit.adapt(_run_selection, true, true);
		} else {
			_run_selection = toolkit.createButton(parent, text, finalstyle);
		}
		doThingsToRunSelection(text);
		return _run_selection;
	}

	protected void doThingsToRunSelection(final String text) {
		_run_selection.setText(text);
		_run_selection.setToolTipText(TextFactory.getText(_group_name + "option_tooltip"));
		_run_selection.setSelection(getDefaultRunState());
		// Listeners added through addSelectionListener before the button existed are attached
		// here.
		attachListeners(_run_selection);
		if(_requires_pro != null)
			_requires_pro.connectToButton(_key, _run_selection);
	}

	protected void attachListeners(final Button btn) {
		for(Listener listener : _listeners)
			btn.addListener(SWT.Selection, listener);
	}
	
	public void setEnabled(final boolean enabled) {
		SwtUtils.setEnabledRecursive(getControl(), enabled);
	}

	public void addSelectionListener(final Listener listener) {
		Assert.isNotNull(listener);
		// The listener is stored even when the button exists, so buttons created later by
		// createRunOption or a subclass still receive it.
		_listeners = (Listener[]) ArrayUtils.addTo(_listeners, listener);
		if(_run_selection == null)
			return;
		_run_selection.addListener(SWT.Selection, listener);
	}
	
	public Control createGroupControl(final Composite parent) {
		_group = new Group(parent, SWT.NONE);
		_group.setText(TextFactory.getText(_group_name + "header"));
		_group.setLayout(new FillLayout(SWT.VERTICAL));
		fillGroup(_group);
		return _group;
	}

	protected void fillGroup(final Group group) {
		final String button_name = TextFactory.getText(_group_name + "option");
		createRunOption(group, button_name, SWT.CHECK);
		restoreDefaultSelection();
	}
	
	public Control getControl() {
		// Returns the group when createGroupControl built one, the bare button when only
		// createRunOption ran, and null before either.
		if(_group != null)
			return _group;
		return _run_selection;
	}
	
	protected boolean isRunSelected() {
		// Before any button exists the default state is reported, so canFinish and flatten give
		// answers without any UI.
		if(_run_selection == null)
			return getDefaultRunState();
		return _run_selection.getSelection();
	}
	
	public void setRunSelected(boolean selected) {
		// A run button must exist; calling this before createRunOption throws a
		// NullPointerException.
		_run_selection.setSelection(selected);
	}

	public void restoreDefaultSelection() {
		setRunSelected(getDefaultRunState());
	}
	
	protected boolean runTask(final IWizardContainer container, final IRunnableWithProgress runner) {
		try {
			// Runs the runner in a forked, cancelable context. Failure or cancellation returns
			// false, and the error text is shown only when the container is a TitleAreaDialog.
			container.run(true, true, runner);
			return true;
		} catch(InvocationTargetException ite) {
			Debug.log.out("BaseWizardOption - unable to run automatic configuration", ite);
			String errormessage = ExceptionUtils.getMessageForUser(ite);
			if(container instanceof TitleAreaDialog)
				((TitleAreaDialog)container).setErrorMessage(errormessage);
		} catch(InterruptedException ie) {
			String errormessage = TextFactory.getText("Operation_Canceled");
			if(container instanceof TitleAreaDialog)
				((TitleAreaDialog)container).setErrorMessage(errormessage);
		}
		return false;
	}

	private boolean _default_run_state = false;
	@Deprecated private ProRequirementSynchronizer2 _requires_pro;
	@Deprecated private ProRequirementSynchronizer2.Key _key;
	private Group _group;
	protected Button _run_selection;
	/**
	 * Starts as an empty array rather than null, so attachListeners does nothing when no listener
	 * was added.
	 */
	private Listener[] _listeners = NO_LISTENERS;
	protected final String _group_name;
	
	private static final Listener[] NO_LISTENERS = new Listener[0];
}
