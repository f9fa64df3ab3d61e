package com.dalvinia.analyzer.replay;

public class MultipleReplayController {
}
