package com.dalvinia.util.progress;

public class CancelledOperationException extends Exception {
}
