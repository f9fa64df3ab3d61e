package com.dalvinia.net;

public class PortTester {
}
