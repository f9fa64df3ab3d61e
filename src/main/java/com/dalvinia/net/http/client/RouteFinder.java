package com.dalvinia.net.http.client;

public class RouteFinder {
}
