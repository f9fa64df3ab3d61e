package com.dalvinia.net.hostname;

public class HostPort implements java.io.Serializable {
}
