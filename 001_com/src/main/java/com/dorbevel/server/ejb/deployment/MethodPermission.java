package com.dorbevel.server.ejb.deployment;

public class MethodPermission extends MethodContainer
{
}
