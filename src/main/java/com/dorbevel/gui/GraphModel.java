package com.dorbevel.gui;

/**
 * The samples a Graph draws, and the label of a value on its Y axis.
 */
public interface GraphModel
{
  public int getSampleCount();

  public float getSample( int pos );

  public String getYLabel( float value );
}
