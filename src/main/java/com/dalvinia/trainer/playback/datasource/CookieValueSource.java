package com.dalvinia.trainer.playback.datasource;

import com.dalvinia.trainer.playback.datasource2.AbstractDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.Http;

import java.nio.ByteBuffer;

/**
 * The value of a cookie that the virtual user holds.
 */
public class CookieValueSource extends AbstractDataSource<Http> {
	public CookieValueSource(DataSourceInitializer init, String cookie_name) {
		super(init);
		_cookie_name = cookie_name;
	}

	public String getCookieName() {
		return _cookie_name;
	}

	/**
	 * Left to the replay issue: cookies are held by the virtual user's connection state while it
	 * replays.
	 */
	@Override
	public ByteBuffer assemble(DataSourceAssembler assembler) {
		throw new UnsupportedOperationException("cookie values are read from the virtual user's cookies during the replay (replay issue)");
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof CookieValueSource && ((CookieValueSource)o)._cookie_name.equals(_cookie_name);
	}

	@Override
	public int hashCode() {
		return _cookie_name.hashCode();
	}

	@Override
	public String toString() {
		return "cookie(" + _cookie_name + ")";
	}

	private final String _cookie_name;
	private static final long serialVersionUID = 1L;
}
