package com.dalvinia.swt.table;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.junit.jupiter.api.Test;

class TableManagerSortTest
{
	/** Column 0 holds the element's text; a missing entry gives a row without text. */
	private static TableManagerListener listener(final Map<String, String> texts)
	{
		return (TableManagerListener)java.lang.reflect.Proxy.newProxyInstance(TableManagerListener.class.getClassLoader(),
			new Class<?>[] { TableManagerListener.class }, (proxy, method, args) ->
				"getText".equals(method.getName()) ? texts.get(args[0]) : null);
	}

	private static String[] sort(TableManagerListener listener, boolean ascending, String... elements)
	{
		String[] sorted = elements.clone();
		TableManager.ColumnComparator comparator = new TableManager.ColumnComparator(listener, 0, ascending);
		Arrays.sort(sorted, (a, b) -> comparator.compare((Viewer)null, a, b));
		return sorted;
	}

	@Test
	void sortsNumbersByValueTextsAlphabeticallyAndRowsWithoutTextFirst()
	{
		Map<String, String> texts = new HashMap<String, String>();
		texts.put("a", "10");
		texts.put("b", "9");
		texts.put("c", "100.5");
		assertArrayEquals(new String[] { "b", "a", "c" }, sort(listener(texts), true, "a", "b", "c"));

		texts.clear();
		texts.put("x", "banana");
		texts.put("y", "Apple");
		assertArrayEquals(new String[] { "none", "y", "x" }, sort(listener(texts), true, "x", "none", "y"));
	}

	@Test
	void descendingReversesTheOrder()
	{
		Map<String, String> texts = new HashMap<String, String>();
		texts.put("a", "1");
		texts.put("b", "2");
		texts.put("c", "3");
		assertArrayEquals(new String[] { "c", "b", "a" }, sort(listener(texts), false, "b", "a", "c"));
	}
}
