package com.dorbevel.compiler;

/**
 * Describes a type that a declaration refers to, such as a method's return type.
 */
public abstract class ReferenceDescription
{
}
