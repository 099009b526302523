package com.dorbevel.server.ejb.deployment;

public class ExcludeList
{
}
