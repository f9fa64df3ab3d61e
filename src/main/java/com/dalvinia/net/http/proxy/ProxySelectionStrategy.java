package com.dalvinia.net.http.proxy;

public interface ProxySelectionStrategy extends java.io.Serializable {
}
