package com.dalvinia.plugin.wpicore.wizards.bandwidthtest;

import com.dalvinia.net.http.HttpTransaction;
import com.dalvinia.plugin.wpicore.widgets.urlviewer.UrlHostGroup;

import java.util.regex.Pattern;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.viewers.Viewer;

/**
 * A filter which can be applied against the element provider itself, to hide / show subgroups of the
 * tested transaction.
 *
 */
class HostnameFilter extends TransactionAndGroupFilter {

	HostnameFilter(final String host)
	{
		Assert.isNotNull(host);
		_host = host;
		_host_group_name_matcher = Pattern.compile("\\Q" + host + "\\E(?:\\:\\d+)?");
	}

	@Override
	public boolean select(final Viewer viewer, final Object parentElement, final Object element)
	{
		/*
		 * If a host group is shown in the viewer, then we should allow it, with or without the port.
		 */
		if (element instanceof UrlHostGroup) {
			final String grpname = ((UrlHostGroup) element).getName();
			return hostPortMatches(grpname);
		}

		return super.select(viewer, parentElement, element);
	}

	public boolean hostPortMatches(final String hostport)
	{
		// matches() requires the whole string to match, not just a prefix.
		return (_host_group_name_matcher.matcher(hostport).matches());
	}

	@Override
	public boolean select(final HttpTransaction txn)
	{
		// Transactions compare the host string exactly, with no pattern.
		return _host.equals(BandwidthTestWizard.getHost(txn.getRequest()));
	}

	final String _host;
	private final Pattern _host_group_name_matcher;
}
