package com.dorbevel.server.ejb.deployment;

public class ContainerTransaction extends MethodContainer
{
}
