package com.dalvinia.net;

public class NetworkAddressFactory {
}
