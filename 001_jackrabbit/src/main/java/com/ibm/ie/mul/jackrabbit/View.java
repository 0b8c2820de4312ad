package com.ibm.ie.mul.jackrabbit;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.part.ViewPart;

/**
 * View part that hosts the JackRabbit viewer.
 */
public class View extends ViewPart {

	public static final String ID = "JackRabbitViewer.view";
	private JackRabbitViewer _view = null;

	/**
	 * The constructor.
	 */
	public View() {
	}

	/**
	 * This is a callback that will allow us
	 * to create the viewer and initialize it.
	 */
	public void createPartControl(Composite parent) {
		_view = new JackRabbitViewer(parent, SWT.NONE);
	}

	/**
	 * Passing the focus request to the viewer's control.
	 */
	public void setFocus() {
		// _view is assigned only in createPartControl. Calling this before then throws
		// NullPointerException.
		_view.setFocus();
	}
	
}
