package com.dalvinia.analyzer.replay;

public interface MultipleReplayListener {
}
