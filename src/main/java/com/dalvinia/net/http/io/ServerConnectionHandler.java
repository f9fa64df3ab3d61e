package com.dalvinia.net.http.io;

public class ServerConnectionHandler extends ChannelConnectionHandler {
}
