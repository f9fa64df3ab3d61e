package com.dalvinia.swt.table;

public class TableManager
{
	public TableManager(TableManagerListener listener)
	{
	}
}
