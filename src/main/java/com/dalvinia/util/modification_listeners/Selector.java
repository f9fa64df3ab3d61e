package com.dalvinia.util.modification_listeners;

public interface Selector<P, S> {
}
