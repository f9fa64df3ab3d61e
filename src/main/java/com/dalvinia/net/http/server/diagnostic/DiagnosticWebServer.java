package com.dalvinia.net.http.server.diagnostic;

public class DiagnosticWebServer {
}
