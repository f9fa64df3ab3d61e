/*
 * Holds a cell's display text together with its FieldColorState in final fields; toString yields
 * just the text.
 */
package com.dalvinia.plugin.wpicore.editors.testcase;

import com.dalvinia.plugin.wpicore.view.fields2.FieldColorState;

class CellContents
{
  CellContents( String text, FieldColorState colors )
  {
    this.text = text;
    this.colors = colors;
  }

  @Override
  public String toString()
  {
    return text;
  }

  final String text;
  final FieldColorState colors;
}
