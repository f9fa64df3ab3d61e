package com.dalvinia.util;

public class LengthyOperationException extends Exception {
}
