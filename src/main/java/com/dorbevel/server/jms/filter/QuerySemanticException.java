package com.dorbevel.server.jms.filter;

/**
 * The selector parses but means nothing: an unknown field, or an operand of a type the operator
 * cannot take. Made by Query.semanticError.
 */
class QuerySemanticException extends GeneralException
{
  QuerySemanticException( String message )
  {
    super( message );
  }
}
