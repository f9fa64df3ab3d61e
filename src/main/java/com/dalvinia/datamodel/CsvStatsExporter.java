/*
 * Writes a TabularDataProvider's column titles and cells as CSV, asking the provider for each
 * value as plain text. The file form opens a UTF-8 stream and hands it to the writer form, which
 * writes the title row and then every data row.
 */
package com.dalvinia.datamodel;

import com.dalvinia.datamodel.metrics.renderers.PlainContext;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Writes tabular data as CSV: a title row, then one row per data row. Values holding a comma,
 * quote or line break are quoted, with quotes doubled.
 */
public class CsvStatsExporter
{
	public CsvStatsExporter(TabularDataProvider provider)
	{
		_provider = provider;
	}

	public void export(File file) throws IOException
	{
		// PrintWriter swallows write errors, so checking checkError after the export and before
		// the close turns a failed write into an IOException.
		try (PrintWriter out = new PrintWriter(new OutputStreamWriter(Files.newOutputStream(file.toPath()), StandardCharsets.UTF_8)))
		{
			export(out);
			if (out.checkError())
				throw new IOException("Unable to write " + file);
		}
	}

	public void export(PrintWriter out)
	{
		int columns = _provider.getNumberColumns();
		StringBuilder line = new StringBuilder();
		for (int col = 0; col < columns; col++)
		{
			if (col > 0)
				line.append(',');
			line.append(quote(_provider.getColumnTitle(col, PlainContext.INSTANCE)));
		}
		out.println(line);
		int rows = _provider.getNumberRows();
		for (int row = 0; row < rows; row++)
		{
			// The builder is reused for every row; clearing it first keeps one row's text out of
			// the next.
			line.setLength(0);
			for (int col = 0; col < columns; col++)
			{
				if (col > 0)
					line.append(',');
				line.append(quote(_provider.getValue(row, col, PlainContext.INSTANCE)));
			}
			out.println(line);
		}
		// Flushes but does not close, so the writer stays with its caller.
		out.flush();
	}

	static String quote(String value)
	{
		if (value == null)
			return "";
		// For example, a,b becomes "a,b", say "hi" becomes "say ""hi""", and null becomes an empty
		// field.
		if (value.indexOf(',') < 0 && value.indexOf('"') < 0 && value.indexOf('\n') < 0 && value.indexOf('\r') < 0)
			return value;
		return '"' + value.replace("\"", "\"\"") + '"';
	}

	private final TabularDataProvider _provider;
}
