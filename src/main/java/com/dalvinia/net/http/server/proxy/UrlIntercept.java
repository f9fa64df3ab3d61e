package com.dalvinia.net.http.server.proxy;

public class UrlIntercept {
}
