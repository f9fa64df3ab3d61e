package com.dalvinia.net.http.client;

public interface RouteFinderListener {
}
