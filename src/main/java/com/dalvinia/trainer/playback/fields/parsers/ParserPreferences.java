/*
 * Maps a field identity string to a Preference and rebuilds the parser from it when asked. A
 * Preference holds either a user-defined parser's configuration or a built-in parser's name, never
 * the parser itself. This keeps the map serializable, and a built-in choice is found again through
 * ParserRegistry.findBuiltIn.
 */
package com.dalvinia.trainer.playback.fields.parsers;

import com.dalvinia.trainer.playback.fields.BaseFieldFacade;
import com.dalvinia.trainer.playback.fields.FieldFacade;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * The parsers the user chose for fields of one transaction, by field identity.
 */
public class ParserPreferences implements Serializable {
	public ParserPreferences() {
	}

	public ParserPreferences(ParserPreferences other) {
		// A null source gives empty preferences; the copy shares the Preference objects, whose
		// fields are final.
		if (other != null)
			_preferences.putAll(other._preferences);
	}

	/**
	 * The stored choice for the field, or null when there is none.
	 */
	public Preference peekPreferredParser(FieldFacade field) {
		return _preferences.get(identity(field));
	}

	/**
	 * The parser chosen for the field, or null when there is none or it cannot be made again.
	 * visited holds the fields already asked, so that a cycle gives null.
	 */
	public Parser getPreferredParser(FieldFacade field, Set<Object> visited) {
		String id = identity(field);
		// The identity is recorded before the lookup, so a field asked a second time with the same
		// visited set gives null, whether or not it has a preference.
		if (!visited.add(id))
			return null;
		Preference pref = _preferences.get(id);
		// restore() can also give null, when the stored name is not one of the built-in parsers.
		return pref == null ? null : pref.restore();
	}

	/**
	 * Stores the choice; a null parser removes it (the field is parsed by default).
	 */
	public void setPreferredParser(FieldFacade field, Parser parser) {
		if (parser == null)
			_preferences.remove(identity(field));
		else
			_preferences.put(identity(field), new Preference(parser));
	}

	public boolean isEmpty() {
		return _preferences.isEmpty();
	}

	private static String identity(FieldFacade field) {
		// Fields other than BaseFieldFacade are told apart only by display name, so two fields
		// with the same name share one preference, and a null name becomes "null".
		return field instanceof BaseFieldFacade ? ((BaseFieldFacade)field).getLocalIdentity() : String.valueOf(field.getDisplayName());
	}

	/**
	 * One stored choice: a built-in parser by name, or the configuration of a user-defined one.
	 */
	public static class Preference implements Serializable {
		Preference(Parser parser) {
			// A built-in parser has no configuration, so only its name is kept.
			_configuration = parser.getConfiguration();
			_name = _configuration == null ? parser.getName() : null;
		}

		Parser restore() {
			if (_configuration != null)
				return _configuration.construct();
			return ParserRegistry.findBuiltIn(_name);
		}

		private final ParserConfiguration _configuration;
		private final String _name;
		private static final long serialVersionUID = 1L;
	}

	private final Map<String, Preference> _preferences = new HashMap<String, Preference>();
	private static final long serialVersionUID = 1L;
}
