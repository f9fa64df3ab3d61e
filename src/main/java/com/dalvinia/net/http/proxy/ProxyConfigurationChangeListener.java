package com.dalvinia.net.http.proxy;

public interface ProxyConfigurationChangeListener {
}
