/*
 * Outcomes returned by FieldSelectionContext.getRequiredEncodingDisabled for the selected fields.
 */
package com.dalvinia.plugin.wpicore.view.fields2;

/**
 * enum for FieldSelectionContext.getRequiredEncodingDisabled
 *
 */
enum FieldSelectionContextRequiredEncodingDisabled {
	NOT_APPLICABLE,
	MULTIPLE,
	ENABLED,
	DISABLED
}
