/*
 * Copies the selected rows of a dataset table, across every field, into a standalone DataSet when
 * it is constructed. It then renders that copy on demand as HTML, CSV or tab-separated text. Only
 * the constructor writes the snapshot, and getHtml, getCsv and getTsv all read it, so later edits
 * or selection changes in the table do not alter their output.
 */
package com.dalvinia.plugin.wpicore.editors.dataset;

import com.webperfcenter.param.DataSet;
import com.webperfcenter.param.DatasetExportProvider;
import com.dalvinia.datamodel.CsvStatsExporter;
import com.dalvinia.util.StringUtils;

import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.Arrays;

/**
 * A class used to snapshot dataset selections into HTML, CSV or TSV without retaining 
 * a reference to the dataset editor panel.
 */
public class DatasetRowSelectionSnapshot implements Serializable
{
	private static final long serialVersionUID = 1L;

	DatasetRowSelectionSnapshot(DatasetTableViewer table)
	{
		//we snapshot all columns because they pertain to the dataset, not the view
		//column selections are transient and only relevant to the GUI.
		String[] columns = table._dataset.getFieldNames();
		int[] rows = table.getControl().getSelectionIndices();
		// Sorting puts snapshot rows in dataset order whatever the click order. For example,
		// selection indices [5, 2] become [2, 5], so snapshot row 0 is dataset row 2. An empty
		// selection gives a snapshot with field names but no rows.
		Arrays.sort(rows);
		// content is indexed [column][row], matching the argument order of getByteValue(col, row).
		byte[][][] content = new byte[columns.length][rows.length][];
		for(int i = 0; i < rows.length; i++) {
			for(int col = columns.length -1; col >= 0; col--) {
				content[col][i] = table._dataset.getByteValue(col, rows[i]);
			}
		}
		
		_dataset_snapshot = new DataSet(table._dataset.getName() + "-Snapshot", columns, content);
	}
	
	public String getHtml()
	{
		StringBuilder builder = new StringBuilder();
		builder.append("<table><thead>");
		// The field names form the first row, so every format starts with a header line.
		writeHtmlRow(builder, _dataset_snapshot.getFieldNames());
		builder.append("</thead>");
		for(int r = 0; r < _dataset_snapshot.getNumberRows(); r++){
			writeHtmlRow(builder, getDatasetRow(r));
		}
		builder.append("</table>");
		return builder.toString();
	}

	public String getCsv()
	{
		StringWriter out = new StringWriter(2048);
		PrintWriter pw = new PrintWriter(out);
		new CsvStatsExporter(new DatasetExportProvider(_dataset_snapshot)).export(pw);
		// Closing the PrintWriter flushes anything the exporter buffered into the StringWriter
		// before it is read.
		pw.close();
		return out.toString();
	}
	
	public String getTsv()
	{
		// The platform line separator goes only between rows, so the text has a header line and no
		// trailing line break.
		String eol = System.getProperty("line.separator");
		StringBuilder buf = new StringBuilder(2048);
		writeTsvRow(buf, _dataset_snapshot.getFieldNames());
		for(int r = 0; r < _dataset_snapshot.getNumberRows(); r++){
			buf.append(eol);
			writeTsvRow(buf, getDatasetRow(r));
		}
		return buf.toString();
	}

	private static void writeHtmlRow(StringBuilder buf, String[] cells)
	{
		buf.append("<tr>");
		for(String cell : cells){
			buf.append("<td>");
			buf.append(StringUtils.escapeForHTML(cell));
			buf.append("</td>");
		}
		buf.append("</tr>");
	}
	
	/**
	 * Builds one row's cells as strings from the snapshot, in field order, for the HTML and TSV
	 * writers.
	 */
	private String[] getDatasetRow(int row)
	{
		String[] content = new String[_dataset_snapshot.getNumberFields()];
		for(int col = 0; col < content.length; col++){
			content[col] = _dataset_snapshot.getValue(col, row);
		}
		return content;
	}
	
	private static void writeTsvRow(StringBuilder buf, String[] cells)
	{
		boolean isfirst = true;
		for(String cell : cells){
			if(isfirst){ isfirst = false; } else { buf.append('\t'); }
			buf.append(cell);
		}
	}
	
	
	/**
	 * Returns the snapshot itself rather than a copy, so changes made through it show up in later
	 * exports.
	 */
	DataSet peekDataSet()
	{
		return _dataset_snapshot;
	}
	
	
	private final DataSet _dataset_snapshot;
}
