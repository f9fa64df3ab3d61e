package com.dalvinia.net.http.io;

public class ServerConnectionHandlerPool {
}
