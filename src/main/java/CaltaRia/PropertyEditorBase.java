/*
 * Provides a java.beans.PropertyEditor that stores a value and turns it into text through
 * toString. Each setValue notifies the registered PropertyChangeListeners. It paints nothing and
 * offers no tags or custom editor. Events carry as source either this editor or an object passed
 * to the constructor.
 */
package CaltaRia;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyEditor;
import java.util.Vector;

public class PropertyEditorBase implements PropertyEditor
{
    protected Object value;
    protected Object source;
    protected Vector listeners;
    /**
     * Set only by the boolean constructor; when true, setValue keeps the old value but still fires
     * a change event.
     */
    private boolean readOnly;
    
    protected PropertyEditorBase() {
        this(false);
    }
    
    protected PropertyEditorBase(final boolean readOnly) {
        this.value = null;
        this.source = null;
        this.listeners = null;
        this.readOnly = false;
        this.source = this;
        this.readOnly = readOnly;
    }
    
    /**
     * A null source throws NullPointerException, and editors built this way are never read-only.
     */
    protected PropertyEditorBase(final Object source) {
        this.value = null;
        this.source = null;
        this.listeners = null;
        this.readOnly = false;
        if (source == null) {
            throw new NullPointerException();
        }
        this.source = source;
    }
    
    @Override
    public void setValue(final Object value) {
        if (!this.readOnly) {
            this.value = value;
        }
        this.firePropertyChange();
    }
    
    @Override
    public Object getValue() {
        return this.value;
    }
    
    @Override
    public boolean isPaintable() {
        return false;
    }
    
    @Override
    public void paintValue(final Graphics graphics, final Rectangle rectangle) {
    }
    
    @Override
    public String getJavaInitializationString() {
        // A null value gives the literal null; any other value has its text wrapped in double
        // quotes, so the value 42 yields "42" with the quotes.
        return (this.value == null) ? "null" : ("\"" + this.getAsText() + "\"");
    }
    
    @Override
    public String getAsText() {
        final Object value = this.getValue();
        if (value == null) {
            return "";
        }
        return (value instanceof String) ? ((String)value) : value.toString();
    }
    
    @Override
    public void setAsText(final String s) throws IllegalArgumentException {
        // Text is accepted only while the value is null or a String; a subclass holding any other
        // type gets an IllegalArgumentException with the text as message unless it overrides this.
        if (this.value == null || this.value instanceof String) {
            this.setValue(s);
            return;
        }
        throw new IllegalArgumentException(s);
    }
    
    @Override
    public String[] getTags() {
        return null;
    }
    
    @Override
    public Component getCustomEditor() {
        return null;
    }
    
    @Override
    public boolean supportsCustomEditor() {
        return false;
    }
    
    @Override
    public synchronized void addPropertyChangeListener(final PropertyChangeListener propertyChangeListener) {
        // The list is created on first registration and keeps duplicates, so a listener added
        // twice is called twice.
        if (this.listeners == null) {
            this.listeners = new Vector();
        }
        this.listeners.addElement(propertyChangeListener);
    }
    
    @Override
    public synchronized void removePropertyChangeListener(final PropertyChangeListener listener) {
        // Removing a listener before any was added does nothing.
        if (this.listeners == null) {
            return;
        }
        this.listeners.removeElement(listener);
    }
    
    public void firePropertyChange() {
        // The event names no property and carries null old and new values.
        this.firePropertyChange(new PropertyChangeEvent(this.source, null, null, null));
    }
    
    public void firePropertyChange(final PropertyChangeEvent propertyChangeEvent) {
        Vector snapshot;
        // Notify a snapshot so listeners may change the list while being called.
        synchronized (this) {
            if (this.listeners == null) {
                return;
            }
            snapshot = (Vector)this.listeners.clone();
        }
        for (int i = 0; i < snapshot.size(); ++i) {
            this.notifyListener((PropertyChangeListener)snapshot.elementAt(i), propertyChangeEvent);
        }
    }
    
    public void notifyListener(final PropertyChangeListener propertyChangeListener, final PropertyChangeEvent propertyChangeEvent) {
        // Null entries, which addPropertyChangeListener accepts, are skipped here.
        if (propertyChangeListener != null) {
            propertyChangeListener.propertyChange(propertyChangeEvent);
        }
    }
}
