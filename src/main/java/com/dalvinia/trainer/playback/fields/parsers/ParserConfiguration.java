/*
 * Serializable settings that construct() turns back into a parser, so a stored choice can be
 * rebuilt.
 */
package com.dalvinia.trainer.playback.fields.parsers;

import java.io.Serializable;

/**
 * The settings of a parser the user configures; it makes the parser.
 */
public interface ParserConfiguration extends Serializable {
	String getName();

	Parser construct();
}
