package com.dalvinia.monitoring;

public class PerformanceMonitorException extends Exception {
}
