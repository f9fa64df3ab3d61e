package com.dalvinia.net.http.io;

public class ServerConnectionHandlerSSL extends ServerConnectionHandler {
}
