/*
 * Splits a String into a String[] on a delimiter, which defaults to a comma.
 */
package com.dorrezo.clacks.transform;

import com.dorrezo.clacks.ClacksException;

/**
* Transform String into String array by delimiter
*/
public class StringSplitter implements Transformer{

  public final static String DEFAULT_DELIM = ",";
  private final String delim;

  public StringSplitter(){
    this( DEFAULT_DELIM );
  }

  public StringSplitter( String delim ){
    if( delim == null )
      throw new NullPointerException( "Delimiter must be specified" );
    this.delim = delim;
  }

  public Object transform( Object in ){
    try{
      // The delimiter is read as a regular expression, so '|' or '.' must be escaped. Trailing
      // empty fields are dropped: 'a,b,,' gives [a, b].
      return ((String)in).split( delim );
    }catch( ClassCastException e ){
      throw new ClacksException( String.format( "Transformation expects a String not %s", in.getClass().toString() ), e );
    }
  }
}
