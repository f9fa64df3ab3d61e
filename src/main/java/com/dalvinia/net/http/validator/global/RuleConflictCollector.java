package com.dalvinia.net.http.validator.global;

public class RuleConflictCollector {
}
