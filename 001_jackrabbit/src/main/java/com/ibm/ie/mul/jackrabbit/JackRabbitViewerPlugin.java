package com.ibm.ie.mul.jackrabbit;

import java.net.URL;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class JackRabbitViewerPlugin extends AbstractUIPlugin {


	// The shared instance
	private static JackRabbitViewerPlugin plugin;
	
	// Message bus shared through the plugin instance
	private PCSBean msgs = new PCSBean();
	
	//Message keys
	public static final String MSG_SHUTDOWN = "Shutdown";
	public static final String MSG_NODE_SELECTED = "NodeSelected";
	
	/**
	 * The constructor
	 */
	public JackRabbitViewerPlugin() {
		// The shared instance is set when the framework constructs the activator, and cleared in
		// stop.
		plugin = this;
	}
	
	public PCSBean getMsgBean()
	{
	 return msgs;	
	}

	/* (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext context) throws Exception {
		super.start(context);
	}

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext context) throws Exception {
		super.stop(context);
		// The instance is cleared before the shutdown message fires, so MSG_SHUTDOWN listeners get
		// null from getDefault() but still receive the event.
		plugin = null;
		msgs.firePropertyChange(MSG_SHUTDOWN, "Shutting down");
	}

	/**
	 * Returns the shared instance
	 *
	 * @return the shared instance
	 */
	public static JackRabbitViewerPlugin getDefault() {
		return plugin;
	}
	
	/**
	 * getPluginPath - internal method to get the plugin path
	 * @return String path to this plugin or null
	 */
	public static String getPluginPath()
	{
		try
		{
			// After stop, getDefault() returns null. The resulting NullPointerException is caught
			// below, so the method returns null.
			URL installUrl = getDefault().getBundle().getEntry("/");
			String url = Platform.asLocalURL(installUrl).getFile();    
			// The slash before a drive letter is dropped, e.g. "/C:/plugins/x/" becomes
			// "C:/plugins/x/"; other paths such as "/home/x/" keep theirs. An empty path throws
			// here and also ends in null.
			if (url.charAt(0) == '/' && url.indexOf(':') == 2)
				url = url.substring(1);	//path starts with '/C:'
			return url;
		}
		catch(Exception e) 
		{ 
			e.printStackTrace(); 
		}
		
		return null;	     	
	}

	/**
	 * Returns an image descriptor for the image file at the given
	 * plug-in relative path
	 *
	 * @param path the path
	 * @return the image descriptor
	 */
	public static ImageDescriptor getImageDescriptor(String path) {
		return AbstractUIPlugin.imageDescriptorFromPlugin("JackRabbitViewer", path); //$NON-NLS-1$
	}
}
