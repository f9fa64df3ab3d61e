/*
 * Hintable that also exposes its SWT control.
 */
package com.dalvinia.plugin.wpicore.editors.abstracted;

import org.eclipse.swt.widgets.Control;

public interface HasControl extends Hintable
{
	public Control getControl();
}
