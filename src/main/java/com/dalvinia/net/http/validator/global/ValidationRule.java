package com.dalvinia.net.http.validator.global;

public abstract class ValidationRule {
}
