package com.dalvinia.plugin.wpicore.editors.loadtest;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;

/** Table of the load profile's entries: one row per testcase with its weight, speed, think time... */
public class ProfileEditTable extends Composite
{
	public ProfileEditTable(Composite parent, EditPanelUser user)
	{
		super(parent, SWT.NONE);
		_user = user;
	}

	private final EditPanelUser _user;
}
