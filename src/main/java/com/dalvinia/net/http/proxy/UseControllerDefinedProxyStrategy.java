package com.dalvinia.net.http.proxy;

public class UseControllerDefinedProxyStrategy implements ProxySelectionStrategy {
}
