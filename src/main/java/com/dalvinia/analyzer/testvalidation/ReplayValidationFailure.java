package com.dalvinia.analyzer.testvalidation;

public class ReplayValidationFailure extends Exception {
}
