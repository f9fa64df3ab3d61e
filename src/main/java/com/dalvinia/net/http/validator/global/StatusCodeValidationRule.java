package com.dalvinia.net.http.validator.global;

public class StatusCodeValidationRule extends ValidationRule {
}
