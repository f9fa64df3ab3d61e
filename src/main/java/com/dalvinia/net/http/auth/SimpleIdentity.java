package com.dalvinia.net.http.auth;

public class SimpleIdentity implements Identity {
}
