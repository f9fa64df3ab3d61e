package com.dalvinia.net.http.proxy;

public class InvalidProxyConfigurationException extends Exception {
}
