/*
 * Checks that a listener hears only its own property name, that the new value is already stored
 * when it runs, and that firing the same value twice still notifies: two "a" events give four
 * entries.
 */
package com.ibm.ie.mul.jackrabbit;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class PCSBeanTest {

	@Test
	public void aListenerHearsItsOwnMessageWithTheValueAlreadyStored() {
		final PCSBean bean = new PCSBean();
		final List<Object> heard = new ArrayList<Object>();
		bean.addListener("NodeSelected", ev -> {
			heard.add(ev.getNewValue());
			heard.add(bean.getPropertyValue("NodeSelected"));
		});
		bean.firePropertyChange("Shutdown", "Shutting down");
		bean.firePropertyChange("NodeSelected", "a");
		bean.firePropertyChange("NodeSelected", "a");
		assertEquals("[a, a, a, a]", heard.toString());
		assertEquals("Shutting down", bean.getPropertyValue("Shutdown"));
	}
}
