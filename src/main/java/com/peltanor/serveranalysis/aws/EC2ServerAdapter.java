package com.peltanor.serveranalysis.aws;

public class EC2ServerAdapter
{
}
