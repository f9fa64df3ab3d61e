package com.dalvinia.net.http.proxy;

public class LocalEngineOverrideProxyStrategy implements ProxySelectionStrategy {
}
