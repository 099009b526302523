package com.dorbevel.server.deployment;

public interface SecurityRoleContainer
{
}
