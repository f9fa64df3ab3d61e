/*
 * Holds a column index, which may be null or changed later, and a flag marking the column's text
 * as numeric only; toString gives, for example, TextData: Column Index=3 Is Numeric=true.
 */
package com.dalvinia.swt;

public class TextData
{
	private boolean _numericOnly;
	private Integer _columnIndex;

	public TextData(Integer columnIdx, boolean numeric)
	{
		_numericOnly = numeric;
		_columnIndex = columnIdx;
	}

	public boolean isNumeric()
	{
		return _numericOnly;
	}

	public Integer getColumnIndex()
	{
		return _columnIndex;
	}

	public void setColumnIndex(Integer idx)
	{
		_columnIndex = idx;
	}

	public String toString()
	{
		StringBuilder sb = new StringBuilder("TextData: Column Index=");
		sb.append(_columnIndex).append(" Is Numeric=").append(_numericOnly);

		return new String(sb);
	}
}
