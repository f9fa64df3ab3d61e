package com.dalvinia.net.http.io;

public class ServerAccessDeniedException extends java.io.IOException {
}
