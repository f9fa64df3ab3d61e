/*
 * An immutable identity whose comparisons treat a null field and an empty one alike. It turns each
 * field into a FixedValueSource for the data-source side of a replay.
 */
package com.dalvinia.net.http.auth;

import java.util.Objects;

import com.dalvinia.trainer.playback.datasource.FixedValueSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;

/**
 * An identity of fixed values: user name, password, and the optional domain and workstation
 * (NTLM).
 */
public class FixedIdentity implements Identity {

	private static final long serialVersionUID = 1L;

	public FixedIdentity(String username, String password, String domain, String workstation) {
		_username = username;
		_password = password;
		_domain = domain;
		_workstation = workstation;
	}

	public String getUsername() {
		return _username;
	}

	public String getPassword() {
		return _password;
	}

	public String getDomain() {
		return _domain;
	}

	public String getWorkstation() {
		return _workstation;
	}

	/** True when both a user name and a password are there. */
	public boolean isValid() {
		return !isEmpty(_username) && !isEmpty(_password);
	}

	/** True when the user name is known but the password is missing: the user must sign in again. */
	public boolean hasUsernameHint() {
		return !isEmpty(_username) && isEmpty(_password);
	}

	/** True when there is no user name. */
	public boolean isAnonymous() {
		return isEmpty(_username);
	}

	/** True when the other identity has another user name, password or domain. */
	public boolean isDifferentFrom(FixedIdentity other) {
		if (other == null)
			return true;
		// The workstation is left out, so identities that differ only in it aren't different here;
		// null and "" compare equal through norm.
		return !Objects.equals(norm(_username), norm(other._username)) || !Objects.equals(norm(_password), norm(other._password))
			|| !Objects.equals(norm(_domain), norm(other._domain));
	}

	@Override
	public DataSource getUsernameSource() {
		return toSource(_username);
	}

	@Override
	public DataSource getPasswordSource() {
		return toSource(_password);
	}

	@Override
	public DataSource getDomainSource() {
		return toSource(_domain);
	}

	@Override
	public boolean hasProContent() {
		return false;
	}

	private static DataSource toSource(String value) {
		// A null field gives no source at all, while an empty string still gives a source holding
		// the empty value.
		return value == null ? null : new FixedValueSource(DataSourceInitializer.createUserInitiatedContext(), value);
	}

	private static boolean isEmpty(String value) {
		return value == null || value.isEmpty();
	}

	private static String norm(String value) {
		return value == null ? "" : value;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof FixedIdentity))
			return false;
		FixedIdentity other = (FixedIdentity)obj;
		// Adds the workstation to isDifferentFrom's fields, so the same user on two workstations
		// is not different for isDifferentFrom yet unequal here.
		return !isDifferentFrom(other) && Objects.equals(norm(_workstation), norm(other._workstation));
	}

	@Override
	public int hashCode() {
		// Leaves out the workstation; equal identities still get equal hashes, because equals
		// compares a superset of these fields.
		return Objects.hash(norm(_username), norm(_password), norm(_domain));
	}

	@Override
	public String toString() {
		return _domain == null || _domain.isEmpty() ? String.valueOf(_username) : _domain + "\\" + _username;
	}

	private final String _username;
	private final String _password;
	private final String _domain;
	private final String _workstation;
}
