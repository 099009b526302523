package com.dorbevel.server.ejb.deployment;

public class Dependent implements PrimaryKeyContext
{
}
