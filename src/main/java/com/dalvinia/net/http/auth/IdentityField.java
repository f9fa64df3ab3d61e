/*
 * Names the three parts of an Identity and maps each one to its getter, so code can loop over the
 * parts instead of calling the getters one by one. mapFields builds a field-to-source map from an
 * identity, and toTextFactoryKey builds the label key of a part.
 */
package com.dalvinia.net.http.auth;

import java.util.EnumMap;
import java.util.Locale;

import com.dalvinia.trainer.playback.datasource2.DataSource;

/** The parts of an identity. */
public enum IdentityField {

	USERNAME, PASSWORD, DOMAIN;

	/** The source of this field in the identity, or null. */
	public DataSource getSource(Identity id) {
		switch (this) {
		case USERNAME: return id.getUsernameSource();
		case PASSWORD: return id.getPasswordSource();
		// DOMAIN is the only constant left, so default reads the domain source.
		default: return id.getDomainSource();
		}
	}

	/** The identity's fields that have a source; empty for a null identity. */
	public static EnumMap<IdentityField, DataSource> mapFields(Identity id) {
		EnumMap<IdentityField, DataSource> map = new EnumMap<IdentityField, DataSource>(IdentityField.class);
		if (id == null)
			return map;
		for (IdentityField field : values()) {
			DataSource source = field.getSource(id);
			// Null sources are left out, so an identity without a domain gives a map of two
			// entries.
			if (source != null)
				map.put(field, source);
		}
		return map;
	}

	/** The key of the field's label: "IdentityField." + name in lower case + suffix. */
	public String toTextFactoryKey(String suffix) {
		return "IdentityField." + name().toLowerCase(Locale.ROOT) + suffix;
	}
}
