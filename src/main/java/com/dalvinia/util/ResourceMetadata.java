package com.dalvinia.util;

public class ResourceMetadata {
}
