package com.dalvinia.javascript;

public class Script {
}
