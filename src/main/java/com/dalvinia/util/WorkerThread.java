package com.dalvinia.util;

public abstract class WorkerThread extends Thread {
}
