/*
 * Form-encodes a String as UTF-8 using URLEncoder, so spaces become '+' and reserved bytes become
 * %XX escapes; for example, 'a b&c' gives 'a+b%26c'.
 */
package com.dorrezo.clacks.transform;

import com.dorrezo.clacks.ClacksException;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
* Transformer that url encodes a string as UTF-8.
*/
public class URLStringEncoder implements Transformer{

  public Object transform( Object in ){
    try{
      return URLEncoder.encode( (String)in, "UTF-8" );
    }catch( UnsupportedEncodingException e ){
      throw new ClacksException( "Unanticipated error while encoding input", e );
    }catch( ClassCastException e ){
      throw new ClacksException( String.format( "Transformation expects a String not %s", in.getClass().toString() ), e );
    }
  }
}
