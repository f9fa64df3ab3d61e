package com.dalvinia.util;

public interface BusyListener {
}
