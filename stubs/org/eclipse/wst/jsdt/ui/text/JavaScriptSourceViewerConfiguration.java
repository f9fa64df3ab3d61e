// Stand-in for WST JSDT (org.eclipse.wst.jsdt, not served by a registry): only the members this plug-in calls.
package org.eclipse.wst.jsdt.ui.text;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.presentation.IPresentationReconciler;
import org.eclipse.jface.text.presentation.PresentationReconciler;
import org.eclipse.jface.text.rules.DefaultDamagerRepairer;
import org.eclipse.jface.text.rules.IRule;
import org.eclipse.jface.text.rules.IWordDetector;
import org.eclipse.jface.text.rules.NumberRule;
import org.eclipse.jface.text.rules.RuleBasedScanner;
import org.eclipse.jface.text.rules.Token;
import org.eclipse.jface.text.rules.WordRule;
import org.eclipse.jface.text.source.ISharedTextColors;
import org.eclipse.jface.text.source.ISourceViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.ui.editors.text.TextSourceViewerConfiguration;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * Shows JavaScript with keywords, numbers, strings and comments in their own colors, on the
 * partitions JavaScriptTextTools sets up.
 */
public class JavaScriptSourceViewerConfiguration extends TextSourceViewerConfiguration {

	public static final String DEFAULT_PARTITIONING = "___java_partitioning";
	public static final String COMMENT = "__js_comment";
	public static final String STRING = "__js_string";
	/**
	 * Only two partition types exist here, while JSDT keeps doc, multi-line and single-line
	 * comments, strings and characters apart.
	 */
	public static final String[] PARTITION_TYPES = {COMMENT, STRING};

	private static final String[] KEYWORDS = {
		"break", "case", "catch", "class", "const", "continue", "debugger", "default", "delete", "do",
		"else", "export", "extends", "false", "finally", "for", "function", "if", "import", "in",
		"instanceof", "let", "new", "null", "return", "super", "switch", "this", "throw", "true",
		"try", "typeof", "undefined", "var", "void", "while", "with", "yield", "async", "await"};

	public JavaScriptSourceViewerConfiguration(ISharedTextColors colors, IPreferenceStore store, ITextEditor editor, String partitioning) {
		// The editor argument is dropped in this stub, while JSDT's configuration keeps it.
		super(store);
		_colors = colors;
		_partitioning = partitioning;
	}

	@Override
	public String getConfiguredDocumentPartitioning(ISourceViewer viewer) {
		return _partitioning;
	}

	@Override
	public String[] getConfiguredContentTypes(ISourceViewer viewer) {
		return new String[] {IDocument.DEFAULT_CONTENT_TYPE, COMMENT, STRING};
	}

	@Override
	public IPresentationReconciler getPresentationReconciler(ISourceViewer viewer) {
		PresentationReconciler reconciler = new PresentationReconciler();
		reconciler.setDocumentPartitioning(_partitioning);
		add(reconciler, IDocument.DEFAULT_CONTENT_TYPE, createCodeScanner());
		add(reconciler, COMMENT, createSingleTokenScanner(new RGB(63, 127, 95), SWT.NORMAL));
		add(reconciler, STRING, createSingleTokenScanner(new RGB(42, 0, 255), SWT.NORMAL));
		return reconciler;
	}

	private static void add(PresentationReconciler reconciler, String content_type, RuleBasedScanner scanner) {
		DefaultDamagerRepairer damager_repairer = new DefaultDamagerRepairer(scanner);
		reconciler.setDamager(damager_repairer, content_type);
		reconciler.setRepairer(damager_repairer, content_type);
	}

	private RuleBasedScanner createCodeScanner() {
		// Colors and styles are fixed values in this stub, while JSDT's scanners read them from
		// the preference store.
		Token keyword = new Token(new TextAttribute(_colors.getColor(new RGB(127, 0, 85)), null, SWT.BOLD));
		Token number = new Token(new TextAttribute(_colors.getColor(new RGB(0, 0, 192))));
		WordRule words = new WordRule(new IWordDetector() {
			public boolean isWordStart(char c) {
				return Character.isJavaIdentifierStart(c);
			}

			public boolean isWordPart(char c) {
				return Character.isJavaIdentifierPart(c);
			}
		}, Token.UNDEFINED);
		for (String word : KEYWORDS) {
			words.addWord(word, keyword);
		}
		RuleBasedScanner scanner = new RuleBasedScanner();
		scanner.setRules(new IRule[] {words, new NumberRule(number)});
		return scanner;
	}

	private RuleBasedScanner createSingleTokenScanner(RGB rgb, int style) {
		RuleBasedScanner scanner = new RuleBasedScanner();
		scanner.setDefaultReturnToken(new Token(new TextAttribute(_colors.getColor(rgb), null, style)));
		return scanner;
	}

	private final ISharedTextColors _colors;
	private final String _partitioning;
}
