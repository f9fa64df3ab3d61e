package com.dalvinia.vm;

public class OOMMonitor {
}
