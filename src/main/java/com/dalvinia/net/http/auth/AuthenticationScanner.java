package com.dalvinia.net.http.auth;

public class AuthenticationScanner {
}
