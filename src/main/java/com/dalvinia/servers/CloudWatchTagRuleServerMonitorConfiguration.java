/*
 * Holds a tag-matching rule: an account name and a search term, stored to and read from Properties
 * under a key prefix with the keys account and term. Like the other CloudWatch settings, it builds
 * no monitor object itself. Its host and identity strings are derived from the term and the
 * account.
 */
package com.dalvinia.servers;

import java.util.Properties;

/**
 * A rule that monitors, through Amazon CloudWatch, every EC2 instance of a monitoring account whose
 * tag values contain the search term; the instances are looked up when a test starts.
 */
public class CloudWatchTagRuleServerMonitorConfiguration extends ServerMonitorConfiguration {

	public CloudWatchTagRuleServerMonitorConfiguration(String account_name, String search_term) {
		_account_name = account_name;
		_search_term = search_term;
	}

	static CloudWatchTagRuleServerMonitorConfiguration read(Properties props, String prefix) {
		return new CloudWatchTagRuleServerMonitorConfiguration(props.getProperty(prefix + "account"), props.getProperty(prefix + "term"));
	}

	@Override
	void store(Properties props, String prefix) {
		// Properties rejects null values, so a rule with a null account or term cannot be stored.
		props.setProperty(prefix + "account", _account_name);
		props.setProperty(prefix + "term", _search_term);
	}

	@Override
	ServerMonitor startMonitor() {
		// the instances matching the rule are resolved when a test starts
		return null;
	}

	public String getAccountName() {
		return _account_name;
	}

	public String getSearchTerm() {
		return _search_term;
	}

	@Override
	public String getHost() {
		// Prefixed so a rule is told apart from a host, e.g. term "web" shows as "tag:web".
		return "tag:" + _search_term;
	}

	@Override
	public ServerMonitorType getServerMonitorType() {
		return ServerMonitorType.CLOUDWATCH;
	}

	@Override
	String getIdentity() {
		// Account and term joined by "/", e.g. "acct/web"; two rules differing only in term get
		// different identities.
		return _account_name + "/" + _search_term;
	}

	private final String _account_name;
	private final String _search_term;
}
