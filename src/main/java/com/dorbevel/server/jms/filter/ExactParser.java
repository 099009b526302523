/*
 * Parses an optionally signed integer literal in a string: decimal, octal after a leading 0, or
 * hexadecimal after 0x, with an optional l/L suffix. A state machine walks the characters from
 * start and accumulates the value in a long, checking each step for wraparound. index records
 * where scanning stopped, and callers read it through getIndex after parse. The result is an
 * Integer when no suffix was seen and the value fits in int, a Long after l/L or when the digits
 * run to length with a larger value, and null when the text at start is not an integer.
 */
package com.dorbevel.server.jms.filter;

class ExactParser
{
  /**
   * Position of the first character the last parse did not consume; after an l/L suffix it points
   * past the suffix.
   */
  private int index;

  int getIndex()
  {
    return index;
  }

  /**
   * parse an integer literal in buffer from <tt>start</tt> up to <tt>length</tt>.
   */
  Object parse(String buffer, int start, int length) throws QuerySyntaxException
  {
    
    // Empty range: nothing is parsed and index keeps its value from the previous call.
    if (start >= length)
      return null;

    /*
     * INT, HEX, LONG, OCT (use initial 0)
     */
    int base = 10;
    
    // Negative numbers are built by subtracting each digit, so values down to Long.MIN_VALUE are
    // reached without negating at the end.
    long value = 0;
    boolean neg = false;
    // States: 0 at the start, 1 after a sign or an 0x prefix, 2 in a digit run, 3 after a leading
    // 0 (octal digits or x may follow).
    int state = 0;

    index = start;
    while (index < length)
    {
      char curChar = buffer.charAt(index);

      switch (state) {
      case 0:
        if (curChar == '-')
        {
          neg = true;
          state = 1;
        }
        else if (curChar == '+')
          state = 1;
        else if (Query.isAsciiDigit(curChar, base) == 0)
        {
          // Query.isAsciiDigit yields the digit's value in the base or -1. A leading 0 selects
          // octal with the value still 0, so "0" alone ends in state 3 and yields Integer 0.
          base = 8;
          state = 3;
        }
        else if (Query.isAsciiDigit(curChar, base) != - 1)
        {
          value = value * base + Query.isAsciiDigit(curChar, base);
          state = 2;
        }
        else
          return null;
        break;

      case 1:
        if (base == 10 && Query.isAsciiDigit(curChar, base) == 0)
        {
          // A leading 0 after a sign also switches to octal, and may start an 0x prefix.
          base = 8;
          state = 3;
        }
        else if (Query.isAsciiDigit(curChar, base) != - 1)
        {
          if ( !neg) {
            long prev = value;
            value = value * base + Query.isAsciiDigit(curChar, base);

            // A result smaller than the previous value is treated as wraparound past
            // Long.MAX_VALUE and reported as overflow at the literal's start.
            if (value < prev)
              throw new QuerySyntaxException(start, "overflow");
          }
          else {
            long prev = value;
            value = value * base - Query.isAsciiDigit(curChar, base);

            if (value > prev)
              throw new QuerySyntaxException(start, "overflow");
          }

          state = 2;
        }
        else
          return null;
        break;

      case 2:
        if (Query.isAsciiDigit(curChar, base) != - 1)
        {
          if ( !neg) {
            long prev = value;
            value = value * base + Query.isAsciiDigit(curChar, base);
            if (value < prev)
              throw new QuerySyntaxException(start, "overflow");
          }
          else {
            long prev = value;
            value = value * base - Query.isAsciiDigit(curChar, base);
            if (value > prev)
              throw new QuerySyntaxException(start, "overflow");
          }
        }
        else if ((curChar == 'l') || (curChar == 'L'))
        {
            index++;
            // index moves past the suffix before returning, so "12L+" yields Long 12 and leaves
            // index at 3, on the '+'.
            return new Long(value);
        }
        else if (value <= Integer.MAX_VALUE && value >= Integer.MIN_VALUE)
          return new Integer((int) value);
        else
          throw new QuerySyntaxException("cannot represent " + value + " as an integer");
        break;

      case 3:
        // "0x" or "-0x" switches to base 16 and goes back to state 1, which needs at least one hex
        // digit; the base == 10 test there stops a following 0 from being read as another octal
        // prefix.
        if ((curChar == 'x') || (curChar == 'X')) {
          base =16;
          state = 1;
        }
        else if (Query.isAsciiDigit(curChar, base) != - 1)
        {
          if ( !neg) {
            long prev = value;
            value = value * base + Query.isAsciiDigit(curChar, base);
            if (value < prev)
                throw new QuerySyntaxException(start, "overflow");
          }
          else {
            long prev = value;
            value = value * base - Query.isAsciiDigit(curChar, base);
            if (value > prev)
              throw new QuerySyntaxException(start, "overflow");
          }
        }
        else if ((curChar == 'l') || (curChar == 'L'))
        {
            index++;
            return new Long(value);
        }
        else if (value <= Integer.MAX_VALUE && value >= Integer.MIN_VALUE)
          return new Integer((int) value);
        else
          throw new QuerySyntaxException("cannot represent " + value + " as an integer");
        break;
        
      default:
        return null;
      } // switch

      index++;
    }

    // Reaching length in a digit state accepts the literal and gives a Long when the value is
    // outside int range; ending in state 0 or 1, as with "-" or "0x", gives null.
    if ((state == 2) || (state == 3))
    {
      if (value <= Integer.MAX_VALUE && value >= Integer.MIN_VALUE)
        return new Integer((int) value);
      else
        return new Long(value);
    }

    return null;
  }

}
