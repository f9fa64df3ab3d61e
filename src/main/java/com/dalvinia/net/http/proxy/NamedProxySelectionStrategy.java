package com.dalvinia.net.http.proxy;

public class NamedProxySelectionStrategy implements ProxySelectionStrategy {
}
