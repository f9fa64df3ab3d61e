package com.dalvinia.plugin.wpicore.view.fields2;

import com.webperfcenter.util.Debug;
import com.dalvinia.plugin.wpicore.editors.transaction.DatasourceEditorSelectionContext;
import com.dalvinia.trainer.playback.datasource2.DataSource;
import com.dalvinia.trainer.playback.datasource2.Transform;
import com.dalvinia.trainer.playback.datasource2.TransformedDataSource;
import com.dalvinia.trainer.playback.fields.BaseBinaryFieldFacade;
import com.dalvinia.trainer.playback.fields.BaseFieldFacade;
import com.dalvinia.trainer.playback.fields.BinaryValueFieldData;
import com.dalvinia.trainer.playback.fields.EncodedBinaryFieldData;
import com.dalvinia.trainer.playback.fields.FieldFacade;
import com.dalvinia.trainer.playback.fields.FieldFacades;
import com.dalvinia.trainer.playback.fields.HttpRequestFieldFacade;
import com.dalvinia.trainer.playback.fields.NameValueFieldFacade;
import com.dalvinia.trainer.playback.fields.parsers.Parser;
import com.dalvinia.trainer.playback.fields.parsers.ParserPreferences;
import com.dalvinia.util.Utils;

import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;

/**
 * DatasourceEditorSelectionContext will be used by new datasource editors
 * to see what selection state we can provide when opening a new editor.
 * This is to provide an experience where the user does not have to re-select
 * the same fields to replace, from the same tree structure, that had been replaced in the new editor.
 * 
 * It also provides enough data to a provided field facade for the placeholder-creation of a new or existing
 * data source, during editor initialization.
 * 
 * @see DatasourceEditorSelectionContext
 * @see FieldSelectionDatasourceExtractor
 *
 */
class FieldSelectionContext extends DatasourceEditorSelectionContext {

	private final Collection<FieldFacade> _fields;
	
	/**
	 * The caller's collection is kept as is, not copied, so later changes to it show through here.
	 */
	public FieldSelectionContext(Collection<FieldFacade> fields) {
		_fields = fields;
	}
	
	public String getName() {
		//In this context, fields hold the usual notion of value
		//i.e. not those such as request:url, but those designating the values of one among multiple key-value endpoints.
		//To determine the field display names, we need their value part only, while to determine their value, we should track their parent as well.
		
		for (FieldFacade ff : _fields) {
			// Only the first field that has a display name decides the result; the other fields
			// are ignored.
			String name = ff.getDisplayName();
			if(name == null)
				continue;
			
		    FieldFacade parent = ff.getParent();
			if(parent instanceof NameValueFieldFacade) {
				// The value part of a name/value pair is labelled with its parent's name. If the
				// parent has no name, the field's own name is used.
				if(NameValueFieldFacade.NAME_OF_VALUE.equals( name ) ) {
					String parentname =  parent.getDisplayName();
					if(parentname != null)
						return parentname;
				}
			}
			return name;
		}
		// Reached when the selection is empty or no field has a display name.
		return null;
		
		//TODO this will not work in several cases, when Name/Value parent is "unevaluated", e.g. when parsing message body (json/xml) into fields..
		// need to properly parametrize HttpMessageBodyFieldFacade and getLabelText.
	}

	//XXX TODO would be nicer if its base field were provided. Base facades would need:
	// 1. assigned HTTPransaction
	// 2. implement interface with getField() method
	private BaseBinaryFieldFacade getBinaryField() {
		for (FieldFacade ff : _fields) {
			// Fields that are not BaseFieldFacade are skipped. The first field that has a binary
			// form wins.
			if(!(ff instanceof BaseFieldFacade))
				continue;
			
			BaseBinaryFieldFacade binfield = ((BaseFieldFacade)ff).asBinaryField();
			if(binfield != null) 
				return binfield;
		}
		return null;
	}
	
	@Override
	public String getTextCharsetName() {
		BaseBinaryFieldFacade binary = getBinaryField();
		String charset = null;
		if(binary != null) {
			charset = binary.getTextCharsetName();
		}
		
		// Falls back to the superclass charset when no field is binary or the binary field reports
		// no charset.
		if(charset == null) {
			charset = super.getTextCharsetName();
		}
		
		return charset;
	}
	
	
	@Override
	public ByteBuffer getBaseValue() {
		BaseBinaryFieldFacade binary = getBinaryField();
		// Gives null when no selected field is binary.
		if(binary != null) {
			return binary.getField().getValue();
		}
		return null;
	}
	
	
	/**
	 * @return sources bound to the stored fields, as this may not be possible to derive from a replacement type info alone.
	 * I.e. knowing that an existing source for field <code>fieldF</code> is a {@link RandomUpsertChoiceDataSource}, 
	 * but without the reference to this source, one cannot obtain the corresponding <code>ChoiceDataSource</code>.
	 * Here, for the stored <code>fieldF</code>, an existing {@link RandomUpsertDataSource} can be easily expanded along the chain
	 * of source embedding to obtain the wrapped data source.
	 */
	@Override
	public Collection<? extends DataSource> getSources() {
		Collection<DataSource> sources = new LinkedList<DataSource>();
		for (FieldFacade ff : _fields) {
			DataSource source = getSource(ff);
			// Fields without a current source are left out, so the result can be shorter than the
			// selection. Order follows the fields.
			if(source != null)
				sources.add(source);
		}
		return sources;
	}
	
	private static DataSource getSource(FieldFacade ff) {
		return ff.getCurrentSource(true);
	}

	@Override
	public Class<? extends DataSource> getAllowedReplacementType() {
		//actually we can only provide a super(sub)class of the actual preference, we don't know!! So as far as this goes, its already null here, regardless.
		//but we would be nice to provide further limit, i.e. the sub(super) class of what we have.
		if(_fields.isEmpty())
			return null;
		
		Iterator<FieldFacade> it = _fields.iterator();
		// Each next type must be the same as the current one or a subclass of it, so the result
		// narrows to the most specific type. The result depends on order. With B a subclass of A,
		// [A, B] gives B, but [B, A] gives null.
		Class<? extends DataSource> allowed_type = it.next().getSupportedDataSourceType();
		while(it.hasNext()) {
			FieldFacade ff = it.next();
			Class<? extends DataSource> nexttype = ff.getSupportedDataSourceType(); 
			if(!allowed_type.isAssignableFrom(nexttype)) {
				return null;
			}
			allowed_type = nexttype;
		}

		return allowed_type;
	}
	
	public String getRecordedValue() {
		// An empty selection has no recorded value.
		if(_fields.size()==0)
			return null;
			
	    Iterator<FieldFacade> iterator = _fields.iterator();
	    String recorded =  iterator.next().getDisplayValue();
	    while(iterator.hasNext()) {
	    	// Any difference between display values gives null, so a value is returned only when
	    	// every field agrees.
	    	if(!Utils.equal(iterator.next().getDisplayValue(), recorded))
	    		return null;
	    }
	    return recorded;
	}
	
	public String getRequiredEncoderName() {
		if(_fields.size()==0)
			return null;
		
		Iterator<FieldFacade> iterator = _fields.iterator();
		// Every field must be a BaseFieldFacade, because getEncoderName casts without a check.
		String encoder_name = getEncoderName( iterator.next() );
		if( encoder_name == null )
			encoder_name = ""; // we will use this to compare, represent "no encoding" as "" instead of null
		
		while(iterator.hasNext()) {
			String next_name = getEncoderName( iterator.next() );
			if( !encoder_name.equals( next_name == null ? "" : next_name ) )
				return null;
	    }
	    return encoder_name;
	}
	
	// returns null iff field not binary
	private String getEncoderName( FieldFacade field_facade ) {
		// we have two facade access points to check for field "is binary"?
		BaseBinaryFieldFacade binary_facade = ( (BaseFieldFacade) field_facade).asBinaryField();
		if( binary_facade == null )
			return null;
		
		BinaryValueFieldData binary_field = binary_facade.getField();
		if( binary_field instanceof EncodedBinaryFieldData ) {
			EncodedBinaryFieldData encoded_field_data = (EncodedBinaryFieldData) binary_field;;
			Transform encoder = encoded_field_data.getEncoding();
			DataSource raw_source = binary_facade.getCurrentSource( false );
			// When the raw source already applies exactly the required transformation, the
			// source's transformation names the encoder.
			if( raw_source instanceof TransformedDataSource && ((TransformedDataSource) raw_source).getTransformation().equals( encoder ) ) {
				return ( (TransformedDataSource) raw_source).getTransformation().toString();
			}
			return encoder.toString();
		}
		else {
			return null;
		}
	}

	public FieldSelectionContextRequiredEncodingDisabled getRequiredEncodingDisabled() {
		if( _fields.size()==0 )
			return null;
		
		Iterator<FieldFacade> iterator = _fields.iterator();
		
		// The first mismatch or missing value stops the scan, so order matters. [false, true,
		// null] gives MULTIPLE, while [false, null, true] gives NOT_APPLICABLE.
		Boolean first_disabled = getRequiredEncodingDisabled( iterator.next() );
		
		if( first_disabled == null )
			return FieldSelectionContextRequiredEncodingDisabled.NOT_APPLICABLE;
			
		while(iterator.hasNext()) {
			Boolean next_disabled = getRequiredEncodingDisabled( iterator.next() );
			if( next_disabled == null )
				return FieldSelectionContextRequiredEncodingDisabled.NOT_APPLICABLE;
			if(!next_disabled.equals( first_disabled) )
				return FieldSelectionContextRequiredEncodingDisabled.MULTIPLE;
		}
		
		return first_disabled ? FieldSelectionContextRequiredEncodingDisabled.DISABLED : FieldSelectionContextRequiredEncodingDisabled.ENABLED;
	}
	
	// returns null iff field not binary (or no source at all!)
	private Boolean getRequiredEncodingDisabled( FieldFacade field_facade ) {
		// we have two facade access points to check for field "is binary"?
		BaseBinaryFieldFacade binary_facade = ( (BaseFieldFacade) field_facade).asBinaryField();
		if( binary_facade == null )
			return null;
		
		BinaryValueFieldData binary_field = binary_facade.getField();
		if( binary_field instanceof EncodedBinaryFieldData ) {
			EncodedBinaryFieldData encoded_field_data = (EncodedBinaryFieldData) binary_field;;
			Transform encoder = encoded_field_data.getEncoding();
			DataSource raw_source = binary_facade.getCurrentSource( false );
			// An encoded binary field that has no source counts as not applicable.
			if( raw_source == null )
				return null;
			// if source is not transformed at all, or transformation is different than required, we need to enable required encoding:
			if( raw_source instanceof TransformedDataSource && ((TransformedDataSource) raw_source).getTransformation().equals( encoder ) ) {
				return false;
			}
			return true;
		}
		else {
			return null;
		}
	}

	public Collection<Parser> getSelectedParsers() {
		// LinkedHashSet keeps first-seen order and drops duplicates. null stands for a field
		// without a usable parser and appears at most once, e.g. [null, P].
		LinkedHashSet<Parser> parsers_found = new LinkedHashSet<Parser>();
		
		for (FieldFacade ff : _fields) {
			if(!ff.respectsParserPreferences()) // this does not respect parser choice, certainly not the one of that selector, e.g. hostport
				continue;
			
			HttpRequestFieldFacade requestff = FieldFacades.getRequest( ff );
			if(requestff == null) // for e.g. HttpMessageBodyFieldFacade, HttpMessageContentFieldFacade when embedded into json/xml
            	// no parsers, but where there to be unaffected by parsers further.
				continue;

			// For e.g. HttpFieldFacades
			ParserPreferences prefs = requestff.getTransaction().getParserPreferences();
	    	ParserPreferences.Preference parseruid = prefs.peekPreferredParser( ff );
	    	if(parseruid == null) {
	    		// No stored preference for this field.
	    		parsers_found.add(null);
	    	}
	    	else {
		    	Parser pref = prefs.getPreferredParser( ff, new HashSet<>());
		    	if(pref == null ) {
		    		Debug.log.out("FieldSelectionContext: unable to restore Parser by UID.");
		    		parsers_found.add(null);
		    	}
		    	else {
		    		parsers_found.add(pref);
		    	}
	    	}
		}
		
		return parsers_found;
	}

}
