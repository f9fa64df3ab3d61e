package com.dalvinia.net.http.auth;

/**
 * Asks the user for credentials when a server or proxy asks for authentication and none are
 * configured.
 */
public interface InteractiveCredentialsPrompt {

	/** The thread the prompt runs on, or null when there is none. */
	Thread getUiThread();

	/** The credentials the user entered, or null when cancelled. */
	FixedIdentity getCredentials(HttpAuthenticationScheme scheme, String message);

	/** New credentials for ones the server rejected, or null when cancelled. */
	FixedIdentity replaceRejectedCredentials(FixedIdentity rejected, HttpAuthenticationScheme scheme, String message);
}
