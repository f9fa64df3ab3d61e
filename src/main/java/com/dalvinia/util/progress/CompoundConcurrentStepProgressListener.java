package com.dalvinia.util.progress;

public class CompoundConcurrentStepProgressListener implements ConcurrentStepProgressListener {
}
