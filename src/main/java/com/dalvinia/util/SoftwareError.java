package com.dalvinia.util;

public class SoftwareError extends java.lang.Error {
}
