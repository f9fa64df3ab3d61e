/*
 * Sends one installed licence through a licence server connection and puts the server's answer in
 * place of the installed copy with the same serial. Activation first builds the bundle from the
 * privilege manager, while deactivation sends the licence itself. Any failure other than an
 * ActivationException is wrapped in one that names the serial.
 */
package com.dalvinia.privilege;

import com.dalvinia.util.ByteArrayBuffer;
import com.webperfcenter.util.TextFactory;

import java.net.InetAddress;
import java.net.UnknownHostException;

/** Activates or deactivates one licence through a licence server and installs the result. */
public class LicenseActivator {

	private final LicenseActivationConnection _connection;
	private final PrivilegeSet _license;

	public LicenseActivator(LicenseActivationConnection connection, PrivilegeSet license) {
		_connection = connection;
		_license = license;
	}

	public static String getHostName() {
		try {
			return InetAddress.getLocalHost().getHostName();
		}
		catch (UnknownHostException e) {
			// The literal name localhost stands in when the local host name can't be resolved, so
			// the bundle always has a host name.
			return "localhost";
		}
	}

	/** @return the activated licence, installed in place of the old one */
	public PrivilegeSet activate() throws ActivationException {
		try {
			ActivationBundle bundle = PrivilegeManager.getInstance().createActivationBundle(_license.getSerial());
			return install(_connection.activateLicense(bundle));
		}
		catch (ActivationException e) {
			// Rethrown unchanged so the messages made in install aren't wrapped a second time.
			throw e;
		}
		catch (Exception e) {
			throw new ActivationException(TextFactory.getText("LicenseActivator.activation_failed", _license.getSerial()), e);
		}
	}

	/** @return the deactivated licence, installed in place of the old one */
	public PrivilegeSet deactivate() throws ActivationException {
		try {
			return install(_connection.deactivateLicense(_license));
		}
		catch (ActivationException e) {
			throw e;
		}
		catch (Exception e) {
			throw new ActivationException(TextFactory.getText("LicenseActivator.deactivation_failed", _license.getSerial()), e);
		}
	}

	/**
	 * A null answer and an answer with another serial are both refused; a LicenseException from
	 * replacePrivilegeSet, such as an unparsable answer, reaches the caller as the cause of the
	 * wrapping ActivationException.
	 */
	private PrivilegeSet install(byte[] license) throws LicenseException {
		if (license == null)
			throw new ActivationException(TextFactory.getText("LicenseActivator.no_answer", _license.getSerial()));
		PrivilegeSet installed = PrivilegeManager.getInstance().replacePrivilegeSet(new ByteArrayBuffer(license));
		if (!installed.getSerial().equals(_license.getSerial()))
			throw new ActivationException(TextFactory.getText("LicenseActivator.wrong_serial", _license.getSerial()));
		return installed;
	}
}
