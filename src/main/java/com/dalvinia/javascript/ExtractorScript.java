package com.dalvinia.javascript;

public class ExtractorScript extends Script {
}
