/*
 * A single shared holder for the credentials prompt, set and read under the instance lock so that
 * a prompt set on one thread is seen by readers on another.
 */
package com.dalvinia.net.http.auth;

/**
 * Holds the prompt that asks the user for credentials; none while there is no user interface.
 */
public class UiPromptAccess {

	public static final UiPromptAccess INSTANCE = new UiPromptAccess();

	public synchronized void setInterativeCredentialPrompt(InteractiveCredentialsPrompt prompt) {
		_prompt = prompt;
	}

	/** The prompt, or null when there is none. */
	public synchronized InteractiveCredentialsPrompt getInteractiveCredentialPrompt() {
		return _prompt;
	}

	private InteractiveCredentialsPrompt _prompt;
}
