package com.dorbevel.server.ejb.database;

import java.util.ArrayList;
import java.util.List;

/**
 * Counts the positions of the columns of one SQL statement while its text and the code that binds
 * or reads its columns are generated: each column takes the next position (from 1) and is
 * remembered with its kind, so that it is not added twice. With an iteration variable, the
 * generated code counts the positions itself at run time.
 */
public class TableIteration
{
  /**
   * Kind of a column that is listed in the statement.
   */
  public static final int COLUMN = 1;

  /**
   * Kind that only asks for the next position, taking none.
   */
  public static final int QUERY = 4;

  private String iterationVariable;
  private int currentPos = 1;
  private List usedNames = new ArrayList();

  public TableIteration()
  {
  }

  public TableIteration( String iterationVariable )
  {
    this.iterationVariable = iterationVariable;
  }

  /**
   * The position of the named column, taken and counted (a QUERY only tells the next free one).
   */
  public int getNextPos( String name, int kind )
  {
    if ( kind == QUERY )
      return currentPos;

    usedNames.add( kind + ":" + name );
    return currentPos++;
  }

  public boolean contains( String name, int kind )
  {
    return usedNames.contains( kind + ":" + name );
  }

  /**
   * The next free position.
   */
  public int getCurrentPos()
  {
    return currentPos;
  }

  /**
   * The columns taken so far, as a copy to hand back to setCurrentPos.
   */
  public List getUsedNames()
  {
    return new ArrayList( usedNames );
  }

  /**
   * Goes back to an earlier state, so that two alternative branches of generated code bind the
   * same positions.
   */
  public void setCurrentPos( int currentPos, List usedNames )
  {
    this.currentPos = currentPos;
    this.usedNames = new ArrayList( usedNames );
  }

  public String getIterationVariable()
  {
    return iterationVariable;
  }
}
