/*
 * Parses a String input into json-simple values, and reports non-string input or malformed JSON as
 * a ClacksException.
 */
package com.dorrezo.clacks.transform;

import com.dorrezo.clacks.ClacksException;

import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class JSONizer implements Transformer{

  /**
   * Held per instance and reused on every call.
   */
  private final JSONParser parser = new JSONParser();

  public Object transform( Object in ){
    String raw = null;
    try{
      raw = (String)in;
    }catch( ClassCastException e ){
      throw new ClacksException( String.format( "Transformation expects java.lang.String not %s", in.getClass().toString() ), e );
    }

    try{

      // The result type follows the JSON text: for example, an object gives a JSONObject and an
      // array gives a JSONArray.
      return parser.parse( raw );

    }catch( ParseException e ){
      throw new ClacksException( String.format( "Not a valid JSON string: %s", raw ), e );
    }
  }
}
