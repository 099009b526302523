/*
 * Parses a floating-point literal from a string at a given offset by trying four grammars in turn:
 * digits with a decimal point, a leading decimal point, digits with a mandatory exponent, and
 * digits closed by an exponent or type suffix. Each grammar is a character state machine, and all
 * of them share the index field. parse returns the first non-null result, and index then marks
 * where that match stopped, readable through getIndex. A trailing f/F yields a Float and any other
 * accepted form a Double, converted from the scanned text by the platform's Float and Double
 * string constructors.
 */
package com.dorbevel.server.jms.filter;

class InexactParser
{
  /**
   * Every recogniser resets this to start, so after parse it reflects only the recogniser that
   * produced the result, or the last one tried when all failed.
   */
  private int index;

  int getIndex()
  {
    return index;
  }

  /**
   * Order matters: "1.5e3" is taken by inexact1, ".5" only by inexact2, "15e3" by inexact3 and
   * "15f" only by inexact4. A QuerySyntaxException from any recogniser ends the chain at once.
   */
  Object parse(String buffer, int start, int length) throws QuerySyntaxException
  {

    Object obj = null;

    obj = inexact1(buffer, start, length);
    if (obj != null) return obj;

    obj = inexact2(buffer, start, length);
    if (obj != null) return obj;

    obj = inexact3(buffer, start, length);
    if (obj != null) return obj;

    obj = inexact4(buffer, start, length);

    return obj;
  }

  /**
   * parse a floating point literal in buffer from <tt>start</tt> up to <tt>length</tt>.
   */
  private Object inexact1(String buffer, int start, int length) throws QuerySyntaxException
  {

    /*
     *  sign{opt}       digit+      .       digit*    (E/e)     (sign)    digit+      (F/f/D/d){opt}
     *  FloatingPointLiteral  
     *  (
     *   (
     *     (Digits . Digits?
     *        | . Digits
     *        )
     *     Exponent?
     *     FloatTypeSuffix?
     *   )
     *  |
     *   (
     *     (digit+  
     *      Exponent? FloatTypeSuffix?
     *      )
     *    )
     * )
     *
     */

    if (start >= length) return null;

    // States: 0 at the start, 1 after a sign, 2 integer digits, 3 just after the point, 4 fraction
    // digits, 5 after e/E, 6 after the exponent sign, 7 exponent digits.
    int state = 0;

    index = start;
    while (index < length)
    {
      char curChar = buffer.charAt(index);

      switch (state) {
        case (0):
         if ((curChar == '-') || (curChar == '+')) 
		 {
	      state = 1;
	     } 
         else if (Query.isAsciiDigit(curChar, 10) != -1) 
         {
	      state = 2;
	     } 
	     else
         {
	      return null;
	     }
	   break;

        case (1):
          if (Query.isAsciiDigit(curChar, 10) != -1)
	      {
            state = 2;
		  }
          else
              return null;
	   break;

       case (2):
	    if (Query.isAsciiDigit(curChar, 10) != -1) 
	    {
	       state = 2;
		}
	    else if (curChar == '.') 
		{
		   state = 3;
		}
	    else 
		{
		   // A digit run not followed by a point is rejected here, which leaves "15e3" and "15f"
		   // to the later recognisers.
		   return null;
		}
	  break;

      case (3):
       if (Query.isAsciiDigit(curChar, 10) != -1) 
	   {
	    state = 4;
	   }
       else if ((curChar == 'e') || (curChar == 'E'))
	   {
	    state=5;
	   }
       else if ((curChar == 'f') || (curChar == 'F'))
       {
            index++;
            // The suffix is consumed (index moves past it) but left out of the converted text,
            // e.g. "2.f" converts "2." to Float 2.0 with index at 3.
            return extractFloat(start, index-1, buffer);
       }
       else if ((curChar == 'd') || (curChar == 'D'))
       {
            index++;
            return extractDouble(start, index-1, buffer);
       }
	   else 
	   {
	    // Any other character ends the literal at the point, so "3.)" yields Double 3.0 from "3."
	    // and index stays on the ')'.
	    return extractDouble(start, index, buffer);
	   }
      break;

 case (4):
    if (Query.isAsciiDigit(curChar, 10) != -1) 
    {
	  state = 4;
	} 
    else if ((curChar == 'e') || (curChar == 'E'))
    {
	  state=5;
	}
    else if ((curChar == 'f') || (curChar == 'F'))
    {
        index++;
        // For "2.5f" the text "2.5" becomes a Float and index is 4, just past the suffix.
        return extractFloat(start, index-1, buffer);
    }
    else if ((curChar == 'd') || (curChar == 'D'))
    {
        index++;
        return extractDouble(start, index-1, buffer);
    }
    else 
	{
	   return extractDouble(start, index, buffer);
	}
    break;

case (5):
     if ((curChar == '+') || (curChar == '-'))
     {
      state = 6;
     }
     else if (Query.isAsciiDigit(curChar, 10) != -1) 
     {
      state = 7;
     }
     else 
     {
       // An e/E must be followed by a sign or a digit; otherwise the whole attempt gives null
       // instead of falling back to the mantissa, e.g. "1.5ex".
       return null;
     }
    break;

case (6):
     if (Query.isAsciiDigit(curChar, 10) != -1) 
     {
      state = 7;
     } 
     else 
     {
       return null;
     }
    break;

case (7):
     if (Query.isAsciiDigit(curChar, 10) != -1) 
     {
      state = 7;
     } 
     else if ((curChar == 'f') || (curChar == 'F'))
     {
        index++;
        return extractFloat(start, index-1, buffer);
     }
    else if ((curChar == 'd') || (curChar == 'D'))
    {
        index++;
        return extractDouble(start, index-1, buffer);
    }
     else 
     {
        return extractDouble(start, index, buffer);
     }
    break;

      default:
        return null;

      } 
      // switch

      index++;
    } // states

  // Input that ends after the point, in the fraction digits or in the exponent digits is accepted;
  // ending after a sign, after e/E or before the point gives null.
  switch(state)
  {
      case 3:
      case 4:
      case 7:
        return extractDouble(start, index, buffer);
   }

    return null;
  } // inexact1

   private Object inexact2(String buffer, int start, int length) throws QuerySyntaxException
   {

     /*
      *  sign{opt}       digit+      .       digit*    (E/e)     (sign)    digit+      (F/f/D/d){opt}
      *  FloatingPointLiteral
      *   . Digits Exponent?  FloatTypeSuffix?
      */

     if (start >= length) return null;

     // States: 0 at the start, 1 after a sign, 2 after the point, 3 fraction digits, 4 after e/E,
     // 5 after the exponent sign, 6 exponent digits.
     int state = 0;

     index = start;
     while (index < length)
     {
       char curChar = buffer.charAt(index);

       switch (state) {
         case (0):
          if ((curChar == '-') || (curChar == '+'))
          {
            state = 1;
          }
          else if (curChar == '.')
          {
            state = 2;
          }
          else
          {
            return null;
          }
          break;

         case (1):
           if ((curChar == '.'))
               state = 2;
           else
               return null;
           break;

        case (2):
          if (Query.isAsciiDigit(curChar, 10) != -1)
          {
             state = 3;
          }
          else
          {
           // At least one digit must follow the leading point, so "." or "-.e" gives null.
           return null;
          }
        break;

       case (3):
        if (Query.isAsciiDigit(curChar, 10) != -1)
        {
         state = 3;
        }
        else if ((curChar == 'e') || (curChar == 'E'))
        {
         state = 4;
        }
        else if ((curChar == 'f') || (curChar == 'F'))
        {
         index++;
         return extractFloat(start, index-1, buffer);
        }
        else if ((curChar == 'd') || (curChar == 'D'))
        {
         index++;
         return extractDouble(start, index-1, buffer);
        }
        else
        {
         return extractDouble(start, index, buffer);
        }
       break;

      case (4):
         if ((curChar == '+') || (curChar == '-'))
         {
          state = 5;
         }
         else if (Query.isAsciiDigit(curChar, 10) != -1)
         {
          state = 6;
         }
         else
         {
          return null;
         }
        break;

     case (5):
          if (Query.isAsciiDigit(curChar, 10) != -1)
          {
           state = 6;
          }
          else
          {
            return null;
          }
         break;

      case (6):
          if (Query.isAsciiDigit(curChar, 10) != -1)
          {
           state = 6;
          }
          else if ((curChar == 'f') || (curChar == 'F'))
          {
              index++;
              return extractFloat(start, index-1, buffer);
          }
         else if ((curChar == 'd') || (curChar == 'D'))
         {
             index++;
             return extractDouble(start, index-1, buffer);
         }
          else 
          {
             return extractDouble(start, index, buffer);
          }
         break;

       default:
         return null;

      }

       index++;
     } // states

     // Only states 3 and 6 are complete at end of input, e.g. "-.25" gives Double -0.25.
     switch(state)
     {
         case 3:
         case 6:
           return extractDouble(start, index, buffer);
     }

   return null;
   } // inexact2 

   private Object inexact3(String buffer, int start, int length) throws QuerySyntaxException
   {

     /*
      *  Digits Exponent? 
      */

     if (start >= length) return null;

     // States: 0 at the start, 1 after a sign, 2 integer digits, 3 after e/E, 4 after the exponent
     // sign, 5 exponent digits; here the exponent is required.
     int state = 0;


     index = start;
     while (index < length)
     {
          char curChar = buffer.charAt(index);

          switch (state)
          {
              case (0):
                  if ((curChar == '-') || (curChar == '+'))
                  {
                        state = 1;
                   }
                 else if (Query.isAsciiDigit(curChar, 10) != -1)
                 {
                    state = 2;
    	         }
                 else
                 {
    	            return null;
    	         }
                break;

              case (1):
                 if (Query.isAsciiDigit(curChar, 10) != -1)
     	         {
                   state = 2;
     		    }
                 else
                     return null;
                 break;

              case (2):
                  if (Query.isAsciiDigit(curChar, 10) != -1)
                  {
                     state = 2;
                  }
                 else if ((curChar == 'e') || (curChar == 'E'))
     		     {
    		        state = 3;
    		     }
                  else
                  {
                     // Any other character after the digits, such as a point or a suffix, gives
                     // null so that the next recogniser gets its turn.
                     return null;
                  }
                   break;

               case (3):
                     if ((curChar == '+') || (curChar == '-'))
                     {
                      state = 4;
                     }
                     else if (Query.isAsciiDigit(curChar, 10) != -1)
                     {
                       state = 5;
                     }
                     else
                     {
                      return null;
                     }
                break;

                case (4):
                      if (Query.isAsciiDigit(curChar, 10) != -1)
                      {
                       state = 5;
                      }
                      else
                      {
                        return null;
                      }
                break;

              case (5):

                  if (Query.isAsciiDigit(curChar, 10) != -1)
                  {
                       state = 5;
                  }
                  else if ((curChar == 'f') || (curChar == 'F'))
                  {
                      index++;
                      return extractFloat(start, index-1, buffer);
                  }
                  else if ((curChar == 'd') || (curChar == 'D'))
                  {
                      index++;
                      return extractDouble(start, index-1, buffer);
                  }
                  else
                  {
                      return extractDouble(start, index, buffer);
                  }
              break;

              default:
                  return null;

       } // switch

          index++;
    } // for loop

  // Only input that ends in the exponent digits is accepted; "15" alone returns null here.
  switch(state)
  {
    case 5:
      return extractDouble(start, index, buffer);
   }
 return null;
}

   private Object inexact4(String buffer, int start, int length) throws QuerySyntaxException
  {

	  /*
      *  sign{opt}       digit+      .       digit*    (E/e)     (sign)    digit+      (F/f/D/d){opt}
      *  FloatingPointLiteral
      *   digit+ Exponent? 
      */

	    if (start >= length) return null;

	    // Uses the same states as inexact3, but the integer digits may also end directly in an f/F
	    // or d/D suffix; plain digits followed by anything else are rejected.
	    int state = 0;

	    index = start;
	    while (index < length)
	    {
	      char curChar = buffer.charAt(index);

          switch (state)
	      {
	        case (0):
	          if ((curChar == '-') || (curChar == '+'))
		      {
		        state = 1;
		      }
	          else if (Query.isAsciiDigit(curChar, 10) != -1) 
		      {
		        state = 2;
		      } 
	          else 
			  {
		        return null;
		      }
          break;

	      case (1):
	          if (Query.isAsciiDigit(curChar, 10) != -1) 
		      {
		         state = 2;
		      }
	          else 
	              return null;
      	      break;

	      case (2):
	          if (Query.isAsciiDigit(curChar, 10) != -1) {
	            state = 2;
	          } 
	          else if ((curChar == 'e') || (curChar == 'E'))
		      {
		        state = 3;
		      }
	          else if ((curChar == 'f') || (curChar == 'F'))
              {
                  index++;
                  // "15f" converts "15" to Float 15.0 and leaves index at 3.
                  return extractFloat(start, index-1, buffer);
              }
		      else if ((curChar == 'd') || (curChar == 'D'))
              {
                    index++;
                    return extractDouble(start, index-1, buffer);
              }
	          else 
			  {
	             return null;
	          }
           break;

	       case (3):
	          if ((curChar == '+') || (curChar == '-')) 
		      {
	            state = 4;
	          } 
	          else if (Query.isAsciiDigit(curChar, 10) != -1) 
		      {
                 state = 5;
		      } 
	          else 
				{
	              return null;
	            }
	      break;

	      case (4):
	          if (Query.isAsciiDigit(curChar, 10) != -1) 
		      {
	            state = 5;
	          } 
	          else 
			  {
	            return null;
	          }
	        break;

	      case (5):
	          if (Query.isAsciiDigit(curChar, 10) != -1) 
			  {
	             state = 5;
		      } 
	          else if ((curChar == 'f') || (curChar == 'F'))
			  {
	               index++;
	               return extractFloat(start, index-1, buffer);
	          }
	          else if ((curChar == 'd') || (curChar == 'D'))
			  {
	               index++;
	               return extractDouble(start, index-1, buffer);
	          }
	          else 
			  {
	             // Exponent digits followed by some other character convert the text up to that
	             // character, e.g. "1e2)" gives Double 100.0.
	             return extractDouble(start, index, buffer);
	          }
	     break;

         default:
	         return null;

             }

	      index++;
	} // for loop

	// Reaching length never produces a value in this recogniser; a result needs a suffix or a
	// terminating character.
	return null;

  } // inexact4

    private Object extractFloat(int start, int end, String buffer) throws QuerySyntaxException
    {
        // end is exclusive, as for substring; bounds out of range give null rather than an
        // exception.
        if ( (buffer == null) || (start < 0) || (end < start) ||            
             (end > buffer.length()) )
            {
               return null;
            }
            String subStr = buffer.substring(start, end);

             try {
               // A NumberFormatException from the conversion is reported as a syntax error at
               // start, quoting the rejected text.
               return new Float(subStr);
            }
            catch(NumberFormatException nfe)
            {
              throw new QuerySyntaxException(start, "could not parse as float ->" + subStr + "<-");
            }
    } // extractFloat

   private Object extractDouble(int start, int end, String buffer) throws QuerySyntaxException
   {
       if ( (buffer == null) || (start < 0) || (end < start) ||            
            (end > buffer.length()) )
           {
               return null;
           }
           String subStr = buffer.substring(start, end);

            try {
              // Same conversion as extractFloat, producing a Double; failures are reported the
              // same way.
              return new Double(subStr);
            }
            catch(NumberFormatException nfe)
            {
              throw new QuerySyntaxException(start, "could not parse as double ->" + subStr + "<-");
            }
   } // extractDouble

}
