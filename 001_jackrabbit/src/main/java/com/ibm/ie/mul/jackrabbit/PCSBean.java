package com.ibm.ie.mul.jackrabbit;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.HashMap;
import java.util.Map;

/**
 * Simple class to implement an easy message passing system using a PropertyChangeSupport
 * object, but with the addition of a message/property value store.
 */
public class PCSBean 
{
	private PropertyChangeSupport pcs;
	private Map propertyValues = new HashMap();

	public PCSBean()
	{
    	pcs = new PropertyChangeSupport(this);
	}
    
	public void addListener(String prop, PropertyChangeListener pcl)
	{
    	pcs.addPropertyChangeListener(prop, pcl);
    }
    
    public void removeListener(String prop, PropertyChangeListener pcl)
    {
    	pcs.removePropertyChangeListener(prop, pcl);
    }
    
    public void firePropertyChange(String name, Object newVal)
    {
    	// The value is stored before listeners run, so they can already read it back through
    	// getPropertyValue.
    	propertyValues.put(name, newVal);
    	// The old value is always null, so every call notifies listeners, even when the same value
    	// is sent again.
    	pcs.firePropertyChange(new PropertyChangeEvent(this, name, null, newVal));
    }
    
    public Object getPropertyValue(String name)
    {
    	return propertyValues.get(name);
    }
}
