/*
 * Base SWT composite for extractor configuration panels, offering checks that a text or combo
 * field is non-empty and a way to turn an extractor's decoder tree into a flat list of at least
 * two decoders.
 */
package com.dalvinia.plugin.wpicore.view.actors;

import com.dalvinia.net.encoding.IChainedDecoder;
import com.dalvinia.net.encoding.IVariableDecoder;
import com.dalvinia.net.encoding.MultiStageBufferedVariableDecoder;
import com.dalvinia.net.http.extractor.DecodingExtractor;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

abstract class AbstractExtractorConfigurationPanel extends Composite {

	public AbstractExtractorConfigurationPanel(Composite parent, int style) {
		super(parent, style);
	}

	/**
	 * True as soon as the field holds any character, whitespace included.
	 */
	protected static boolean verifyFieldFilled(Text t) {
		if (t.getCharCount() > 0) {
			return true;
		}
		return false;
	}

	protected static boolean verifyFieldFilled(Combo t) {
		if (t.getText().length() > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Depth-first: a multi-stage decoder is replaced by its children in order, any other decoder
	 * adds itself and then its sub-decoder chain, and null adds nothing. Example: stages [A, B]
	 * where A chains to C gives [A, C, B].
	 */
	private static void flattenDecoderSequence(IVariableDecoder decoder, List<IVariableDecoder> sequence) {
		if (decoder instanceof MultiStageBufferedVariableDecoder) {
			MultiStageBufferedVariableDecoder stages = (MultiStageBufferedVariableDecoder) decoder;
			for (IVariableDecoder child : stages.getDecoders()) {
				flattenDecoderSequence(child, sequence);
			}
		} else if (decoder != null) {
			sequence.add(decoder);
			if (decoder instanceof IChainedDecoder) {
				flattenDecoderSequence(((IChainedDecoder) decoder).getSubDecoder(), sequence);
			}
		}
	}

	/**
	 * Pads at the front with NULL_DECODER until there are two entries: no decoder gives [NULL,
	 * NULL], one decoder D gives [NULL, D], and longer lists are unchanged.
	 */
	protected static List<IVariableDecoder> getDecodersAsNormalizedSequence(DecodingExtractor extractor) {
		List<IVariableDecoder> decoders = new ArrayList();
		flattenDecoderSequence(extractor.getDecoder(), decoders);
		while (decoders.size() < 2) {
			decoders.add(0, IVariableDecoder.NULL_DECODER);
		}
		return decoders;
	}

}
