/*
 * Divides two doubles, returning a given default when the quotient isn't finite.
 */
package com.ibm.ie.sa.atk;

public class CustomSyntax {
	public double __ratio2(double nominator, double denominator, double defaultValue) {		
		double rate = nominator / denominator;
		// For example, 0/0 is NaN and 5/0 is infinite.
		if (Double.isNaN(rate) || Double.isInfinite(rate))
			return defaultValue;
		return rate;
	}
}
