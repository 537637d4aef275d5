/*
 * Finds and replaces placeholders of the exact form '{{ name }}', with one space inside each brace
 * pair, using one shared pattern.
 */
package com.dorrezo.clacks.transform;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JinjaUtil{

  /**
   * The group allows word characters and whitespace, so '{{ first name }}' is captured as 'first
   * name'.
   */
  private static final Pattern expression = Pattern.compile( "\\{\\{ ([\\w\\s]+) \\}\\}" );

  public JinjaUtil(){
  }

  public static List<String> extractExpressions( String template ){
    List<String> expressions = new ArrayList<String>();
    Matcher matcher = expression.matcher( template );
    while( matcher.find() )
      expressions.add( matcher.group( 1 ) );
    // Names come back in template order, and a repeated name is kept once for each occurrence.
    return expressions;
  }

  public static String replaceExpressions( String template, String with ){
    // The replacement is a regex replacement string, so '$' or '\' in it would be treated
    // specially.
    return template.replaceAll( expression.toString(), with );
  }

}
