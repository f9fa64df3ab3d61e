package com.dalvinia.plugin.wpicore.dialogs;

import com.webperfcenter.trainer.model.HTTPTestCase;

import org.eclipse.swt.widgets.Composite;

public class ReplaysPage
{
	public ReplaysPage(Composite parent, HTTPTestCase testcase)
	{
	}
}
