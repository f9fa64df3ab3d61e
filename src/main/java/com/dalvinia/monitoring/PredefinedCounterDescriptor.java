package com.dalvinia.monitoring;

public class PredefinedCounterDescriptor {
}
