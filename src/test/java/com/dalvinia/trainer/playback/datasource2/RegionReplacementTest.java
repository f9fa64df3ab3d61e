/*
 * Checks how data sources are rewritten. A character region of a constant is replaced by another
 * source, and a new region that overlaps an existing one is resolved by a conflict handler.
 * Sources are stripped or substituted through a replacement context, and a millisecond value is
 * formatted as a date. Every result is rendered to text with value and compared.
 */
package com.dalvinia.trainer.playback.datasource2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.dalvinia.trainer.playback.datasource.FixedValueSource;

import java.util.Arrays;
import java.util.Locale;

import org.junit.jupiter.api.Test;

class RegionReplacementTest {
	/**
	 * A user-initiated context, shared by every source the tests do not tie to an automated
	 * author.
	 */
	private static final DataSourceInitializer USER = DataSourceInitializer.createUserInitiatedContext();

	private static String value(DataSource source) {
		// The assembler is created with null and renders the whole source as one string.
		return DataSourceAssembler.getValueAsString(new DataSourceAssembler(null), source);
	}

	@Test
	void replacedRegionIsAssembledFromItsSource() {
		FixedValueSource<Object> text = new FixedValueSource<Object>(USER, "id=123&x=1");
		// Offset 3, length 3 covers 123 in id=123&x=1, giving id=abc&x=1.
		PartitionableDataSource<Object> replaced = text.replaceRegion(3, 3, new FixedValueSource<Object>(USER, "abc"), DataSourceReplacementConflictHandler.NEVER_REPLACE);
		assertEquals("id=abc&x=1", value(replaced));
		assertEquals(1, ((IConstantRegionReplacerDataSource<?>)replaced).getReplacements().size());
		// The base text is kept unchanged, and the replacement is recorded beside it.
		assertSame(text, ((IConstantRegionReplacerDataSource<?>)replaced).getBaseSource());
	}

	@Test
	void overlapIsReplacedOnlyAsTheHandlerAllows() {
		// Covers cd at offset 2 with X, so once reads abXefgh.
		PartitionableDataSource<Object> once = new FixedValueSource<Object>(USER, "abcdefgh").replaceRegion(2, 2, new FixedValueSource<Object>(USER, "X"), DataSourceReplacementConflictHandler.NEVER_REPLACE);
		FixedValueSource<Object> y = new FixedValueSource<Object>(USER, "Y");
		// Offset 1, length 4 (bcde) overlaps X's region without matching it exactly, so these two
		// handlers leave the source as it was and return it.
		assertSame(once, once.replaceRegion(1, 4, y, DataSourceReplacementConflictHandler.NEVER_REPLACE));
		assertSame(once, once.replaceRegion(1, 4, y, DataSourceReplacementConflictHandler.REPLACE_EXACT_MATCH));
		// This time the new region completely covers X's region and replaces it: a + Y + fgh.
		assertEquals("aYfgh", value(once.replaceRegion(1, 4, y, DataSourceReplacementConflictHandler.REPLACE_COMPLETELY_OVERLAPPED)));
		// These two handlers put Y next to X at X's position and drop the rest of the new region,
		// so b and e stay.
		assertEquals("abYXefgh", value(once.replaceRegion(1, 4, y, DataSourceReplacementConflictHandler.INSERT_BEFORE)));
		assertEquals("abXYefgh", value(once.replaceRegion(1, 4, y, DataSourceReplacementConflictHandler.INSERT_AFTER)));
	}

	@Test
	void filterRemovesSourcesOfAnAuthorAndSubstitutionIsLookedUp() {
		DataSourceInitializer dynatrace = DataSourceInitializer.createNewContext(AutomatedDataSourceAuthor.DynaTrace);
		FixedValueSource<Object> tag = new FixedValueSource<Object>(dynatrace, "T");
		FixedValueSource<Object> a = new FixedValueSource<Object>(USER, "a");
		ConcatenatingDataSource<Object> both = new ConcatenatingDataSource<Object>(USER, Arrays.asList(a, tag));
		DataSource<Object> stripped = both.replaceReferences(new DataSourceReplacementContext(new DataSourceReplacementContext.ReplacementFilter() {
			@Override
			public DataSource map(DataSource orig, DataSourceReplacementContext context) {
				// Mapping a source to null removes it from the concatenation, leaving only a.
				return DataSourceAnalyzer.getAuthor(orig) == AutomatedDataSourceAuthor.DynaTrace ? null : orig;
			}
		}, DataSourceReplacementConflictHandler.REPLACE_ALL, null));
		assertEquals("a", value(stripped));

		DataSourceReplacementContext context = new DataSourceReplacementContext();
		FixedValueSource<Object> b = new FixedValueSource<Object>(USER, "b");
		// Registers b as the replacement for a before the walk, so replaceReferences uses b
		// wherever a appears.
		context.substitueReplacement(a, b);
		DataSource<Object> result = both.replaceReferences(context);
		assertEquals("bT", value(result));
		assertSame(b, context.lookupReplacedValue(a));
		// The context also records each rewritten container against its original, and returns
		// unchanged sources as themselves.
		assertSame(result, context.lookupReplacedValue(both));
		assertSame(tag, context.lookupReplacedValue(tag));
	}

	@Test
	void dateIsWrittenInItsFormat() {
		FixedValueSource<Object> millis = new FixedValueSource<Object>(USER, "86400000000");
		// 86400000000 ms is 86400000 s, written as whole seconds.
		assertEquals("86400000", value(new FormattedDateDataSource<Object>(USER, millis, FormattedDateDataSource.UnixTime.SECONDS)));
		// 86400000 s is 1000 days after the epoch, which falls in 1972.
		assertEquals("1972", value(new FormattedDateDataSource<Object>(USER, millis, new FormattedDateDataSource.FormattedTime("yyyy", Locale.ROOT))));
	}
}
