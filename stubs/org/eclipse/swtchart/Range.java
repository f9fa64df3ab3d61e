// Stand-in for SWTChart (the served release needs Java 21): only the members this plug-in calls.
package org.eclipse.swtchart;

/**
 * An axis range from lower to upper.
 */
public class Range {

	public double lower;
	public double upper;

	public Range(double lower, double upper) {
		this.lower = lower;
		this.upper = upper;
	}
}
