package com.dalvinia.plugin.wpicore.content;

import org.eclipse.jface.action.IAction;
import org.eclipse.swt.widgets.Control;

/**
 * A view that hosts transaction content viewers and the actions
 * they share.
 * 
 *
 */
public interface IContentView
{
	/**
	 * Returns an action bound to toggling hidden resources.
	 * @return If not <code>null</code> the action that this content
	 * view hosts for its viewers.
	 */
	public IAction getShowHiddenResourcesAction();
	
	/**
	 * Returns an action bound to toggling source formatting.
	 * @return If not <code>null</code> the action that this content
	 * view hosts for its viewers.
	 */
	public IBeautifyAction getBeautifyAction();
	
	/**
	 * Attaches the control listeners so events can affect the viewer.
	 * @param viewer
	 * @param ctrl
	 */
	public void attachControlListeners(TypedContentViewer viewer, Control ctrl);
}
