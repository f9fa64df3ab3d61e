package com.dalvinia.process;

public class RunningProcessList {
}
