/*
 * Keeps an identity's sources in an EnumMap keyed by IdentityField, and both constructors end up
 * in the map constructor, which copies only the non-null entries. The getters read that map, so a
 * missing field reads as null, and equals, hashCode and toString all delegate to it, making two
 * identities equal exactly when their non-null sources are equal.
 */
package com.dalvinia.net.http.auth;

import java.util.EnumMap;
import java.util.Map;

import com.dalvinia.trainer.playback.datasource.FixedValueSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;

/**
 * An identity whose fields come from any data sources (a dataset field, a variable...).
 */
public class SimpleIdentity implements Identity {

	private static final long serialVersionUID = 1L;

	public SimpleIdentity(Map<IdentityField, DataSource> fields) {
		_fields = new EnumMap<IdentityField, DataSource>(IdentityField.class);
		// Nulls are skipped so that an identity built with a null domain equals one built without
		// a DOMAIN key; without this, a null source would also fail the instanceof test in
		// hasProContent and count as Pro content.
		for (Map.Entry<IdentityField, DataSource> e : fields.entrySet())
			if (e.getValue() != null)
				_fields.put(e.getKey(), e.getValue());
	}

	/**
	 * @param workstation the NTLM workstation source, or null; not kept as a field
	 */
	public SimpleIdentity(DataSource username, DataSource password, DataSource domain, DataSource workstation) {
		// The workstation argument is accepted but dropped, so two identities that differ only in
		// workstation are equal.
		this(toMap(username, password, domain));
	}

	private static Map<IdentityField, DataSource> toMap(DataSource username, DataSource password, DataSource domain) {
		EnumMap<IdentityField, DataSource> map = new EnumMap<IdentityField, DataSource>(IdentityField.class);
		map.put(IdentityField.USERNAME, username);
		map.put(IdentityField.PASSWORD, password);
		map.put(IdentityField.DOMAIN, domain);
		return map;
	}

	@Override
	public DataSource getUsernameSource() {
		return _fields.get(IdentityField.USERNAME);
	}

	@Override
	public DataSource getPasswordSource() {
		return _fields.get(IdentityField.PASSWORD);
	}

	@Override
	public DataSource getDomainSource() {
		return _fields.get(IdentityField.DOMAIN);
	}

	/** Any field taken from something other than a fixed value (a dataset) is Pro content. */
	@Override
	public boolean hasProContent() {
		// An identity with no source at all has no Pro content.
		for (DataSource source : _fields.values())
			if (!(source instanceof FixedValueSource))
				return true;
		return false;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof SimpleIdentity && ((SimpleIdentity)obj)._fields.equals(_fields);
	}

	@Override
	public int hashCode() {
		return _fields.hashCode();
	}

	@Override
	public String toString() {
		return _fields.toString();
	}

	private final EnumMap<IdentityField, DataSource> _fields;
}
