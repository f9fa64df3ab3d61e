package com.dalvinia.analyzer.testvalidation;

public class TestcasePreparation {
}
