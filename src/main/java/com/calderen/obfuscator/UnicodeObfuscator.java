package com.calderen.obfuscator;

import com.calderen.util.IoUtil;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Maps each identifier of a list to one character, in list order from U+4E00, the first CJK
 * ideograph. Every such character is a letter, so a valid JavaScript identifier, and the same list
 * always gives the same mapping.
 */
public class UnicodeObfuscator
{
  private static final String FILTERS_PATH = "/calderen-identifiers-filter.dat";

  private static final char FIRST = '\u4E00';

  // Filled in place, never replaced: the filter and the servlets hold these objects.
  public static final LinkedHashMap<String, String> obfusMap   = new LinkedHashMap<String, String>( );
  public static final LinkedHashMap<String, String> reverseMap = new LinkedHashMap<String, String>( );

  public UnicodeObfuscator( ) throws IOException
  {
    this(IoUtil.getListFromStreamNoComments(new InputStreamReader(
        UnicodeObfuscator.class.getResourceAsStream(FILTERS_PATH), "UTF8")));
  }

  public UnicodeObfuscator(List<String> identifiers)
  {
    obfusMap.clear( );
    reverseMap.clear( );

    char c = FIRST;

    for (String identifier : identifiers)
    {
      String obfus = String.valueOf(c++);

      obfusMap.put(identifier, obfus);
      reverseMap.put(obfus, identifier);
    }
  }
}
