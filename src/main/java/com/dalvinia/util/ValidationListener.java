package com.dalvinia.util;

public interface ValidationListener {
}
