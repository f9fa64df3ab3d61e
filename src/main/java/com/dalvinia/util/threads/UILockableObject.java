package com.dalvinia.util.threads;

public interface UILockableObject {
}
