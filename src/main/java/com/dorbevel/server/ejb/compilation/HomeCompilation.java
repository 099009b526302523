package com.dorbevel.server.ejb.compilation;

/**
 * The generated class of a bean's home or local home interface.
 */
public abstract class HomeCompilation extends ClassCompilation
{
  public BeanCompilation beanCompilation;

  public HomeCompilation( BeanCompilation beanCompilation, String prefix, Class homeInterface )
  {
    super( prefix, homeInterface );
    this.beanCompilation = beanCompilation;
  }

  /**
   * Whether this is the home of the remote view.
   */
  public boolean areYouRemote()
  {
    return !beanCompilation.local;
  }
}
