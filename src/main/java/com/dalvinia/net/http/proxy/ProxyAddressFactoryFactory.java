package com.dalvinia.net.http.proxy;

public class ProxyAddressFactoryFactory {
}
