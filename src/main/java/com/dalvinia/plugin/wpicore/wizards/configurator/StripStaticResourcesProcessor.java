package com.dalvinia.plugin.wpicore.wizards.configurator;

import com.webperfcenter.net.WebPage;
import com.webperfcenter.trainer.model.HTTPTestCase;
import com.dalvinia.net.http.HttpTransaction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Utility class to remove static resources (images, CSS, JS) from a testcase.
 * 
 * <p>This class provides the core logic for shrinking testcases during the
 * configuration wizard flow. It removes transactions that serve static resources
 * unless those transactions have extractors configured (indicating they're needed
 * for dynamic content extraction).</p>
 */
public class StripStaticResourcesProcessor {
	
	
	/**
	 * Removes static resources from the given testcase.
	 * 
	 * <p>This is a convenience method that preserves transactions with extractors.
	 * It calls {@link #process(HTTPTestCase, boolean)} with preserveExtractors=true.</p>
	 * 
	 * @param testcase The testcase to process. If {@code null}, this method returns
	 *                 a result with all zeros (no error is thrown).
	 * 
	 * @return a {@link ProcessingResult} containing statistics about what was removed.
	 *         Never returns {@code null}.
	 * 
	 */
	public ProcessingResult process(HTTPTestCase testcase) {
		return process(testcase, true);
	}
	
	
	/**
	 * Removes static resources from the given testcase with configurable extractor preservation.
	 * 
	 * <p>The method works by iterating over all WebPages and their transactions,
	 * identifying static resources by examining the request URL, and removing
	 * those transactions from the testcase.</p>
	 * 
	 * <p>When {@code preserveExtractors} is {@code true}, transactions with configured
	 * extractors are skipped even if they serve static resources, because those
	 * extractors may be needed to extract dynamic content (e.g., CSRF tokens, dynamic
	 * URLs) from the response.</p>
	 * 
	 * <p>If a WebPage becomes empty after removal (contains no transactions), the
	 * WebPage is also removed from the testcase.</p>
	 * 
	 * @param testcase The testcase to process. If {@code null}, this method returns
	 *                 a result with all zeros (no error is thrown).
	 * @param preserveExtractors If {@code true}, transactions with extractors are
	 *                           preserved even if they match static resource patterns.
	 *                           If {@code false}, all matching static resources are
	 *                           removed regardless of extractors.
	 * 
	 * @return a {@link ProcessingResult} containing statistics about what was removed.
	 *         Never returns {@code null}.
	 * 
	 */
	public ProcessingResult process(HTTPTestCase testcase, boolean preserveExtractors) {
		// Handle null testcase gracefully - return zeros
		if (testcase == null) {
			return new ProcessingResult(0, 0, 0);
		}
		
		// First pass: identify transactions to remove
		Map<WebPage, List<HttpTransaction>> toRemoveByPage = new HashMap<WebPage, List<HttpTransaction>>();
		int totalStaticFound = 0;
		int skippedCount = 0;
		int i;
		
		for (WebPage page : testcase.getWebPages()) {
			for (i = 0; i < page.getCompositeSize(); i++) {
				HttpTransaction txn = page.getTransaction(i);
				
				if (isStaticResource(txn)) {
					// Every static match counts, whether it is kept or removed, so the total
					// always equals removed plus skipped. Example: 5 static, 2 with extractors,
					// preserved: 5 found, 3 removed, 2 skipped.
					totalStaticFound++;
					
					// Check if we should preserve this transaction due to extractors
					if (preserveExtractors && hasExtractors(txn)) {
						skippedCount++;
						continue; // Skip this transaction - don't mark for removal
					}
					
					// Mark for removal
					List<HttpTransaction> pageList = toRemoveByPage.get(page);
					// Only pages with something to remove get an entry, so a page that was already
					// empty is never checked or removed.
					if (pageList == null) {
						pageList = new ArrayList<HttpTransaction>();
						toRemoveByPage.put(page, pageList);
					}
					pageList.add(txn);
				}
			}
		}
		
		// Second pass: remove marked transactions
		int removedCount = 0;
		List<WebPage> emptyPages = new ArrayList<WebPage>();
		
		// HashMap order is unspecified, so pages are handled in no fixed order. Within a page,
		// removal follows the page's original order.
		for (Map.Entry<WebPage, List<HttpTransaction>> entry : toRemoveByPage.entrySet()) {
			WebPage page = entry.getKey();
			List<HttpTransaction> txns = entry.getValue();
			
			for (HttpTransaction txn : txns) {
				page.remove(txn);
				removedCount++;
			}
			
			// Check if page is now empty
			if (page.getCompositeSize() == 0) {
				emptyPages.add(page);
			}
		}
		
		// Third pass: remove empty WebPages
		for (WebPage emptyPage : emptyPages) {
			// Pages are removed after all transaction removal is done. Removed pages are not
			// counted in the result.
			testcase.remove(emptyPage);
		}
		
		return new ProcessingResult(totalStaticFound, removedCount, skippedCount);
	}
	
	
	/**
	 * Checks if the given HTTP transaction serves a static resource based on its URL.
	 * 
	 * <p>The determination is based solely on the file extension of the request URL.
	 * Content-type headers are not examined.</p>
	 * 
	 * <p><b>Supported static resource extensions:</b></p>
	 * <ul>
	 * <li>JavaScript: {@code .js}, {@code .mjs}</li>
	 * <li>Stylesheets: {@code .css}</li>
	 * <li>Images: {@code .png}, {@code .jpg}, {@code .jpeg}, {@code .gif}, 
	 *     {@code .ico}, {@code .svg}, {@code .webp}, {@code .bmp}</li>
	 * <li>Fonts: {@code .woff}, {@code .woff2}, {@code .ttf}, {@code .otf}, 
	 *     {@code .eot}</li>
	 * <li>Source maps: {@code .map}</li>
	 * </ul>
	 * 
	 * @param txn The transaction to check. If {@code null}, this method returns
	 *            {@code false}.
	 * 
	 * @return {@code true} if the transaction's request URL has a file extension
	 *         that matches one of the static resource patterns, {@code false} otherwise.
	 * 
	 */
	private boolean isStaticResource(HttpTransaction txn) {
		// A missing transaction or request never counts as static.
		if (txn == null || txn.getRequest() == null) {
			return false;
		}
		
		// Get the request URL
		String url = txn.getRequest().getFullURL(txn.isSecure());
		if (url == null) {
			return false;
		}
		
		// Strip query parameters for extension checking
		int queryIndex = url.indexOf('?');
		if (queryIndex > 0) {
			url = url.substring(0, queryIndex);
		}
		
		// Convert to lowercase for case-insensitive matching
		String lowerUrl = url.toLowerCase();
		
		// Check for static resource extensions
		return lowerUrl.endsWith(".js") ||
		       lowerUrl.endsWith(".mjs") ||
		       lowerUrl.endsWith(".css") ||
		       lowerUrl.endsWith(".png") ||
		       lowerUrl.endsWith(".jpg") ||
		       lowerUrl.endsWith(".jpeg") ||
		       lowerUrl.endsWith(".gif") ||
		       lowerUrl.endsWith(".ico") ||
		       lowerUrl.endsWith(".svg") ||
		       lowerUrl.endsWith(".webp") ||
		       lowerUrl.endsWith(".bmp") ||
		       lowerUrl.endsWith(".woff") ||
		       lowerUrl.endsWith(".woff2") ||
		       lowerUrl.endsWith(".ttf") ||
		       lowerUrl.endsWith(".otf") ||
		       lowerUrl.endsWith(".eot") ||
		       lowerUrl.endsWith(".map");
	}
	
	
	/**
	 * Checks if the given HTTP transaction has any configured extractors.
	 * 
	 * <p>Extractors are used to pull dynamic values (CSRF tokens, session IDs,
	 * dynamic links, etc.) from HTTP responses. Transactions with extractors should
	 * generally be preserved during static resource stripping because they may be
	 * needed to extract values that subsequent requests depend on.</p>
	 * 
	 * @param txn The transaction to check. If {@code null}, this method returns
	 *            {@code false}.
	 * 
	 * @return {@code true} if the transaction has one or more extractors configured,
	 *         {@code false} otherwise.
	 * 
	 * @see HttpTransaction#getExtractors()
	 */
	private boolean hasExtractors(HttpTransaction txn) {
		if (txn == null) {
			return false;
		}
		
		// The extractor list is assumed non-null; a null list would throw here.
		if (txn.getExtractors().size() > 0) {
			return true;
		}
		
		return false;
	}
	
	
	/**
	 * Result object encapsulating the outcome of static resource processing.
	 * 
	 * <p>This immutable class contains statistics about what transactions were
	 * found and removed during a call to {@link StripStaticResourcesProcessor#process}.</p>
	 * 
	 * <p><b>Example usage:</b></p>
	 * <pre>
	 * ProcessingResult result = processor.process(testcase, true);
	 * System.out.println("Found: " + result.getTotalStaticFound());
	 * System.out.println("Removed: " + result.getRemovedCount());
	 * System.out.println("Skipped: " + result.getSkippedCount());
	 * if (result.getSkippedCount() > 0) {
	 *     System.out.println("Note: " + result.getSkippedCount() + 
	 *                        " static resources preserved (have extractors)");
	 * }
	 * </pre>
	 */
	public static class ProcessingResult {
		private final int _total_static_found;
		private final int _removed_count;
		private final int _skipped_count;
		
		
		/**
		 * Constructs a new processing result with the given statistics.
		 * 
		 * @param totalStaticFound The total number of static resource transactions
		 *                         found during processing.
		 * @param removedCount The number of transactions actually removed.
		 * @param skippedCount The number of transactions found but preserved due to
		 *                     extractor configuration.
		 */
		public ProcessingResult(int totalStaticFound, int removedCount, int skippedCount) {
			_total_static_found = totalStaticFound;
			_removed_count = removedCount;
			_skipped_count = skippedCount;
		}
		
		
		/**
		 * Returns the total number of static resource transactions found.
		 * 
		 * <p>This includes all static resource transactions found in the
		 * testcase, regardless of whether they were removed or preserved.</p>
		 * 
		 * @return the total count of static resource transactions found.
		 */
		public int getTotalStaticFound() {
			return _total_static_found;
		}
		
		
		/**
		 * Returns the number of static resource transactions actually removed.
		 * 
		 * <p>This does not include transactions that were skipped due to having
		 * extractors configured. Empty WebPages left after removal are also removed
		 * from the testcase but are not included in this count.</p>
		 * 
		 * @return the count of transactions that were removed from the testcase.
		 */
		public int getRemovedCount() {
			return _removed_count;
		}
		
		
		/**
		 * Returns the number of static resource transactions found but not removed.
		 * 
		 * <p>This count represents transactions that match static resource patterns
		 * but were preserved because they have extractors configured. Extractors
		 * pull dynamic values from responses and may be needed for testcase functionality.</p>
		 * 
		 * <p>Note: When {@code preserveExtractors=false}, this value will always be 0.</p>
		 * 
		 * @return the count of static resources skipped due to extractor configuration.
		 */
		public int getSkippedCount() {
			return _skipped_count;
		}
	}
	
}
