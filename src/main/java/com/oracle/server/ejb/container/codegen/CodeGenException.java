package com.oracle.server.ejb.container.codegen;

/**
 * A wrapper source could not be generated, for example because the bean class lacks a method
 * the interface names. Unchecked, since the generators' generateCode declares no exceptions.
 */
public class CodeGenException extends RuntimeException
{
  public CodeGenException( String message )
  {
    super( message );
  }
}
