package com.dalvinia.net.encoding;

/** A decoder that hands its result on to a further decoder. */
public interface IChainedDecoder extends IVariableDecoder {

	IVariableDecoder getSubDecoder();
}
