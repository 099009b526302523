package com.dorbevel.server.ejb.deployment;

public class CollectionORMapping extends ORMapping
{
}
