/*
 * Turns a number from a parameter source into text. Assembly reads the parameter as a decimal
 * count of milliseconds and hands it to a TimestampFormat: either a Unix count in seconds or
 * milliseconds, or a SimpleDateFormat pattern. The parameter is the only reference, so a
 * replacement can change it but never the format.
 */
package com.dalvinia.trainer.playback.datasource2;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * A time, given by a parameter source in milliseconds since 1970, written in a format.
 */
public class FormattedDateDataSource<Implementation> extends AbstractCompoundDataSource<Implementation> {
	public FormattedDateDataSource(DataSourceInitializer init, DataSource parameter, TimestampFormat format) {
		super(init);
		_parameter = parameter;
		_format = format;
	}

	public TimestampFormat getFormat() {
		return _format;
	}

	@Override
	public DataSourceList getReferences() {
		return new DataSourceList(Collections.singletonList(_parameter));
	}

	@Override
	protected AbstractCompoundDataSource<Implementation> withReferences(List<DataSource> references) {
		FormattedDateDataSource<Implementation> copy = (FormattedDateDataSource<Implementation>)copy();
		// Unlike sources that vanish with their reference, a removed parameter leaves the old one
		// in the copy, so this source survives.
		if (references.get(0) != null)
			copy._parameter = references.get(0);
		return copy;
	}

	@Override
	public ByteBuffer assemble(DataSourceAssembler assembler) {
		// Surrounding whitespace is trimmed first; text that is not a whole number, such as 12.5,
		// throws NumberFormatException.
		long millis = Long.parseLong(DataSourceAssembler.getValueAsString(assembler, _parameter).trim());
		return ByteBuffer.wrap(_format.format(millis).getBytes(StandardCharsets.UTF_8));
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof FormattedDateDataSource))
			return false;
		FormattedDateDataSource other = (FormattedDateDataSource)o;
		return other._parameter.equals(_parameter) && other._format.equals(_format);
	}

	@Override
	public int hashCode() {
		return Objects.hash(_parameter, _format);
	}

	@Override
	public String toString() {
		// A Unix format prints its constant name, as in ${SECONDS}, and a pattern prints itself.
		return "${" + _format + "}";
	}

	/**
	 * Writes a time given in milliseconds since 1970.
	 */
	public interface TimestampFormat extends Serializable {
		String format(long millis);
	}

	/**
	 * The time as a number of seconds or milliseconds since 1970.
	 */
	public enum UnixTime implements TimestampFormat {
		SECONDS,
		MILLISECONDS;

		@Override
		public String format(long millis) {
			// Division truncates toward zero: 1234567 gives 1234, and -1500 gives -1.
			return Long.toString(this == SECONDS ? millis / 1000 : millis);
		}
	}

	/**
	 * The time written by a {@link SimpleDateFormat} pattern in a locale.
	 */
	public static class FormattedTime implements TimestampFormat {
		public FormattedTime(String format, Locale locale) {
			_format = format;
			_locale = locale;
		}

		@Override
		public String format(long millis) {
			// A new SimpleDateFormat per call avoids sharing that non-thread-safe class; the JVM's
			// default time zone applies.
			return new SimpleDateFormat(_format, _locale).format(new Date(millis));
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof FormattedTime && ((FormattedTime)o)._format.equals(_format) && Objects.equals(((FormattedTime)o)._locale, _locale);
		}

		@Override
		public int hashCode() {
			// Only the pattern is hashed, which stays consistent with equals because equal
			// instances share it.
			return _format.hashCode();
		}

		@Override
		public String toString() {
			return _format;
		}

		public final String _format;
		public final Locale _locale;
		private static final long serialVersionUID = 1L;
	}

	private DataSource _parameter;
	private final TimestampFormat _format;
	private static final long serialVersionUID = 1L;
}
