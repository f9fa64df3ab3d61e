/*
 * Parses a licence's properties text into a PrivilegeSet: parse loads the properties, insists on a
 * non-blank serial, has LicenseVerifier check the whole text, and only then builds the object,
 * which indexes every "privilege."-prefixed property by its bare name. The getters read the loaded
 * properties again on each call; only the privilege map is built up front. Expiry, obsolescence
 * and activation combine into hasProblem, which isValid negates and explainProblem puts into words
 * in the same order. isUpgradeFrom compares two licences, and the summaries build text for
 * display.
 */
package com.dalvinia.privilege;

import com.dalvinia.filing.IFilePath;
import com.dalvinia.filing.SimpleFilePath;
import com.webperfcenter.util.TextFactory;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

/**
 * One licence file, read and checked. A licence is a properties text whose signature line covers
 * every other line; {@link LicenseVerifier} checks it, and a licence that can't be verified is
 * refused with a {@link LicenseException}.
 */
public class PrivilegeSet {

	private static final String PRIVILEGE_PREFIX = "privilege.";
	/**
	 * Milliseconds in a day, 24 × 60 × 60 × 1000 = 86,400,000; being long, it keeps days * DAY in
	 * expiresSupportWithin in long arithmetic.
	 */
	private static final long DAY = 24L * 60L * 60L * 1000L;

	private final Properties _fields;
	/**
	 * Maps each privilege name, without its prefix, to its value; a TreeMap, so names and
	 * summaries come out in alphabetical order.
	 */
	private final Map<String, String> _privileges = new TreeMap<String, String>();
	/**
	 * Null until setFile is called; getSource wraps whatever is here.
	 */
	private File _file;

	private PrivilegeSet(Properties fields) {
		_fields = fields;
		// Only property names starting with "privilege." count: "privilege.users=50" becomes users
		// → "50"; every other field is reachable only through _fields.
		for (String name : fields.stringPropertyNames())
			if (name.startsWith(PRIVILEGE_PREFIX))
				_privileges.put(name.substring(PRIVILEGE_PREFIX.length()), fields.getProperty(name));
	}

	/** Reads and verifies a licence; one that is malformed or can't be verified is refused. */
	public static PrivilegeSet parse(byte[] content) throws LicenseException {
		Properties fields = new Properties();
		try {
			fields.load(new ByteArrayInputStream(content));
		}
		catch (IOException | IllegalArgumentException e) {
			throw new LicenseException(TextFactory.getText("PrivilegeSet.unreadable"), e);
		}
		// A missing or blank serial is refused before verification; getSerial and toString rely on
		// it being present.
		if (fields.getProperty("serial") == null || fields.getProperty("serial").trim().isEmpty())
			throw new LicenseException(TextFactory.getText("PrivilegeSet.no_serial"));
		// The signature is checked over the raw text, not the parsed properties, and the object is
		// built only after verification passes.
		LicenseVerifier.verify(new String(content, StandardCharsets.UTF_8));
		return new PrivilegeSet(fields);
	}

	void setFile(File file) {
		_file = file;
	}

	public IFilePath getSource() {
		return new SimpleFilePath(_file);
	}

	public String getSerial() {
		// Never null for a parsed licence, since parse refused a missing or blank serial.
		return _fields.getProperty("serial").trim();
	}

	public String getPrivilege(String name) {
		return _privileges.get(name);
	}

	public Set<String> getPrivilegeNames() {
		return Collections.unmodifiableSet(_privileges.keySet());
	}

	/**
	 * Returns if_absent both when the privilege is missing and when its value isn't an integer: "
	 * 25 " gives 25, "many" gives the default.
	 */
	int getIntPrivilege(String name, int if_absent) {
		String value = getPrivilege(name);
		if (value == null)
			return if_absent;
		try {
			return Integer.parseInt(value.trim());
		}
		catch (NumberFormatException e) {
			return if_absent;
		}
	}

	/**
	 * Dates are stored as epoch milliseconds; a missing, blank or non-numeric value reads as null,
	 * which the callers here take as no end date.
	 */
	private Date getDate(String field) {
		String value = _fields.getProperty(field);
		if (value == null || value.trim().isEmpty())
			return null;
		try {
			return new Date(Long.parseLong(value.trim()));
		}
		catch (NumberFormatException e) {
			return null;
		}
	}

	/** @return the end of the licence, or null for a licence that never expires. */
	public Date getExpiration() {
		return getDate("expiration");
	}

	public Date getSupportExpiration() {
		return getDate("support.expiration");
	}

	public SupportForm getSupportForm() {
		// Matching is trimmed and case-insensitive, so " premium" gives PREMIUM; a missing or
		// unknown form falls back to COMMUNITY.
		String form = _fields.getProperty("support.form");
		if (form != null)
			for (SupportForm f : SupportForm.values())
				if (f.name().equalsIgnoreCase(form.trim()))
					return f;
		return SupportForm.COMMUNITY;
	}

	public int getVersion() {
		try {
			// A missing version counts as 0, and so does a non-numeric one, so such a licence is
			// obsolete whenever the current version is above 0.
			return Integer.parseInt(_fields.getProperty("version", "0").trim());
		}
		catch (NumberFormatException e) {
			return 0;
		}
	}

	public int getSummaryType() {
		// The summary type is read from the privileges (privilege.summary), not from a top-level
		// field, and defaults to 0.
		return getIntPrivilege("summary", 0);
	}

	public boolean isTemporary() {
		// Boolean.parseBoolean gives true only for "true" in any case; any other text, such as
		// "yes", is false.
		return Boolean.parseBoolean(_fields.getProperty("temporary", "false").trim());
	}

	public boolean isExpired() {
		Date expiration = getExpiration();
		// A licence counts as expired from its exact expiration instant; one without an expiration
		// never expires.
		return expiration != null && expiration.getTime() <= System.currentTimeMillis();
	}

	/** A licence written for an older licence version than the running one. */
	public boolean isObsolete() {
		return getVersion() < CurrentLicenseVersion.get();
	}

	public boolean needsActivation() {
		return Boolean.parseBoolean(_fields.getProperty("activation.required", "false").trim());
	}

	public boolean isActivated() {
		// Activated means activation is required and an activation.host is recorded; a licence
		// that needs no activation is neither activated nor deactivated.
		return needsActivation() && _fields.getProperty("activation.host") != null;
	}

	public boolean isDeactivated() {
		return needsActivation() && !isActivated();
	}

	/** In force: not expired, not obsolete, and activated where activation is needed. */
	public boolean isValid() {
		return !hasProblem();
	}

	public boolean hasProblem() {
		// The order matters only to explainProblem, which reports the first of these that applies.
		return isExpired() || isObsolete() || isDeactivated();
	}

	public String explainProblem() {
		if (isExpired())
			return TextFactory.getText("PrivilegeSet.problem.expired", getSerial());
		if (isObsolete())
			return TextFactory.getText("PrivilegeSet.problem.obsolete", getSerial());
		if (isDeactivated())
			return TextFactory.getText("PrivilegeSet.problem.deactivated", getSerial());
		return null;
	}

	/** The same serial, a newer licence version or a later expiration. */
	public boolean isUpgradeFrom(PrivilegeSet existing) {
		// Different serials are never an upgrade, whatever their versions or dates.
		if (existing == null || !getSerial().equals(existing.getSerial()))
			return false;
		// A version difference decides on its own: version 3 over version 2 is an upgrade even if
		// it expires earlier.
		if (getVersion() != existing.getVersion())
			return getVersion() > existing.getVersion();
		Date mine = getExpiration(), theirs = existing.getExpiration();
		// With equal versions, nothing beats an existing licence that never expires; otherwise the
		// new one is an upgrade if it never expires or ends strictly later.
		if (theirs == null)
			return false;
		return mine == null || mine.after(theirs);
	}

	boolean expiresSupportWithin(long now, int days) {
		Date support = getSupportExpiration();
		// True when support ends after now and no later than days ahead: with days = 30 the window
		// is (now, now + 2,592,000,000 ms]; support that has already ended gives false.
		return support != null && support.getTime() > now && support.getTime() <= now + days * DAY;
	}

	public String getShortSummary() {
		return TextFactory.getText("PrivilegeSet.short_summary", getSerial(), getPrivilegeNames().toString());
	}

	public String getLongSummary() {
		StringBuilder builder = new StringBuilder(getShortSummary());
		// A licence with no expiration shows "-".
		builder.append('\n').append(TextFactory.getText("PrivilegeSet.expiration", getExpiration() == null ? "-" : getExpiration().toString()));
		for (Map.Entry<String, String> privilege : _privileges.entrySet())
			builder.append('\n').append(Privileges.getPrivilegeDescription(privilege.getKey())).append(": ").append(privilege.getValue());
		if (hasProblem())
			builder.append('\n').append(explainProblem());
		return builder.toString();
	}

	@Override
	public String toString() {
		return getSerial();
	}
}
