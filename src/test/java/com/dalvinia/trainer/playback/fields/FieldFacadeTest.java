/*
 * Checks how request parts held as bytes are split into field facades: a URL into path segments
 * and query pairs, a header block into name and value pairs, and a body into form, multipart or
 * parsed members. It also checks what happens when a field's value is replaced. Every facade is
 * built over a MemorySlot, and the tests read the rebuilt bytes back through MemorySlot.assembled.
 * One test configures a value and then builds fresh facades over the same slot, so what it checks
 * is the state kept in the slot's data source, not in the facades.
 */
package com.dalvinia.trainer.playback.fields;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dalvinia.trainer.playback.datasource.FixedValueSource;
import com.dalvinia.trainer.playback.datasource2.AutomatedDataSourceAuthor;
import com.dalvinia.trainer.playback.datasource2.ByteArrayDataSource;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.DataSourceAssembler;
import com.dalvinia.trainer.playback.datasource2.DataSourceInitializer;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementConflictHandler;
import com.dalvinia.trainer.playback.datasource2.DataSourceReplacementConflictRegionException;
import com.dalvinia.trainer.playback.datasource2.PartitionableDataSource;
import com.dalvinia.trainer.playback.fields.parsers.ParserRegistry;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

class FieldFacadeTest {
	/**
	 * An editable part held in memory, as a transaction's request part is.
	 */
	private static class MemorySlot extends FieldSlot {
		MemorySlot(String recorded) {
			// Wraps the recorded text, encoded as UTF-8, in a byte array source whose context is
			// marked as recorded, so every test starts from an unconfigured recorded value.
			_source = new ByteArrayDataSource<Object>(DataSourceInitializer.createNewContext(AutomatedDataSourceAuthor.Recorded), recorded.getBytes(StandardCharsets.UTF_8));
		}

		@Override
		DataSource getSource() {
			return _source;
		}

		@Override
		void setSource(PartitionableDataSource source) {
			_source = source;
		}

		@Override
		boolean isEditable() {
			return true;
		}

		String assembled() {
			// Assembles with no user state, so configured fixed values are read from the source as
			// it is and nothing is resolved at playback.
			return DataSourceAssembler.getValueAsString(new DataSourceAssembler(null), _source);
		}

		private DataSource _source;
	}

	/**
	 * Reaches the query pair at the given index through the PATHQUERY component and then its QUERY
	 * component, so index 0 is the first name=value pair after the '?'.
	 */
	private static NameValueFieldFacade queryParameter(UrlFieldFacade url, int index) {
		ComponentFieldFacade pathquery = (ComponentFieldFacade)url.getComponents().get("PATHQUERY");
		return (NameValueFieldFacade)pathquery.getComponents().get("QUERY").getChildren().get(index);
	}

	@Test
	void urlIsSplitIntoPathSegmentsAndDecodedParameters() {
		// With "/shop/cart?id=12&q=a+b%21" the path yields the two segments "shop" and "cart", and
		// the query yields id and q.
		UrlFieldFacade url = new UrlFieldFacade(null, new MemorySlot("/shop/cart?id=12&q=a+b%21"));
		ComponentFieldFacade pathquery = (ComponentFieldFacade)url.getComponents().get("PATHQUERY");
		List<? extends FieldFacade> path = pathquery.getComponents().get("PATH").getChildren();
		assertEquals(2, path.size());
		assertEquals("cart", path.get(1).getDisplayValue());
		NameValueFieldFacade q = queryParameter(url, 1);
		assertEquals("q", q.getDisplayName());
		// The display value is the decoded text, with '+' turned into a space and the percent
		// escape decoded, while the string value keeps the bytes as recorded.
		assertEquals("a b!", q.getNaturalValue().getDisplayValue());
		assertEquals("a+b%21", q.getNaturalValue().getStringValue());
		assertEquals(true, q.isType(FieldType.QueryParameter));
	}

	@Test
	void fieldOverlappingAConfiguredFieldIsRefusedOrSharedByIt() throws Exception {
		MemorySlot slot = new MemorySlot("/p?id=12&q=x");
		UrlFieldFacade url = new UrlFieldFacade(null, slot);
		// Configures only the value of id, so a replacing source now covers the bytes "12" inside
		// the slot's source.
		queryParameter(url, 0).getNaturalValue().setSource(new FixedValueSource<Object>(DataSourceInitializer.createUserInitiatedContext(), "7"), true,
			DataSourceReplacementConflictHandler.NEVER_REPLACE);
		NameValueFieldFacade pair = queryParameter(url, 0);
		// Replacing the whole pair id=12 would cover the configured value only in part, so
		// NEVER_REPLACE refuses it and reports that one overlapping region.
		DataSourceReplacementConflictRegionException e = assertThrows(DataSourceReplacementConflictRegionException.class,
			() -> pair.setSource(new FixedValueSource<Object>(DataSourceInitializer.createUserInitiatedContext(), "z=1"), true, DataSourceReplacementConflictHandler.NEVER_REPLACE));
		assertEquals(1, e._conflicts.size());
		// the pair holds the configured value inside it; the whole query string shares nothing partly
		assertInstanceOf(com.dalvinia.trainer.playback.datasource2.IConstantRegionReplacerDataSource.class, pair.getCurrentSource(true));
		// New facades are built over the same slot to show that the configuration lives in the
		// slot's source and that the recorded structure can still be parsed from it.
		UrlFieldFacade again = new UrlFieldFacade(null, slot);
		// This binary field covers three bytes from offset 4 of "/p?id=12&q=x", which cut across
		// the configured value 12 without holding all of it, so it has no current source of its
		// own.
		FieldFacade host_and_id = new BaseBinaryFieldFacade(null, "x", 0, java.util.EnumSet.noneOf(FieldType.class), slot, 4, 3, null, "UTF-8");
		assertNull(host_and_id.getCurrentSource(true));
		// The configured value 7 takes the place of 12 in the assembled bytes, and q=x is left as
		// recorded.
		assertEquals("/p?id=7&q=x", slot.assembled());
		assertEquals("id", queryParameter(again, 0).getDisplayName());
	}

	@Test
	void encodedParameterBesideAConfiguredOneKeepsItsEncodedSource() throws Exception {
		MemorySlot slot = new MemorySlot("/p?id=12&q=a+b");
		queryParameter(new UrlFieldFacade(null, slot), 0).getNaturalValue().setSource(new FixedValueSource<Object>(DataSourceInitializer.createUserInitiatedContext(), "7"), true,
			DataSourceReplacementConflictHandler.NEVER_REPLACE);
		// Parameter q is read from a fresh URL facade, so its source is found through the slot
		// that already holds the configured id.
		FieldFacade q = queryParameter(new UrlFieldFacade(null, slot), 1).getNaturalValue();
		// Passing false gives the encoded bytes as they are sent, and passing true gives the
		// decoded text, as these two assertions show.
		assertEquals("a+b", DataSourceAssembler.getValueAsString(new DataSourceAssembler(null), q.getCurrentSource(false)));
		assertEquals("a b", DataSourceAssembler.getValueAsString(new DataSourceAssembler(null), q.getCurrentSource(true)));
	}

	@Test
	void headerIsInsertedAtTheEndOfTheHeaders() {
		MemorySlot slot = new MemorySlot("Host: a\r\nAccept: */*\r\n");
		// The third argument bounds the header block at the full length of the slot's base, so
		// both header lines are parsed.
		HeaderSetFacade headers = new HeaderSetFacade(null, slot, slot.getBase().length);
		assertEquals("*/*", ((NameValueFieldFacade)headers.getChildren().get(1)).getNaturalValue().getDisplayValue());
		// Inserting at an index equal to the child count appends the new line, so each new header,
		// with its own CRLF, lands after the last existing one, in the order of insertion.
		headers.insertChild(headers.getChildren().size(), new FixedValueSource<Object>(DataSourceInitializer.createUserInitiatedContext(), "X-A: 1\r\n"));
		headers.insertChild(headers.getChildren().size(), new FixedValueSource<Object>(DataSourceInitializer.createUserInitiatedContext(), "X-B: 2\r\n"));
		assertEquals("Host: a\r\nAccept: */*\r\nX-A: 1\r\nX-B: 2\r\n", slot.assembled());
	}

	@Test
	void bodyIsSplitByItsContentType() {
		ParserRegistry parsers = new ParserRegistry();
		// The form content type selects the url-encoded split, so child 1 is b, and its value %41
		// is shown decoded.
		BodyFacade form = new BodyFacade(null, new MemorySlot("a=1&b=%41"), "application/x-www-form-urlencoded", null, parsers);
		assertEquals("A", ((NameValueFieldFacade)form.getChildren().get(1)).getNaturalValue().getDisplayValue());

		String multipart = "--XX\r\nContent-Disposition: form-data; name=\"f\"; filename=\"a.txt\"\r\n\r\nhello\r\n"
			+ "--XX\r\nContent-Disposition: form-data; name=\"n\"\r\n\r\nv\r\n--XX--\r\n";
		// The boundary parameter of the content type separates the two parts, and a part whose
		// Content-Disposition has a filename becomes a FileUploadFieldFacade.
		BodyFacade body = new BodyFacade(null, new MemorySlot(multipart), "multipart/form-data; boundary=XX", null, parsers);
		List<? extends FieldFacade> parts = body.getChildren();
		assertEquals(2, parts.size());
		FileUploadFieldFacade file = (FileUploadFieldFacade)parts.get(0);
		assertEquals("a.txt", file.getFilename().getDisplayValue());
		assertEquals("hello", file.getValue().getDisplayValue());
		assertEquals("n", parts.get(1).getDisplayName());

		// A JSON body that ends too early yields null children rather than an exception, so
		// callers must allow for a body that cannot be split.
		assertNull(new BodyFacade(null, new MemorySlot("{\"a\":"), "application/json", null, parsers).getChildren());
	}
}
