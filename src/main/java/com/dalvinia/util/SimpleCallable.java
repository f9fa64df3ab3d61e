package com.dalvinia.util;

public interface SimpleCallable<V> {
}
