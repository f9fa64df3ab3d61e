/*
 * Filter that hides secure traffic in two places. In a viewer it removes the protocol group named
 * "https" and passes every other element to the superclass. For transactions it keeps only those
 * that are not secure.
 */
package com.dalvinia.plugin.wpicore.wizards.bandwidthtest;

import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.plugin.wpicore.widgets.urlviewer.UrlProtocolGroup;

import org.eclipse.jface.viewers.Viewer;

public class NoSecurityFilter extends TransactionAndGroupFilter {
	@Override
	public boolean select(Viewer viewer, Object parentElement, Object element) {
		if (element instanceof UrlProtocolGroup)
			return ! "https".equals(((UrlProtocolGroup)element).getName()); //$NON-NLS-1$
		else
			return super.select(viewer, parentElement, element);
	}
	
	@Override
	public boolean select(HttpTransaction txn) {
		return ! txn.isSecure();
	}

	/**
	 * Shared instance.
	 */
	public static final NoSecurityFilter INSTANCE = new NoSecurityFilter();
}
