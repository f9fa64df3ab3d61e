/*
 * Abstract SWT panel for one way of filling a field. Subclasses supply validate and getGenerator
 * and report results through notifyValidationFailed and notifyValidationSucceeded. Those calls go
 * through _listener, a ValidationListener built by MethodDispatcher that forwards to each listener
 * added with addValidationListener.
 */
package com.dalvinia.plugin.wpicore.editors.dataset;

import com.dalvinia.util.MethodDispatcher;
import com.dalvinia.util.ValidationListener;
import com.dalvinia.util.generators.DataGenerator;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

public abstract class FillMethodPanel extends Composite
{
	public FillMethodPanel(Composite parent,  DataGenerator generator) 
	{
		super(parent, SWT.NONE);

	}

	public abstract String validate();
	
	protected void notifyValidationFailed(final String reason)
	{
		_listener.validationFailed(this, reason);
	}

	protected void notifyValidationSucceeded()
	{
		_listener.validationSucceeded();
	}

	
	public void addValidationListener(ValidationListener listener)
	{
		_listener_manger.addTarget(listener);
	}

	public void removeValidationListener(ValidationListener listener)
	{
		_listener_manger.removeTarget(listener);
	}

	
	public abstract DataGenerator getGenerator();

	
	//dispatches listener calls to every registered target
	private MethodDispatcher _listener_manger = new MethodDispatcher(ValidationListener.class);
	/**
	 * Relies on _listener_manger already being set, which holds because field initializers run in
	 * declaration order.
	 */
	protected ValidationListener _listener = (ValidationListener) MethodDispatcher.getImplementation(_listener_manger);	
}
