// Stand-in for WST JSDT (org.eclipse.wst.jsdt, not served by a registry): only the members this plug-in calls.
package org.eclipse.wst.jsdt.ui.text;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentExtension3;
import org.eclipse.jface.text.IDocumentPartitioner;
import org.eclipse.jface.text.rules.EndOfLineRule;
import org.eclipse.jface.text.rules.FastPartitioner;
import org.eclipse.jface.text.rules.IPredicateRule;
import org.eclipse.jface.text.rules.MultiLineRule;
import org.eclipse.jface.text.rules.RuleBasedPartitionScanner;
import org.eclipse.jface.text.rules.SingleLineRule;
import org.eclipse.jface.text.rules.Token;
import org.eclipse.jface.text.source.ISharedTextColors;
import org.eclipse.ui.editors.text.EditorsUI;

/**
 * Splits JavaScript documents into code, comment and string partitions, and gives the colors
 * they are shown in.
 */
public class JavaScriptTextTools {

	public ISharedTextColors getColorManager() {
		// Gives the editors' shared colors, while JSDT hands out its own color manager.
		return EditorsUI.getSharedTextColors();
	}

	/**
	 * Connects a partitioner of comments and strings to the document under the partitioning.
	 */
	public void setupJavaDocumentPartitioner(IDocument document, String partitioning) {
		IDocumentPartitioner partitioner = new FastPartitioner(createPartitionScanner(), JavaScriptSourceViewerConfiguration.PARTITION_TYPES);
		if (document instanceof IDocumentExtension3) {
			((IDocumentExtension3) document).setDocumentPartitioner(partitioning, partitioner);
		}
		else {
			document.setDocumentPartitioner(partitioner);
		}
		partitioner.connect(document);
	}

	private static RuleBasedPartitionScanner createPartitionScanner() {
		Token comment = new Token(JavaScriptSourceViewerConfiguration.COMMENT);
		Token string = new Token(JavaScriptSourceViewerConfiguration.STRING);
		RuleBasedPartitionScanner scanner = new RuleBasedPartitionScanner();
		scanner.setPredicateRules(new IPredicateRule[] {
				new EndOfLineRule("//", comment),
				new MultiLineRule("/*", "*/", comment, (char) 0, true),
				new SingleLineRule("\"", "\"", string, '\\'),
				new SingleLineRule("'", "'", string, '\\'),
				new MultiLineRule("`", "`", string, '\\', true)});
		return scanner;
	}
}
