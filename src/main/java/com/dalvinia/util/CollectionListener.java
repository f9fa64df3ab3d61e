package com.dalvinia.util;

public interface CollectionListener<T> {
}
