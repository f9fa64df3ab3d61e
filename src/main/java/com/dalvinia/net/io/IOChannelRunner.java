package com.dalvinia.net.io;

public class IOChannelRunner {
}
