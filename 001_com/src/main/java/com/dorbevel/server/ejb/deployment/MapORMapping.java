package com.dorbevel.server.ejb.deployment;

public class MapORMapping extends CollectionORMapping
{
}
