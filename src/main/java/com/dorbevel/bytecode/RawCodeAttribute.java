package com.dorbevel.bytecode;

import com.dorbevel.util.ByteString;

/**
 * The Code attribute of a method, holding its bytecode unparsed.
 */
public class RawCodeAttribute
{
  ByteString code;

  /**
   * The method's bytecode instructions.
   */
  public ByteString getCode()
  {
    return code;
  }
}
