package com.dalvinia.net.http.io;

public interface TransactionListener {
}
