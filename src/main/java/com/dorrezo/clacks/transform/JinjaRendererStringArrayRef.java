/*
 * Renders a template whose {{ field }} placeholders name entries in a list of source field names,
 * taking each value from the input String[] at that entry's position. Placeholder names are
 * resolved to array indices once, in the constructor. transform then only checks that the array is
 * long enough before formatting.
 */
package com.dorrezo.clacks.transform;

import com.dorrezo.clacks.ClacksException;

import java.util.List;

public class JinjaRendererStringArrayRef implements Transformer{

  private String javaTemplate;
  private Object[] substitutes;
  private int[] indices;
  /**
   * requiredN is one more than the highest referenced index, which makes it the minimum input
   * length.
   */
  private int requiredN;

  public JinjaRendererStringArrayRef( String template, List<String> sourceFields ){
    identify( template, sourceFields );
  }

  public Object transform( Object in ){
    String[] inCast = null;
    try{
      inCast = (String[])in;
    }catch( ClassCastException e ){
      throw new ClacksException( String.format( "Transformation expects java.lang.String[] not %s", in.getClass().toString() ), e );
    }

    // Only referenced positions must exist: with fields [a, b, c] and the template '{{ b }}',
    // requiredN is 2, so a two-element array passes.
    if( inCast.length < requiredN )
      throw new ClacksException( String.format( "Expected input array with at least %d elements, got only %d", requiredN, inCast.length ) );

    for( int i = 0; i < indices.length; ++i ){
      substitutes[i] = inCast[indices[i]];
    }

    return String.format( javaTemplate, substitutes );
  }

  private void identify( String template, List<String> sourceFields ){
    List<String> placeholders = JinjaUtil.extractExpressions( template );

    int n = placeholders.size();
    indices = new int[n];
    substitutes = new String[n];

    // Starting at -1 means a template with no placeholders gives requiredN 0 and accepts any
    // array.
    int maxIndex = -1;
    for( int i = 0; i < n; ++i ){
      // Unknown names fail at construction rather than on each message; a name listed twice in
      // sourceFields resolves to its first position.
      if( (indices[i] = sourceFields.indexOf( placeholders.get( i ) )) == -1 )
        throw new ClacksException( String.format( "Template references '%s', which is absent from the source fields", placeholders.get( i ) ) );
      if( indices[i] > maxIndex )
        maxIndex = indices[i];
    }

    // A literal percent sign is doubled so that String.format prints it as it is.
    javaTemplate = JinjaUtil.replaceExpressions( template.replace( "%", "%%" ), "%s" );

    requiredN = maxIndex + 1;
  }

}
