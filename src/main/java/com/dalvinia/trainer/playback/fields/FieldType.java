/*
 * Kinds a field can carry; a field holds a set of them, so one field may be a name-value pair and
 * a form field at once.
 */
package com.dalvinia.trainer.playback.fields;

/**
 * The kinds of fields of a message, by which the field viewer filters them. A field may have
 * several: a query parameter is also a name-value pair.
 */
public enum FieldType {
	FormField,
	QueryParameter,
	UserDefined,
	FileUpload,
	MessageBody,
	UrlPathSegment,
	Header,
	HostPort,
	JSON,
	XML,
	NameValuePair,
	Name,
	Value,
	Attributes;
}
