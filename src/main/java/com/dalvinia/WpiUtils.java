package com.dalvinia;

public class WpiUtils extends org.eclipse.core.runtime.Plugin {
}
