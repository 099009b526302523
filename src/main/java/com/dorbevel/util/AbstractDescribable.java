package com.dorbevel.util;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * Base of deployment descriptor parts that have a name, a display name and a description, and
 * tell registered listeners (the editors showing them) of every change.
 */
public abstract class AbstractDescribable
{
  private String name;
  private String displayName;
  private String description;

  private final PropertyChangeSupport listeners = new PropertyChangeSupport( this );

  public String getName()
  {
    return name;
  }

  public void setName( String name )
  {
    String old = this.name;
    this.name = name;
    firePropertyChangeEvent( "name", old, name );
  }

  /**
   * The name shown to people; null unless set.
   */
  public String getDisplayName()
  {
    return displayName;
  }

  public void setDisplayName( String displayName )
  {
    String old = this.displayName;
    this.displayName = displayName;
    firePropertyChangeEvent( "displayName", old, displayName );
  }

  public String getDescription()
  {
    return description;
  }

  public void setDescription( String description )
  {
    String old = this.description;
    this.description = description;
    firePropertyChangeEvent( "description", old, description );
  }

  public void addPropertyChangeListener( PropertyChangeListener listener )
  {
    listeners.addPropertyChangeListener( listener );
  }

  /**
   * Tells the listeners that the property changed from oldValue to newValue; nothing is sent when
   * both are equal and not null.
   */
  protected void firePropertyChangeEvent( String property, Object oldValue, Object newValue )
  {
    listeners.firePropertyChange( property, oldValue, newValue );
  }
}
