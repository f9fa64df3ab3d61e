package com.dalvinia.net.http.status;

public class HttpStatusCodes {
}
