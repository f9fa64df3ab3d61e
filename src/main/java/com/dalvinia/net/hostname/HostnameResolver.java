package com.dalvinia.net.hostname;

public interface HostnameResolver {
}
