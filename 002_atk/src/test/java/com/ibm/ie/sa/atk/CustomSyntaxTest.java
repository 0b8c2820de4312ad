/*
 * __ratio2 divides its first argument by the second, or returns the third when the divisor is
 * zero, including 0/0.
 */
package com.ibm.ie.sa.atk;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CustomSyntaxTest {

	@Test
	public void ratioOrDefaultWhereTheDivisionHasNoNumber() {
		CustomSyntax syntax = new CustomSyntax();
		assertEquals(2.5, syntax.__ratio2(5, 2, -1), 0);
		assertEquals(-1, syntax.__ratio2(5, 0, -1), 0);
		assertEquals(-1, syntax.__ratio2(0, 0, -1), 0);
	}
}
