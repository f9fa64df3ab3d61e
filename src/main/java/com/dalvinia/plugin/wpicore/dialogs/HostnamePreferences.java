/*
 * Models which hostnames out of a set are selected. It groups them into a tree of shared suffixes
 * and picks defaults from DNS lookups, name similarity and remembered user choices. Construction
 * parses the strings, builds groups with createGroups and runs autoconfigure; setPrimaryHostname
 * and load run autoconfigure again, while setSelection records explicit choices in the preferred
 * include and exclude sets. A static synchronized map caches resolved addresses across instances
 * and feeds includeByDefault and related. Groups and plain hostnames are both Hostname values told
 * apart by a grouped flag, so the same labels can exist as both without being equal.
 */
package com.dalvinia.plugin.wpicore.dialogs;

import com.webperfcenter.util.Debug;
import com.dalvinia.net.hostname.LocalHostnameResolverFactory;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HostnamePreferences {
	/**
	 * Plain (ungrouped) hostnames given at construction; only these are reported by getSelection
	 * and getInverseSelection.
	 */
	private final Set<Hostname> _hostnames;
	/**
	 * Grouped suffixes built by createGroups, fixed after construction.
	 */
	private final Set<Hostname> _groups;
	/**
	 * Current selection; it may also hold the primary hostname or remembered preferences that are
	 * not among _hostnames, which getSelection filters out.
	 */
	private final Set<Hostname> _selected = new HashSet<Hostname>();
	/**
	 * When this lacks any hostname, autoconfigure copies it unchanged and isUnfamiliar always
	 * answers false.
	 */
	private Set<Hostname> _original_selections = new HashSet<Hostname>();
	/**
	 * Null until setPrimaryHostname; while null, the equals and related checks against it in
	 * autoconfigure match nothing.
	 */
	private Hostname _primary_hostname = null;
	private final Set<Hostname> _preferred_includes = new HashSet<Hostname>();
	private final Set<Hostname> _preferred_excludes = new HashSet<Hostname>();
	/**
	 * Hostnames whose include or exclude counts as certain; countRelations returns
	 * Integer.MAX_VALUE for a definite relation to one of them.
	 */
	private final Set<Hostname> _known_preferences = new HashSet<Hostname>();
	
	/**
	 * Keyed by plain Hostname and shared by all instances; synchronized because lookup threads
	 * write into it, and the shown code never clears it.
	 */
	private static Map<Hostname, InetAddress[]> DNS_TABLE = 
		Collections.synchronizedMap(new HashMap<Hostname, InetAddress[]>());
	
	private static final String INCLUDE = "include";
	private static final String EXCLUDE = "exclude";
	
	private static final String[] PRIMARY_RECOGNIZERS = {
		".+?\\.([^\\.]+?)\\.(com|net|org|biz|co\\.uk|name)"
	};


	public HostnamePreferences(Collection<String> hostnames,
			Collection<String> selection) {
		_hostnames = parseAll(hostnames);
		_original_selections = parseAll(selection);
		_groups = createGroups(_hostnames);
		autoconfigure();
	}


	/**
	 * Returns true if and only if every hostname was part of the original
	 * selection, but not every hostname has a known user preference.
	 */
	public boolean needsPreferredHostname() {
		if (_original_selections.containsAll(_hostnames)
				&& !_known_preferences.containsAll(_hostnames))
			return true;
		else
			return false;
	}


	/**
	 * Determines whether the hostname is likely to be the user's 
	 * new preferred hostname.
	 * @return -1 if the hostname is an exclude, 2 if the hostname
	 * is an include, 1 if it is currently selected, and 0 otherwise.
	 */
	public int priferredHostnameLikelihoodHint(String hostname) {
		// Exclusions are tested first, so a hostname that sits in both preference sets reports -1.
		if (_preferred_excludes.contains(new Hostname(hostname)))
			return -1;
		else if (_preferred_includes.contains(new Hostname(hostname)))
			return 2;
		else if (_selected.contains(new Hostname(hostname)))
			return 1;
		else
			return 0;
	}


	/**
	 * Chooses which hostnames are selected, using hierarchical and DNS
	 * resolution information together with the known user preferences.
	 * If the original selection did not contain every hostname, that
	 * selection is kept as it is.
	 */
	public void autoconfigure() {
		_selected.clear();
		
		// An incomplete original selection is kept as the caller's choice, and no DNS lookups
		// happen.
		if (!_original_selections.containsAll(_hostnames)) {
			_selected.addAll(_original_selections);
			return;
		}
				
		// Blocks for up to about one second while hostnames not yet cached are resolved.
		buildDNSTable(_hostnames);
		HashMap<Hostname, Integer> group_scores = new HashMap<Hostname, Integer>();
		ArrayList<Hostname> includes = new ArrayList<Hostname>();
		ArrayList<Hostname> excludes = new ArrayList<Hostname>();
		boolean keep_looking = true;
		// Repeats until a pass adds no new known preference; each repeat adds at least one
		// hostname from the finite _hostnames to _known_preferences, so the loop ends.
		while (keep_looking) {
			keep_looking = false;
			group_scores.clear();
			includes.clear();
			excludes.clear();
			for (Hostname domain : _hostnames) {
				// Each count is the number of related preferences, or Integer.MAX_VALUE when the
				// domain is definitely related to a known one.
				int good = countRelations(domain, _preferred_includes);
				int bad = countRelations(domain, _preferred_excludes);
				int group_points = 0;
				// A tie goes to includeByDefault (a site-local address), and anything equal or
				// related to the primary hostname is included whatever the counts.
				if (good > bad || (good == bad && domain.includeByDefault()) 
						|| domain.equals(_primary_hostname)
						|| domain.related(_primary_hostname) != RelationshipCertainty.NONE) {
					includes.add(domain);
					group_points = 1;
					if (good == Integer.MAX_VALUE
							&& !_known_preferences.contains(domain)) {
						_known_preferences.add(domain);
						_preferred_includes.add(domain);
						keep_looking = true;
					}
				} else if (bad > good) {
					excludes.add(domain);
					group_points = -1;
					if (bad == Integer.MAX_VALUE
							&& !_known_preferences.contains(domain)) {
						_known_preferences.add(domain);
						_preferred_excludes.add(domain);
						keep_looking = true;
					}
				}

				// Climbs to the outermost enclosing group, so nested groups never get a score of
				// their own; a hostname with no group stays itself and, being ungrouped, matches
				// no entry of _groups.
				while (getGroupedParent(domain) != null)
					domain = getGroupedParent(domain);

				if (_groups.contains(domain)) {
					if (!group_scores.containsKey(domain))
						group_scores.put(domain, 0);
					group_scores.put(domain, group_scores.get(domain) + group_points);
				}
			}
		}
		
		// Each scored outer group replaces its members' own decisions by majority: votes of +1,
		// +1, +1 and -1 give 2, and all four members are included. A score of 0 leaves them in
		// neither list, so they stay unselected unless a preference below adds them.
		for (Hostname group : _groups) {
			if (group_scores.get(group) == null)
				continue;
			for (Hostname domain : getSubdomainsOf(_hostnames, group)) {
				includes.remove(domain);
				excludes.remove(domain);
				if (group_scores.get(group) > 0) {
					includes.add(domain);
				} else if (group_scores.get(group) < 0) {
					excludes.add(domain);
				}
			}
		}
		_selected.addAll(includes);
		_selected.removeAll(excludes);

		// if we asked the user, assume they're correct
		_selected.addAll(_preferred_includes);
		_selected.removeAll(_preferred_excludes);
		// the primary hostname is always selected
		_selected.add(_primary_hostname);
	}


	/**
	 * Returns the nearest ancestor of the given domain which is
	 * flagged as a group, or null if there is none.
	 */
	public Hostname getGroupedParent(Hostname child) {
		// Strips the leftmost label at each step until the result is in _groups; getDirectParent
		// marks it grouped so it can match. For a.x.example.com with groups x.example.com and
		// example.com this returns x.example.com, and it returns null once the labels run out.
		do {
			if (child.length() <= 0)
				return null;
			child = child.getDirectParent();
		} while (!_groups.contains(child));

		return child;
	}


	/**
	 * Returns true if the autoconfiguration algorithm could not tell
	 * whether or not this hostname should be included by default.
	 * A group is unfamiliar if any of its members is, and hostnames
	 * related to the primary hostname are never unfamiliar.
	 */
	public boolean isUnfamiliar(Hostname d) {
		// With an incomplete original selection nothing was autoconfigured, so nothing is flagged.
		if (!_original_selections.containsAll(_hostnames))
			return false;
		if (_known_preferences.contains(d))
			return false;
		if (_primary_hostname != null && _primary_hostname.related(d) != RelationshipCertainty.NONE)
			return false;
		if (d.includeByDefault())
			return false;
		
		// Members are plain hostnames, so the recursion goes only one level deep.
		if (_groups.contains(d)) {
			for (Hostname member : getSubdomainsOf(_hostnames, d))
				if (isUnfamiliar(member))
					return true;
			return false;
		}
		
		return true;
	}


	/**
	 * A group reads as selected when any member hostname is selected, otherwise by its own entry
	 * in _selected; a plain hostname reads only its own entry.
	 */
	public boolean getSelection(Hostname d) {
		if (_groups.contains(d)) {
			Set<Hostname> children = getSubdomainsOf(_hostnames, d);
			for (Hostname child : children)
				if (!d.equals(child) && getSelection(child))
					return true;
			return _selected.contains(d);
		} else {
			return _selected.contains(d);
		}
	}


	/**
	 * True only for a group that is not fully selected but that getSelection reports as selected,
	 * that is, some but not all of its members are selected.
	 */
	public boolean hasMixedChildSelections(Hostname d) {
		if (_groups.contains(d)) {
			Set<Hostname> children = getSubdomainsOf(_hostnames, d);
			if (_selected.containsAll(children))
				return false;
			if (getSelection(d))
				return true;
		}
		return false;
	}


	/**
	 * For a hostname, the choice goes into the selection and into one preference set, and is taken
	 * out of the opposite set. For a group, the choice passes to every member hostname at any
	 * depth. Nothing is marked known here.
	 */
	public void setSelection(Hostname d, boolean selected) {
		if (_hostnames.contains(d)) {
			if (selected) {
				_selected.add(d);
				_preferred_includes.add(d);
				_preferred_excludes.remove(d);
			} else {
				_selected.remove(d);
				_preferred_includes.remove(d);
				_preferred_excludes.add(d);
			}
		}
		if (_groups.contains(d)) {
			Set<Hostname> all_children = getSubdomainsOf(_hostnames, d);
			for (Hostname e : all_children)
				setSelection(e, selected);
		}
	}


	/**
	 * Drops a primary hostname or remembered preferences that are not among _hostnames.
	 */
	public Set<String> getSelection() {
		Set<String> result = new HashSet<String>();
		for (Hostname d : _selected)
			if (_hostnames.contains(d))
				result.add(d.toString());
		return result;
	}


	/**
	 * The complement of getSelection within _hostnames; together the two cover each hostname
	 * exactly once.
	 */
	public Set<String> getInverseSelection() {
		Set<String> result = new HashSet<String>();
		for (Hostname d : _hostnames)
			if (!_selected.contains(d) && _hostnames.contains(d))
				result.add(d.toString());
		return result;
	}


	public Set<Hostname> getHostnames() {
		return Collections.unmodifiableSet(_hostnames);
	}


	public Set<Hostname> getGroups() {
		return Collections.unmodifiableSet(_groups);
	}


	/**
	 * Roots of the tree: groups and hostnames that have no enclosing group.
	 */
	public Set<Hostname> getTopLevelElements() {
		Set<Hostname> result = new HashSet<Hostname>(_groups);
		result.addAll(_hostnames);

		Iterator<Hostname> i = result.iterator();
		while (i.hasNext()) {
			Hostname next = i.next();
			if (getGroupedParent(next) != null)
				i.remove();
		}
		return Collections.unmodifiableSet(result);
	}


	/**
	 * Direct children only: a group or hostname is kept when its nearest enclosing group is parent
	 * itself, so members of nested groups appear under those groups, and parent itself is dropped.
	 */
	public Set<Hostname> getChildren(Hostname parent) {
		Set<Hostname> result = getSubdomainsOf(_groups, parent);
		result.addAll(getSubdomainsOf(_hostnames, parent));

		Iterator<Hostname> i = result.iterator();
		while (i.hasNext()) {
			if (!parent.equals(getGroupedParent(i.next())))
				i.remove();
		}
		return Collections.unmodifiableSet(result);
	}


	/**
	 * Reruns autoconfigure so that related hostnames follow the new primary hostname at once.
	 */
	public void setPrimaryHostname(String hostname) {
		_primary_hostname = new Hostname(hostname);
		autoconfigure();
	}


	/**
	 * Writes each hostname as include or exclude into the given Properties, or into a new one when
	 * null; keys already present for other names are kept.
	 */
	public Properties store(Properties result) {
		if (result == null)
			result = new Properties();

		for (String domain : getSelection())
			result.setProperty(domain, INCLUDE);

		for (String domain : getInverseSelection())
			result.setProperty(domain, EXCLUDE);

		return result;
	}


	/**
	 * Replaces all explicit preferences with those in props, marks every loaded one as known, then
	 * reruns autoconfigure.
	 */
	public void load(Properties props) {
		_preferred_includes.clear();
		_preferred_excludes.clear();
		Enumeration<String> e = (Enumeration<String>) props.propertyNames();
		while (e.hasMoreElements()) {
			String key = e.nextElement();
			Hostname domain = new Hostname(key);
			boolean included;
			String value = props.getProperty(key).toLowerCase();
			// Prefix matching works in both directions: "inc" and "included" both mean include,
			// "ex" means exclude, and include is tested first.
			if (value.startsWith(INCLUDE) || INCLUDE.startsWith(value)) {
				included = true;
			} else if (value.startsWith(EXCLUDE) || EXCLUDE.startsWith(value)) {
				included = false;
			} else {
				Debug.log.out("HierarchicalHostnameSelector: didn't understand '" + value + "'");
				continue;
			}
			if (included)
				_preferred_includes.add(domain);
			else
				_preferred_excludes.add(domain);
		}
		_known_preferences.clear();
		_known_preferences.addAll(_preferred_includes);
		_known_preferences.addAll(_preferred_excludes);
		autoconfigure();
	}

	
	private static void buildDNSTable(Set<Hostname> for_domains) {
		// resolve the not yet known hostnames in parallel, waiting at
		// most one second for the results
		ExecutorService dns_lookup_pool = Executors.newCachedThreadPool();
		for (final Hostname d : for_domains) {
			// Hostnames cached by earlier calls or by other instances are not looked up again;
			// failed lookups are only logged and leave no entry, so they are retried on the next
			// call.
			if (DNS_TABLE.containsKey(d))
				continue;
			dns_lookup_pool.submit(new Runnable() {
				@Override
				public void run() {
					try {
						InetAddress[] addys = LocalHostnameResolverFactory.INSTANCE
								.createResolver().getAddresses(d
										.toString());
						DNS_TABLE.put(d, addys);
					} catch (Exception e) {
						Debug.log.out("DNS resolution failure - ", e);
					}
				}
			});
		}
		dns_lookup_pool.shutdown();
		try {
			dns_lookup_pool.awaitTermination(1, TimeUnit.SECONDS);
		} catch (Exception e) {}
		// Interrupts tasks still running after the wait; a lookup that still returns later stores
		// its result in the shared map.
		dns_lookup_pool.shutdownNow();
	}


	/**
	 * Each entry of ds that is definitely or probably related adds one to the count; a definite
	 * relation to a known preference returns Integer.MAX_VALUE at once, which autoconfigure treats
	 * as certainty.
	 */
	private int countRelations(Hostname test, Collection<Hostname> ds) {
		int result = 0;
		for (Hostname d : ds) {
			switch (test.related(d)) {
			case DEFINITE:
				if (_known_preferences.contains(d))
					return Integer.MAX_VALUE;
				// let it fall through...
			case PROBABLE:
				result++;
			case NONE:
			}
		}
		return result;
	}

	
	public static enum RelationshipCertainty {
		DEFINITE, PROBABLE, NONE
	}

	public static class Hostname implements Comparable<Hostname> {
		public Hostname(String value) {
			if (value == null)
				value = "";
			// A value made only of digits, dots, colons and brackets stays one label, so an IP
			// literal is not split into a hierarchy.
			if (value.matches("[\\d\\.:\\[\\]]+"))
				_value = new String[] { value };
			else
				_value = value.split("\\.");
		}
		public Hostname(String[] value, boolean grouped) {
			_value = value;
			_grouped = grouped;
		}
		public boolean equals(Object other) {
			if (other == null)
				return false;
			if (!this.getClass().equals(other.getClass()))
				return false;
			
			if (Arrays.equals(_value, ((Hostname)other)._value))
				if (_grouped == ((Hostname)other)._grouped)
					return true;
			return false;
		}
		
		public int hashCode() {
			return Arrays.hashCode(_value) * (_grouped ? -1 : 1);
		}
		
		
		/**
		 * Drops the leftmost label and marks the result as a group: a.example.com gives the group
		 * example.com, and a name with no labels gives null.
		 */
		public Hostname getDirectParent() {
			if (_value.length == 0)
				return null;
			return new Hostname(Arrays.copyOfRange(_value, 1, _value.length), true);
		}
		
		
		public int length() {
			return _value.length;
		}
		
		
		public String toString() {
			StringBuilder result = new StringBuilder();
			boolean first = true;
			for (String s : _value) {
				if (!first)
					result.append(".");
				result.append(s);
				first = false;
			}
			return result.toString();
		}
		
		
		@Override
		public int compareTo(Hostname arg0) {
			int c = primaryName().compareTo(arg0.primaryName());
			if (c != 0)
				return c;
			
			for (int i = 0; i < length() && i < arg0.length(); i++) {
				c = _value[_value.length - 1 - i].compareTo(arg0._value[arg0._value.length - 1 - i]);
				if (c != 0)
					return c;
			}
			
			c = arg0.length() - length();
			if (c != 0)
				return c;
			
			if (_grouped == arg0._grouped)
				return 0;
			if (_grouped)
				return 1;
			return -1;
		}
		
		
		/**
		 * True only when a cached lookup found some site-local, non-loopback address; an
		 * unresolved name is not included by default.
		 */
		public boolean includeByDefault() {
			InetAddress[] addys = DNS_TABLE.get(this);
			if (addys != null) {
				for (InetAddress addy : addys)
					if (addy.isSiteLocalAddress()
							&& !addy.isLoopbackAddress())
						return true;
				return false;
			} else
				return false;
		}
		
		
		/**
		 * Determines how certain it is that this hostname and the other
		 * belong together, judged by name, shared DNS addresses and
		 * hierarchy.
		 */
		private RelationshipCertainty related(Hostname other) {
			if (other == null)
				return RelationshipCertainty.NONE;
			else if (Arrays.equals(_value, other._value))
				return RelationshipCertainty.DEFINITE;
			
			InetAddress[] these_addys = DNS_TABLE.get(this);
			InetAddress[] those_addys = DNS_TABLE.get(other);
			if (these_addys != null && those_addys != null) {
				for (InetAddress this_addy : these_addys)
					for (InetAddress that_addy : those_addys)
						if (this_addy.equals(that_addy))
							return RelationshipCertainty.DEFINITE;
			}
			
			// Walks labels from the right. At the first mismatch the result is PROBABLE if either
			// name contains the other's primaryName and NONE otherwise, while no mismatch means
			// one name is a suffix of the other and gives DEFINITE. For shop.example.com and
			// cdn.example.net, com and net differ but both contain example, so the result is
			// PROBABLE.
			for (int i = 0; i < _value.length && i < other._value.length; i++)
				if (!_value[_value.length - 1 - i].equals(other._value[other._value.length - 1 - i]))
					if (toString().contains(other.primaryName())
							|| other.toString().contains(primaryName()))
						return RelationshipCertainty.PROBABLE;
					else
						return RelationshipCertainty.NONE;
			return RelationshipCertainty.DEFINITE;
		}
		
		/**
		 * Without a regex match: one label gives itself, two labels give the first, and longer
		 * names give the longer of the second- and third-from-last labels, ties going to the
		 * second-from-last; a.example.de gives example.
		 */
		String primaryName() {
			// first, try to grab the name that the user likely really
			// cares about
			for (String re : PRIMARY_RECOGNIZERS) {
				Pattern p = Pattern.compile(re);
				Matcher m = p.matcher(this.toString());
				if (m.matches())
					return m.group(1);
			}
			
			if (_value.length == 0)
				return "";
			else if (_value.length == 1)
				return _value[0];
			else if (_value.length == 2)
			 return _value[0];
			else if (_value[_value.length - 3].length() > _value[_value.length - 2].length())
			 return _value[_value.length - 3];
			else
			 return _value[_value.length - 2];
		}
		
		
		String[] _value;
		boolean _grouped = false;	
	}


	/**
	 * Duplicate strings collapse, because the result is a set.
	 */
	public static Set<Hostname> parseAll(Collection<String> ss) {
		HashSet<Hostname> result = new HashSet<HostnamePreferences.Hostname>();
		for (String s : ss)
			result.add(new Hostname(s));
		return result;
	}


	/**
	 * Takes the rightmost n labels of each domain that has at least n, as a group: with n=2,
	 * a.b.example.com becomes the group example.com; shorter names are skipped.
	 */
	public static Set<Hostname> getSuperdomainsOfLength(
			Collection<Hostname> domains, int n) {
		HashSet<Hostname> result = new HashSet<HostnamePreferences.Hostname>();
		for (Hostname domain : domains) {
			if (domain.length() < n)
				continue;
			Hostname sample = new Hostname(Arrays.copyOfRange(domain._value,
					domain.length() - n, domain.length()), true);
			result.add(sample);
		}
		return result;
	}


	public static Set<Hostname> getSubdomainsOf(
			Collection<Hostname> domains, Hostname suffix) {
		HashSet<Hostname> result = new HashSet<HostnamePreferences.Hostname>();
		for (Hostname sample : domains) {
			if (sample.length() < suffix.length())
				continue;
			int i = 0;
			while (i < suffix.length()
					&& suffix._value[suffix.length() - 1 - i].equals(sample._value[sample.length() - 1 - i]))
				i++;
			if (i == suffix.length())
				result.add(sample);
		}
		result.remove(new Hostname(suffix._value, false));
		return result;
	}


	public static Set<Hostname> createGroups(Collection<Hostname> domains) {
		final int MIN_GROUP_SIZE = 3;
		final int MEANINGLESS_STRING_LENGTH = "org.uk".length();
		HashSet<Hostname> result = new HashSet<Hostname>();
		HashSet<Hostname> working_group = new HashSet<Hostname>(domains);
		int max_expansion_levels = 0;
		for (Hostname d : domains)
			max_expansion_levels = Math.max(d.length(), max_expansion_levels);
		
		for (int i = max_expansion_levels; i > 0; i--) {
			for (Hostname candidate : getSuperdomainsOfLength(domains, i)) {
				Set<Hostname> existing = getSubdomainsOf(working_group,
						candidate);
				int count = existing.size();

				// a candidate directly below a short suffix counts
				// as having one more member
				if (candidate.length() > 1
						&& candidate.getDirectParent().toString().length() <= MEANINGLESS_STRING_LENGTH)
					count++;
				// The limit is 6 characters, the length of "org.uk"; a suffix that short, such as
				// com, never becomes a group.
				if (candidate.toString().length() <= MEANINGLESS_STRING_LENGTH
						|| count < MIN_GROUP_SIZE)
					continue;
				result.add(candidate);
				working_group.add(candidate);
				working_group.removeAll(existing);
			}
		}
		return result;
	}


}
