package com.dalvinia.analyzer.authorization;

public class WebFormConfigurator {
}
