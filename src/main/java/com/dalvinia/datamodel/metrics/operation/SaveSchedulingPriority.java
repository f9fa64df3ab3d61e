/*
 * Constant order is run order: the queue compares these by ordinal, so earlier constants go first.
 */
package com.dalvinia.datamodel.metrics.operation;

/**
 * How urgently a storage event is run: samples of a running test go before stored-data work.
 */
public enum SaveSchedulingPriority
{
	LIVE_SAVE,
	BACKGROUND_SAVE
}
