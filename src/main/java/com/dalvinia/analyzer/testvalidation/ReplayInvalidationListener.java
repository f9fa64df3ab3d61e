package com.dalvinia.analyzer.testvalidation;

public abstract class ReplayInvalidationListener {
}
