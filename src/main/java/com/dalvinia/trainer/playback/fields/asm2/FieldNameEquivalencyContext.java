/*
 * Holds named families of rules in insertion order and answers whether a response value name may
 * feed a request field name under a chosen set of families. An exact name match always counts;
 * otherwise every rule of each listed family is tried, plain rules by string equality and regex
 * rules by a full-pattern match. load() replaces all families from numbered properties, and save()
 * writes them back in the same numbering, so a save followed by a load gives the same families and
 * rule order.
 */
package com.dalvinia.trainer.playback.fields.asm2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Which names of values in responses stand for which request field names, grouped in families.
 * A request field takes a response value of the same name, or of a name a rule makes equivalent.
 */
public class FieldNameEquivalencyContext {
	public Collection<String> getFamilies() {
		// A copy of the names, so the caller can change the families while iterating over it.
		return new ArrayList<String>(_families.keySet());
	}

	/**
	 * The rules of the family; empty when there is no such family.
	 */
	public List<EquivalencyRule> getFamily(String family) {
		List<EquivalencyRule> rules = _families.get(family);
		// For an unknown family the empty list is new and not stored, so adding to it creates no
		// family; for a known family the live list is returned, and changes to it change the
		// context.
		return rules == null ? new ArrayList<EquivalencyRule>() : rules;
	}

	public EquivalencyRule addRule(String family, String source, String destination, boolean regex) {
		EquivalencyRule rule = new EquivalencyRule(source, destination, regex);
		List<EquivalencyRule> rules = _families.get(family);
		if (rules == null)
			_families.put(family, rules = new ArrayList<EquivalencyRule>());
		rules.add(rule);
		return rule;
	}

	public void removeRule(EquivalencyRule rule) {
		// EquivalencyRule keeps Object's equals, so only that very rule object is removed, from
		// whichever family holds it; a family left empty stays listed.
		for (List<EquivalencyRule> rules : _families.values())
			rules.remove(rule);
	}

	/**
	 * Whether a value named source_name in a response can give the request field
	 * destination_name: same names, or a rule of one of the families says so.
	 */
	public boolean areEquivalent(String source_name, String destination_name, Collection<String> families) {
		// Equal names count even when families is empty.
		if (source_name.equals(destination_name))
			return true;
		for (String family : families) {
			for (EquivalencyRule rule : getFamily(family)) {
				// The first matching rule decides; a family not in the map contributes no rules.
				if (rule.matches(source_name, destination_name))
					return true;
			}
		}
		return false;
	}

	/**
	 * Reads rules stored as rule.N.family, rule.N.source, rule.N.destination, rule.N.regex.
	 */
	void load(Properties props) {
		// Existing rules go first, so a load replaces the rules rather than merging with them.
		_families.clear();
		// Reading stops at the first index with no family, so the numbers must run from 0 without
		// a gap: with rule.0 and rule.2 but no rule.1, only rule.0 is read.
		for (int i = 0; props.getProperty("rule." + i + ".family") != null; i++) {
			// A missing source or destination becomes the empty string, and only the exact text
			// "true" makes a rule a regex.
			addRule(props.getProperty("rule." + i + ".family"), props.getProperty("rule." + i + ".source", ""),
				props.getProperty("rule." + i + ".destination", ""), "true".equals(props.getProperty("rule." + i + ".regex")));
		}
	}

	Properties save() {
		Properties props = new Properties();
		// One counter across all families gives the unbroken numbering load() needs: two families
		// with two rules each become rule.0 to rule.3.
		int i = 0;
		for (Map.Entry<String, List<EquivalencyRule>> me : _families.entrySet()) {
			for (EquivalencyRule rule : me.getValue()) {
				props.setProperty("rule." + i + ".family", me.getKey());
				props.setProperty("rule." + i + ".source", rule.getSourceValue());
				props.setProperty("rule." + i + ".destination", rule.getDestinationValue());
				props.setProperty("rule." + i + ".regex", Boolean.toString(rule.isRegex()));
				i++;
			}
		}
		return props;
	}

	/**
	 * A response value name and a request field name that are equivalent: equal to the names, or
	 * matching them as regular expressions.
	 */
	public static class EquivalencyRule {
		EquivalencyRule(String source, String destination, boolean regex) {
			_source = source;
			_destination = destination;
			_regex = regex;
		}

		public String getSourceValue() {
			return _source;
		}

		public void setSourceValue(String source) {
			_source = source;
		}

		public String getDestinationValue() {
			return _destination;
		}

		public void setDestinationValue(String destination) {
			_destination = destination;
		}

		public boolean isRegex() {
			return _regex;
		}

		public void setRegex(boolean regex) {
			_regex = regex;
		}

		boolean matches(String source_name, String destination_name) {
			// A plain rule needs both names exactly equal to its own.
			if (!_regex)
				return _source.equals(source_name) && _destination.equals(destination_name);
			try {
				// Pattern.matches must match the whole name: a source of "id_\\d+" matches "id_12"
				// but not "my_id_12". The patterns are compiled again on each call.
				return Pattern.matches(_source, source_name) && Pattern.matches(_destination, destination_name);
			} catch (PatternSyntaxException e) {
				// A rule whose text is not a valid pattern never matches, so areEquivalent goes on
				// to the other rules instead of throwing.
				return false;
			}
		}

		private String _source;
		private String _destination;
		private boolean _regex;
	}

	/**
	 * The map's insertion order fixes the order of getFamilies(), the numbering in save() and the
	 * search order in areEquivalent.
	 */
	private final Map<String, List<EquivalencyRule>> _families = new LinkedHashMap<String, List<EquivalencyRule>>();
}
