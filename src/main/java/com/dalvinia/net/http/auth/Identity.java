/*
 * Describes a user's credentials as three data sources instead of fixed values, so each value can
 * be resolved at playback; only the domain source may be null.
 */
package com.dalvinia.net.http.auth;

import com.dalvinia.trainer.playback.datasource2.DataSource;

/**
 * The credentials a virtual user authenticates with: where the user name, password and domain
 * come from (constants, dataset fields...).
 */
public interface Identity extends java.io.Serializable {

	DataSource getUsernameSource();

	DataSource getPasswordSource();

	/** Null when the identity has no domain. */
	DataSource getDomainSource();

	/** True when the identity takes its values from Pro features (datasets). */
	boolean hasProContent();
}
