package com.dalvinia.net.http.auth;

public interface InteractiveCredentialsPrompt {
}
