/*
 * Names a test case kind by its label alone: equals, hashCode and toString all go through the
 * label, so HTTP and REAL_BROWSER are built once from text looked up by key, and any type made
 * later with the same label equals them. The label must not be null, or equals and hashCode throw.
 */
package com.dalvinia.trainer.model;

import com.webperfcenter.util.TextFactory;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

/**
 * The kind of a test case: HTTP, real browser, or another kind named by its label. Two types with
 * the same label are the same type.
 */
public class TestcaseType implements Serializable {
	public TestcaseType(String label) {
		_label = label;
	}

	public String getLabel() {
		return _label;
	}

	/**
	 * The types the product offers.
	 */
	public static List<TestcaseType> getDefaultTypes() {
		// Arrays.asList gives a fixed-size list, so callers can't add or remove types from it.
		return Arrays.asList(HTTP, REAL_BROWSER);
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof TestcaseType && ((TestcaseType)o)._label.equals(_label);
	}

	@Override
	public int hashCode() {
		return _label.hashCode();
	}

	@Override
	public String toString() {
		return _label;
	}

	public static final TestcaseType HTTP = new TestcaseType(TextFactory.getText("TestcaseType.HTTP"));
	public static final TestcaseType REAL_BROWSER = new TestcaseType(TextFactory.getText("TestcaseType.REAL_BROWSER"));

	private final String _label;
	private static final long serialVersionUID = 1L;
}
