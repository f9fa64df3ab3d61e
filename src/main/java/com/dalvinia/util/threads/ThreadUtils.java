package com.dalvinia.util.threads;

public class ThreadUtils {
}
