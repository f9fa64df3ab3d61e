package com.dalvinia.plugin.wpicore.editors.transaction;

import com.webperfcenter.io.BOMReader;
import com.dalvinia.plugin.wpicore.resource.ByteBufferStorage;
import com.dalvinia.trainer.playback.datasource2.ConstantDataSource;
import com.dalvinia.trainer.playback.datasource2.IConstantRegionReplacerDataSource;
import com.dalvinia.trainer.playback.datasource2.RegionReplacerDataSource;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.jface.text.FindReplaceDocumentAdapter;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.text.Region;

/**
 * This class performs three functions:
 * 
 * <ul>
 * <li>Decodes a byte buffer into characters using the character set given by
 * its byte order mark or, failing that, by the storage;</li>
 * <li>Annotates the decoded regions of the region replacements (e.g. to allow
 * editors to show those byte ranges in a text control);</li>
 * <li>Measures regions in an arbitrary Document to determine the byte offset and
 * length the region would occupy in the storage's binary representation.</li>
 * </ul>
 */
public class RegionReader {
    private final ByteBufferStorage _storage;
    private final RegionReplacerDataSource _datasource;

    private List<AnnotationAssignment> _annotations;
    private ByteBuffer _input_buffer;
    private Charset _charset;
    private CharBuffer _decoded;
    private CharsetDecoder _decoder;
    private CharsetEncoder _encoder;

    /**
     * Creates a RegionReader over the base source of a region replacer data
     * source, annotating its replacements.
     */
    public RegionReader(String name, IConstantRegionReplacerDataSource datasource, String charset) {
        _storage = new ByteBufferStorage(name, datasource.getBaseSource().getValue(), charset);
        _datasource = datasource;
    }

    /**
     * Creates a ConstantDataSource derived RegionReader
     */
    public RegionReader(String name, ConstantDataSource datasource, String charset) {
        _storage = new ByteBufferStorage(name, datasource.getValue(), charset);
        _datasource = null;
    }

    /**
     * Obtains the storage which the region reader operates upon.
     */
    public ByteBufferStorage getStorage() {
        return _storage;
    }

    private void init() {
        BOMReader.BOM bom = BOMReader.readBom(_input_buffer);
        if (bom != null) {
            _charset = bom.getCharset();
        } else {
            _charset = _storage.getCharsetInstance();
        }
        _decoder = _charset.newDecoder().onMalformedInput(CodingErrorAction.REPLACE)
                .onUnmappableCharacter(CodingErrorAction.REPLACE);
        // Capacity is the decoder's estimate plus 50 chars of slack. For example, 1000 bytes at an
        // average of 1.0 char per byte give 1050 chars. Underestimates are grown later in
        // processDecodingResult.
        _decoded = CharBuffer.allocate(50 + (int) Math.ceil(_decoder.averageCharsPerByte() * _input_buffer.remaining()));
        if (bom != null) {
            // The mark is written before any content, so every later char offset, annotation
            // offsets included, is one greater.
            _decoded.put('\uFEFF'); // Represent the byte order mark in the decoded text.
        }
    }

    /**
     * Measures the byte offset and byte length that a text selection would occupy
     * when encoded in the storage's character set.
     */
    public IRegion measureBinaryRegion(ITextSelection selectedtext, IDocument document) {
        // The charset is chosen the same way as in init, so the measured byte counts match what
        // decode reads.
        BOMReader.BOM bom = BOMReader.readBom(_storage.getBuffer());
        if (bom != null) {
            _charset = bom.getCharset();
        } else {
            _charset = _storage.getCharsetInstance();
        }
        _encoder = _charset.newEncoder().onMalformedInput(CodingErrorAction.REPLACE)
                .onUnmappableCharacter(CodingErrorAction.REPLACE);
        // Encoded bytes go into a reused scratch buffer and are only counted, never kept.
        _input_buffer = ByteBuffer.allocate(TEMPORARY_BUFFER_SIZE);
        _decoded = CharBuffer.wrap(new FindReplaceDocumentAdapter(document));
        // The first pass encodes chars 0 to the selection start, which gives the byte offset.
        // Encoding consumes input, so the second pass starts where this one stopped and counts
        // only the selection. In UTF-8, with "é" before the selection "ab", this gives offset 2
        // and length 2.
        _decoded.limit(selectedtext.getOffset());
        int offset = measureEncodedSize();
        _decoded.limit(selectedtext.getOffset() + selectedtext.getLength());
        // The reset clears encoder state left by the flush of the first pass.
        _encoder.reset();
        int length = measureEncodedSize();
        // After measuring, getDecodedContent returns null until decode runs again.
        _decoded = null;
        _input_buffer = null;
        _encoder = null;
        return new Region(offset, length);
    }

    /**
     * Reads the content of the byte buffer into the decoded buffer and records an
     * annotation for each region replacement.
     */
    public void decode() {
        // Slicing gives positions relative to the buffer's current position and leaves the storage
        // buffer's own position and limit unchanged.
        _input_buffer = _storage.getBuffer().slice();
        init();

        if (_datasource != null) {
            int end = _input_buffer.limit();
            Collection<RegionReplacerDataSource.Replacement> replacements = _datasource.getReplacements();
            _annotations = new ArrayList<AnnotationAssignment>(replacements.size());
            for (RegionReplacerDataSource.Replacement replacement : replacements) {
                // Replacement offsets are byte offsets into the slice. They must come in
                // ascending, non-overlapping order for the char offsets to be correct.
                _input_buffer.limit(replacement.getOffset());
                // With endOfInput false, a multibyte sequence cut by the limit stays unconsumed
                // instead of turning into a replacement character.
                decodeRegion();
                int char_offset = _decoded.position();
                // The length is taken from the position actually reached, not from
                // replacement.getOffset().
                _input_buffer.limit(_input_buffer.position() + replacement.getLength());
                decodeRegion();
                int char_length = _decoded.position() - char_offset;
                _annotations.add(new AnnotationAssignment(replacement, char_offset, char_length));
            }
            // The full limit is restored so that finishDecode decodes the text after the last
            // replacement.
            _input_buffer.limit(end);
        }

        finishDecode();
        // The flip makes the content readable from 0 to the decoded length.
        _decoded.flip();
        _input_buffer = null;
    }

    /**
     * Counts the bytes produced by encoding _decoded from its position to its limit, in passes the
     * size of the scratch buffer. For example, 5000 bytes take passes of 2048, 2048 and 904.
     */
    private int measureEncodedSize() {
        int size = 0;
        CoderResult result;
        do {
            _input_buffer.clear();
            result = _encoder.encode(_decoded, _input_buffer, true);
            _input_buffer.flip();
            size += _input_buffer.remaining();
        } while (result.isOverflow());
        assert (result.isUnderflow());
        do {
            _input_buffer.clear();
            result = _encoder.flush(_input_buffer);
            _input_buffer.flip();
            size += _input_buffer.remaining();
        } while (result.isOverflow());
        assert (result.isUnderflow());
        return size;
    }

    private void decodeRegion() {
        CoderResult result;
        do {
            result = _decoder.decode(_input_buffer, _decoded, false);
        } while (processDecodingResult(result));
    }

    private void finishDecode() {
        CoderResult result;
        do {
            result = _decoder.decode(_input_buffer, _decoded, true);
        } while (processDecodingResult(result));
        do {
            result = _decoder.flush(_decoded);
        } while (processDecodingResult(result));
    }

    /**
     * On overflow, the decoded text is copied into a buffer grown by at least 100 chars, and true
     * asks the caller to retry. With the REPLACE actions, malformed or unmappable results are not
     * returned, so only overflow and underflow occur.
     */
    private boolean processDecodingResult(CoderResult result) {
        if (result.isOverflow()) {
            int increase = Math.max(100, (int) Math.ceil(_decoder.averageCharsPerByte() * _input_buffer.remaining()));
            CharBuffer bigger = CharBuffer.allocate(_decoded.capacity() + increase);
            _decoded.flip();
            bigger.put(_decoded);
            _decoded = bigger;
            return true;
        } else {
            assert (result.isUnderflow());
            return false;
        }
    }

    /**
     * Obtains the character set the region reader determined to be correct.
     */
    public Charset getCharset() {
        // An auto-detecting decoder may settle on a different charset. Otherwise the result is the
        // charset from the byte order mark or the storage.
        if (_decoder != null && _decoder.isAutoDetecting() && _decoder.isCharsetDetected()) {
            Charset cs = _decoder.detectedCharset();
            if (cs != null) {
                return cs;
            }
        }
        return _charset;
    }

    /**
     * Obtains the character-oriented representation of the decoded content.
     */
    public CharBuffer getDecodedContent() {
        return _decoded;
    }

    /**
     * Obtains the annotation assignments for each region replacement.
     */
    public List<AnnotationAssignment> getAnnotations() {
        return _annotations;
    }

    /**
     * The size affects only the number of encode passes, never the measured result.
     */
    private static int TEMPORARY_BUFFER_SIZE = 2048;
}
