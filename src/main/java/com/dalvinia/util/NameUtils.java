package com.dalvinia.util;

public class NameUtils {
}
