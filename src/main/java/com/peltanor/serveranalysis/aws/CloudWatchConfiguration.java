package com.peltanor.serveranalysis.aws;

public class CloudWatchConfiguration
{
}
