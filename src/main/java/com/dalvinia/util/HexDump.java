package com.dalvinia.util;

public class HexDump {
}
