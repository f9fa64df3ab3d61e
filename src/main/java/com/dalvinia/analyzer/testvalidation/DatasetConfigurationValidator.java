package com.dalvinia.analyzer.testvalidation;

public class DatasetConfigurationValidator {
}
