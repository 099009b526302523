package com.dorbevel.server.ejb.deployment;

/**
 * What the container keeps of an entity between transactions, the commit option: A (the ready
 * instance with its state, code 1), B (the instance, its state reloaded, 2), C (nothing: the
 * instance is pooled and activated again, 3, the default) or D (the state, kept in the shared
 * cache and checked for changes, 4).
 */
public class CommitOptionDescriptor
{
  private static final String OPTIONS = "ABCD";

  private int option = 3;

  /**
   * Option C.
   */
  public CommitOptionDescriptor()
  {
  }

  /**
   * The option of that letter.
   */
  public CommitOptionDescriptor( String mode )
    throws InstantiationException
  {
    if ( mode.length() != 1 || OPTIONS.indexOf( Character.toUpperCase( mode.charAt( 0 ) ) ) < 0 )
      throw new InstantiationException( "Illegal commit-option value: " + mode + ", legal values are A, B, C and D" );
    option = OPTIONS.indexOf( Character.toUpperCase( mode.charAt( 0 ) ) ) + 1;
  }

  /**
   * 1 for A ... 4 for D.
   */
  public int getOption()
  {
    return option;
  }

  public String getOptionStr()
  {
    return String.valueOf( OPTIONS.charAt( option - 1 ) );
  }

  /**
   * The letter as the descriptor writes it; null for the default (C).
   */
  public String getOptionName()
  {
    return option == 3 ? null : getOptionStr();
  }

  /**
   * True when the state of instances is kept between transactions (A and D).
   */
  public boolean isCacheable()
  {
    return option == 1 || option == 4;
  }
}
