/*
 * Renders a template whose {{ key }} placeholders are filled from a JSON object. The constructor
 * turns the template once into a String.format pattern and an ordered list of keys. Each transform
 * looks up every key with JSONUtil.parse and formats the values in that same order.
 */
package com.dorrezo.clacks.transform;

import com.dorrezo.clacks.ClacksException;
import com.dorrezo.clacks.assemble.AssembleException;
import com.dorrezo.clacks.util.JSONUtil;

import java.util.List;

import org.json.simple.JSONObject;

public class JinjaRendererJSONRef implements Transformer{

  private String javaTemplate;
  private Object[] substitutes;
  /**
   * keys[i] and substitutes[i] pair with the i-th %s in javaTemplate.
   */
  private String[] keys;

  public JinjaRendererJSONRef( String template ){
    identify( template );
  }

  public Object transform( Object in ){

    JSONObject json = null;
    try{
      json = (JSONObject)in;
    }catch( ClassCastException e ){
      throw new ClacksException( String.format( "Transformation expects org.json.simple.JSONObject not %s", in.getClass().toString() ), e );
    }

    for( int i = 0; i < keys.length; ++i ){
      try{
        // The substitutes array is reused across calls and overwritten on each one; any missing
        // key aborts the whole rendering.
        substitutes[i] = JSONUtil.parse( json, keys[i] );
      }catch( AssembleException e ){
        throw new ClacksException( String.format( "JSON Object is missing required key %s", keys[i] ), e );
      }
    }

    // For example, the template 'Hi {{ name }}' with name set to Ann becomes 'Hi %s' and renders
    // as 'Hi Ann'.
    return String.format( javaTemplate, substitutes );
  }

  private void identify( String template ){
    List<String> placeholders = JinjaUtil.extractExpressions( template );

    int n = placeholders.size();
    keys = new String[n];
    substitutes = new Object[n];

    for( int i = 0; i < n; ++i ){
      keys[i] = placeholders.get( i );
    }
    // A literal percent sign is doubled so that String.format prints it as it is.
    javaTemplate = JinjaUtil.replaceExpressions( template.replace( "%", "%%" ), "%s" );
  }

}
