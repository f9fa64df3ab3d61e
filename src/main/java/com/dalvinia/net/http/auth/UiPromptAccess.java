package com.dalvinia.net.http.auth;

public class UiPromptAccess {
	public static final UiPromptAccess INSTANCE = new UiPromptAccess();
}
