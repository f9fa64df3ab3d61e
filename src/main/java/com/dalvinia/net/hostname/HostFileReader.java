package com.dalvinia.net.hostname;

public class HostFileReader {
}
