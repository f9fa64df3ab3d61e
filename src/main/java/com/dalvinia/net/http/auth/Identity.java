package com.dalvinia.net.http.auth;

public interface Identity extends java.io.Serializable {
}
