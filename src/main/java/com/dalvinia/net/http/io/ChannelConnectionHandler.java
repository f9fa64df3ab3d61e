package com.dalvinia.net.http.io;

public abstract class ChannelConnectionHandler {
}
