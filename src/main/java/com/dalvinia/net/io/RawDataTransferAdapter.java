package com.dalvinia.net.io;

public class RawDataTransferAdapter {
	public static final RawDataTransferAdapter NO_OP_ADAPTER = new RawDataTransferAdapter();
}
