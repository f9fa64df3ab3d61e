package com.dalvinia.net.http;

public class Transactor {
}
