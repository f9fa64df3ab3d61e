package com.dalvinia.plugin.wpicore.content;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.text.source.SourceViewer;

/**
 * An action that can be bound to several source viewers through attachTo.
 */
interface IBeautifyAction extends IAction
{
	/**
	 * Attaches this beautify action to the source viewer as a listener.
	 * @param viewer
	 */
	public void attachTo(SourceViewer viewer);
}
