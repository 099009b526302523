package com.dorbevel.server.deployment;

public class SecurityIdentity
{
}
