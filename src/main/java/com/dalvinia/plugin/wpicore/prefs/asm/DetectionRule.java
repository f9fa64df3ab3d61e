package com.dalvinia.plugin.wpicore.prefs.asm;

import com.webperfcenter.util.Debug;
import com.webperfcenter.util.TextFactory;
import com.dalvinia.filing.PreferenceFile;
import com.dalvinia.trainer.playback.fields.CustomConfigurationRules;
import com.dalvinia.trainer.playback.fields.asm2.FieldAssignmentDetectorContext;
import com.dalvinia.trainer.playback.fields.parsers.ParserRegistryConfiguration;
import com.dalvinia.util.NameManager;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Properties;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;

/**
 * Represents a detection rule for ASM detectors.
 * Each detection rule maps to a {@link PreferenceFile}.
 * Detection rules can be imported (meaning they are being loaded directly from the detection rule file) or
 * they can be being edited (meaning they are being held in memory).
 * On save, all edited rule objects will be converted into rule files.
 * Changes to existing rules may not be stored in a rule file till a save operation occurs.
 * 
 *
 */
class DetectionRule
{
	/**
	 * Create a new detection rule.
	 * 
	 * @param rules The rules model to associate this rule with.
	 */
	DetectionRule(DetectionRulesModel rules)
	{
		_detection_rules = rules;
		// The rule is named before it joins the active set, so the name check runs against the
		// other rules only.
		createName(null);
		_detection_rules._active_rules.add(this);
	}
	
	/**
	 * Load a detection rule from a file
	 * 
	 * @param pref The detection rule file.
	 * @param rules The whole ruleset, to which this rule is linked.
	 * @throws IOException if there was a problem reading from the file.
	 */
	DetectionRule(PreferenceFile pref, DetectionRulesModel rules) throws IOException
	{
		_preference_file = pref;
		_detection_rules = rules;
		
		// Properties.load on a stream reads ISO 8859-1.
		InputStream in = pref.getSource().openStream();
		_props.load(in);
		in.close();
		
		// A tombstone never enters _active_rules or _deleted_rules, so it is neither shown nor
		// saved again.
		if ("true".equals(_props.getProperty("deleted")))
		{
			// this is a tombstone - ignore it.
			return;  // prevents adding this object to the active model list
		}
		
		_detection_rules._active_rules.add(this);
	}
	
	/**
	 * Clone another rule to create this rule
	 * @param rule The rule to clone.
	 */
	DetectionRule(DetectionRule rule)
	{
		_detection_rules = rule._detection_rules;
		_props.putAll(rule._props);
		createName(rule.getName());
		// Added only after naming, so the copied name is checked against the source rule and the
		// other rules, not against this one.
		_detection_rules._active_rules.add(this);
	}

	/**
	 * returns a flag indicating whether or not this rule can be reverted.
	 * @return true if this object can be reverted.  false if this object cannot be reverted.
	 */
	public boolean isRevertable()
	{
		// Reverting needs a backing file, an installed copy of it, and current properties that
		// differ from that copy. Fresh rules can never be reverted.
		if (_preference_file==null)
		{
			return false;
		}
		else if (    _preference_file.getInstalledSource()==null
        		|| getInstalledVersion().equals(_props) )
        {
        	return false;
        }
		else
		{
			return true;
		}
	}
	
	private Properties getInstalledVersion()
	{
	     URL location = _preference_file.getInstalledSource();
	     Properties props = new Properties();
	     
        try
		{
			// On a read failure an empty Properties is returned.
			props.load(new InputStreamReader(location.openStream()));
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
        return props;
	}
	
	public void revert()
	{
		if (getInstalledVersion()==null)
		{
			return;  // cannot revert - does not exist in the installation directory
		}
		// The installed copy replaces every property and the rule is marked changed, so the next
		// save writes it over the current file.
		_props.clear();
		_props.putAll(getInstalledVersion());
		_changed = true;
	}
	
	/**
	 * Create a new unique name based on the input prefix, and set this object's name attribute
	 * to this name.
	 * @param base The base name to be uniqueified
	 * @return The new name
	 */
	private String createName(String base)
	{
		// build a list of rules to check the name against
		ArrayList<String> names = new ArrayList<String>(_detection_rules._active_rules.size());
		// peekName is used so that this scan never synthesizes names for other rules; rules with
		// no name yet are skipped.
		for (DetectionRule rule: _detection_rules._active_rules)
		{
			String name = rule.peekName();
			if (name!=null)
			{
				names.add(name);
			}
		}
		
		// we don't check _deleted_rules - we got rid of those for a reason.
		
		if (base == null)
		{
			// A null base falls back to the localized default name for new rules.
			base = TextFactory.getText("DetectionRule.new_rule_name");
		}
		
		// now uniqueify the name, ignoring our current name
		String name = NameManager.synthesizeName(base, names);
		setName(name);
		return name;
	}
	
	/**
	 * Return the name for this object, or null if none exists.
	 * @return The name, or null.
	 */
	String peekName()
	{
		String name = _props.getProperty("detector.name");
		// Without a stored name, a file-backed rule takes the name derived from its file; a fresh
		// rule with no stored name returns null.
		if (name==null && _preference_file!=null)
		{
			name = CustomConfigurationRules.getDefaultDetectorName(_preference_file.getSource());
		}
		return name;
	}
	
	/**
	 * Get the name of this detection rule.
	 * If none currently exists, one will be synthesized.
	 * 
	 * @return The name for this object
	 */
	public String getName()
	{
		String name = peekName();
		
		if (name == null)
		{
			// name is null here, so createName uses the default base.
			name = createName(name);
		}
		
		return name;
	}
	
	/**
	 * Set the logical name of this rule.
	 * This will always set a real name, so future calls to {@link #getName()}
	 * will return this name.
	 * 
	 * This name should be unique across all rules.
	 * 
	 * @param name The name
	 */
	public void setName(String name)
	{
		// Only a differing name marks the rule changed, so setting the same name does not force a
		// save. A null name throws NullPointerException.
		if (!name.equals(peekName()))
		{
			_props.setProperty("detector.name", name);
			_changed = true;
		}
	}
	
	/**
	 * Returns true if this rule is a user-defined rule, and thus is removable.
	 * Returns false if this rule is a default rule.
	 * The UI can use this method to determine whether or not to display the "delete" button
	 * (assuming something is selected).
	 * @return true if the rule is removable, and false otherwise.
	 */
	public boolean isRemovable()
	{
		// Fresh rules with no file are always removable; file-backed rules follow the file.
		if (_preference_file != null && !_preference_file.isRemovable())
		{
			return false;  // not removable - default rule
		}
		else
		{
			return true;  // user-defined rule
		}
	}
	
	/**
	 * Request that this object be removed.
	 * This may not occur immediately. 
	 * UI should reflect this request by making this object appear to go away.
	 */
	boolean requestDelete()
	{
		// Only file-backed rules need disk work at save time; a fresh rule simply leaves the
		// active set.
		if (_preference_file != null)
		{
			_detection_rules._deleted_rules.add(this);
		}
		_detection_rules._active_rules.remove(this);
		// After clearing, peekName falls back to the file-derived name, which performDelete then
		// records in the tombstone.
		_props.clear();
		_changed = true;  // so we get scheduled for saving.
		
		return true;  // true means request made/successful.
	}
	
	/**
	 * Returns the preference file associated with this object.
	 * If no such file exists, it creates one that is well named.
	 * 
	 * @return The preference file.
	 */
	private PreferenceFile getPreferenceFile() throws IOException
	{
		if (_preference_file == null)
		{
			// A fresh rule gets its file on first save, named from getName(), which may synthesize
			// a name.
			_preference_file = _detection_rules._detector_context.createPreferenceFile(getName());
		}
		return _preference_file;
		
	}
	
	
	/**
	 * Perform the delete operation.
	 * Called from actual save operation.
	 */
	void performDelete()
	{
		if (_preference_file == null)
		{
			return; // there was never a preference file - already cleanly deleted 
		}
		
		// A destination that is the current source belongs to the user and is removed outright.
		// Otherwise the rule comes from a default file, so a tombstone with deleted=true is
		// written instead; the loading constructor skips it.
		if (_preference_file.isDestinationCurrentSource())
		{
			// sweet! we can actually delete these
			_preference_file.deleteDestination();
		}
		else
		{
			// cannot delete default files - but we can create tombstones!
			try
			{
				// write a tombstone file marked as deleted, so the rule is skipped when loaded
				Properties tombstoneProps = new Properties();
				tombstoneProps.setProperty("deleted", "true");
				tombstoneProps.setProperty("detector.name", getName());
				
				OutputStream out = new BufferedOutputStream(_preference_file.openDestination());
				tombstoneProps.store(out, "This default rule was deleted by the user.");
				out.close();
			}
			catch (IOException e)
			{
				Debug.log.out("Failed to create tombstone file for default rule: " + getName(), e);
			}
		}
	}
	
	
	/**
	 * Save this rule to disk
	 * @throws IOException If there was a problem creating file
	 */
	void performSave() throws IOException
	{
		// Unchanged rules are not written at all.
		if (!_changed)
		{
			return;
		}
		
		OutputStream out = new BufferedOutputStream(getPreferenceFile().openDestination());

		_props.store(out, null);
		
		out.close();
		// Cleared only after a complete write; if writing throws, the rule stays changed and is
		// written again on the next save.
		_changed = false;
	}
	
	/**
	 * Test this rule to ensure it is properly formed
	 * @return A status object containing any validity problems.
	 */
	IStatus testValidity()
	{
		// we populate a local copy to allow for defaults to be accounted for
		Properties test_props = CustomConfigurationRules.createDefaultRuleProperties(_preference_file);
		// The rule's own properties override the defaults key by key.
		test_props.putAll(_props);
		
		try
		{
			// check for mappings, then for a parser
			if (FieldAssignmentDetectorContext.loadDetector(test_props, new FieldAssignmentDetectorContext()).size() == 0
				&& ParserRegistryConfiguration.loadParser(test_props) == null)
			{
				// A warning is returned when the properties yield neither detector mappings nor a
				// parser.
				return new Status (IStatus.WARNING, "com.dalvinia.wpicore", 0, 
					TextFactory.getText("DetectionRule.test_detector_unspecified", new Object[]{getName()}), 
					null);
			}
		}
		catch (IllegalArgumentException iae)
		{
			// IllegalArgumentException is caught before the general RuntimeException so that its
			// message can be shown.
			return new Status (IStatus.WARNING, "com.dalvinia.wpicore", 0, 
				TextFactory.getText("DetectionRule.test_detector_illegal_value", new Object[]{getName(), iae.getLocalizedMessage()}), 
				iae);
		}
		catch (RuntimeException re)
		{
			return new Status(IStatus.WARNING, "com.dalvinia.wpicore", 0, 
					TextFactory.getText("DetectionRule.test_detector_invalid", new Object[]{getName()}), re);
		}
		return Status.OK_STATUS;
	}
	
	/**
	 * Preference file that defines the rule.  If null, the rule is a fresh one, which
	 * does not (yet) have a preference file associated with it.
	 */
	private PreferenceFile _preference_file = null;
	
	/**
	 * All the properties that define this rule.  They are not further broken down.
	 */
	final Properties _props = new Properties();

	/**
	 * Set to true if {@link #_props} has changed.
	 */
	boolean _changed =  false;
	
	/**
	 * The source for names
	 */
	private final DetectionRulesModel _detection_rules;
}
