package com.dalvinia.net.http.proxy;

public class DefaultProxyStrategyConfiguration implements ProxyStrategyConfiguration {
}
