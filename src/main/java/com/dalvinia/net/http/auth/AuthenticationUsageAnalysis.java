package com.dalvinia.net.http.auth;

public class AuthenticationUsageAnalysis {
}
