package com.dorbevel.server;

public interface ApplicationConfig
{
}
