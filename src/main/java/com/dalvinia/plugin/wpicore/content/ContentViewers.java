/*
 * Picks one contributed response content viewer class from the extension registry and builds one
 * viewer per selection from it. Configurations are scanned twice: first for a class whose viewer
 * prefers every selection, then for one that can at least view every selection. The first match in
 * registry order wins. Each candidate is instantiated once only to answer those checks;
 * createViewers then instantiates a fresh viewer per selection, so the probe instance is never the
 * one returned.
 */
package com.dalvinia.plugin.wpicore.content;

import com.dalvinia.plugin.wpicore.WpiCore;
import com.dalvinia.plugin.wpicore.selections.iTransactionSelection;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.Platform;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * Allows clients to create multiple transaction content viewers
 * for one or more response views.
 * 
 *
 */
public abstract class ContentViewers
{
	/**
	 * Returns null when no configuration fits all selections. With no selections at all, the
	 * preference check passes vacuously, so the first loadable configuration yields an empty
	 * array.
	 */
	public static TypedContentViewer[] createResponseViewers(Composite parent, iTransactionSelection... selections)
	{
		IExtensionPoint viewer_registry = Platform.getExtensionRegistry().getExtensionPoint("com.dalvinia.wpicore.responseContentViewer");
		IConfigurationElement[] configurations = viewer_registry.getConfigurationElements();
		for (IConfigurationElement config : configurations)
		{
			try
			{
				TypedContentViewer viewer = (TypedContentViewer) config.createExecutableExtension("class");
				if (viewer != null)
				{
					if (isPreferredForAll(viewer, selections))
						return createViewers(config, parent, selections);
				}
			}
			catch (CoreException ce)
			{
				WpiCore.getDefault().getLog().log(ce.getStatus());
			}
		}
		
		// This second pass runs only when no class prefers every selection.
		for (IConfigurationElement config : configurations)
		{
			try
			{
				TypedContentViewer viewer = (TypedContentViewer) config.createExecutableExtension("class");
				if (viewer != null)
				{
					if (isCompatibleForAll(viewer, selections))
						return createViewers(config, parent, selections);
				}
			}
			catch (CoreException ce)
			{
				WpiCore.getDefault().getLog().log(ce.getStatus());
			}
		}
		
		return null;
	}
	
	private static boolean isPreferredForAll(TypedContentViewer viewer, iTransactionSelection[] selections)
	{
		for (iTransactionSelection selection : selections)
		{
			if (!viewer.isPreferred(selection))
				return false;
		}
		
		return true;
	}
	
	private static boolean isCompatibleForAll(TypedContentViewer viewer, iTransactionSelection[] selections)
	{
		for (iTransactionSelection selection : selections)
		{
			if (!viewer.isViewable(selection))
				return false;
		}
		
		return true;
	}
	
	private static TypedContentViewer[] createViewers(IConfigurationElement config, Composite parent, iTransactionSelection[] selections) throws CoreException
	{
		TypedContentViewer[] viewers = new TypedContentViewer[selections.length];
		Control[] ctrls = new Control[selections.length];
		int controls = 0;
		for (int i = 0; i < selections.length; i += 1)
		{
			try
			{
				TypedContentViewer cv = (TypedContentViewer) config.createExecutableExtension("class");
				cv.setShowResponse(true);
				cv.showContent(selections[i]);
				ctrls[controls++] = cv.createControl(parent, null);
				cv.setEnabled(true);
				cv.setSelected(true);
				viewers[i] = cv;
			}
			catch (CoreException ce)
			{
				// Disposes only the controls made so far, counting back from the last one, then
				// rethrows. The caller's catch logs the status and moves on to the next
				// configuration.
				while (controls-- > 0)
					ctrls[controls].dispose();
				
				throw ce;
			}
		}
		
		return viewers;
	}
}
