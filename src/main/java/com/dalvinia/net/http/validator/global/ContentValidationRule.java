package com.dalvinia.net.http.validator.global;

public class ContentValidationRule extends ValidationRule {
}
