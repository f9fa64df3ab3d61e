package com.dalvinia.commandline;

public class TestResultAnalyticsSaver {
}
