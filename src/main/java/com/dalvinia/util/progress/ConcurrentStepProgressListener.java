package com.dalvinia.util.progress;

public interface ConcurrentStepProgressListener {
}
