package com.dorbevel.server.ejb.deployment;

public interface PrimaryKeyContext
{
}
