package com.dalvinia.net.http.auth;

public enum IdentityField {
	USERNAME, PASSWORD, DOMAIN;
}
