package com.dalvinia.net.http.auth;

public enum HttpAuthenticationType {
	SERVER, PROXY;
}
