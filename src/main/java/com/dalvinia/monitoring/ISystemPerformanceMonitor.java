package com.dalvinia.monitoring;

public interface ISystemPerformanceMonitor {
}
