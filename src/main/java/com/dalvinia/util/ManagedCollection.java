package com.dalvinia.util;

public class ManagedCollection<T> {
}
