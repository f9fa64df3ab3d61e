package com.dalvinia.net.http.auth;

public class FixedIdentity implements Identity {
}
