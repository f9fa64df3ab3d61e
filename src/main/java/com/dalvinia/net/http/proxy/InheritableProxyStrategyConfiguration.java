package com.dalvinia.net.http.proxy;

public class InheritableProxyStrategyConfiguration implements ProxyStrategyConfiguration, java.io.Serializable {
}
