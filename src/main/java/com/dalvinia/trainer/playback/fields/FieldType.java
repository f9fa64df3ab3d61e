package com.dalvinia.trainer.playback.fields;

import com.dalvinia.trainer.playback.datasource2.*;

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
