package com.dalvinia.vm;

public class VmProperties {
}
