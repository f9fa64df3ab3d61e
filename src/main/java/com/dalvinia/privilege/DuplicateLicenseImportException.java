/*
 * Carries the installed licence, the refused one and the refused bytes. The bytes come back as the
 * ByteArrayBuffer that PrivilegeManager.replacePrivilegeSet takes.
 */
package com.dalvinia.privilege;

import com.dalvinia.util.ByteArrayBuffer;
import com.webperfcenter.util.TextFactory;

/** An imported licence has the serial of one already installed. */
public class DuplicateLicenseImportException extends LicenseException {

	private static final long serialVersionUID = 1L;

	/**
	 * Transient, so the two sets are null in a deserialized copy, while the raw bytes survive.
	 */
	private final transient PrivilegeSet _existing;
	private final transient PrivilegeSet _replacement;
	private final byte[] _replacement_content;

	public DuplicateLicenseImportException(PrivilegeSet existing, PrivilegeSet replacement, byte[] replacement_content) {
		// existing must not be null, since its serial is read for the message.
		super(TextFactory.getText("DuplicateLicenseImportException.message", existing.getSerial()));
		_existing = existing;
		_replacement = replacement;
		_replacement_content = replacement_content;
	}

	public PrivilegeSet getExistingPrivilegeSet() {
		return _existing;
	}

	public PrivilegeSet getReplacementPrivilegeSet() {
		return _replacement;
	}

	public ByteArrayBuffer getReplacementLicenseContent() {
		return new ByteArrayBuffer(_replacement_content);
	}
}
