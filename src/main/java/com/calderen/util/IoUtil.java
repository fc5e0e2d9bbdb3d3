package com.calderen.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

public class IoUtil
{
  private static final String COMMENT = "#";

  /**
   * Reads one entry a line, trimmed. Blank lines and lines starting with "#" are skipped. The reader
   * is closed.
   */
  public static List<String> getListFromStreamNoComments(Reader reader) throws IOException
  {
    List<String> list = new ArrayList<String>( );

    BufferedReader br = new BufferedReader(reader);

    String line;

    while ((line = br.readLine( )) != null)
    {
      line = line.trim( );

      if (line.isEmpty( ) || line.startsWith(COMMENT)) continue;

      list.add(line);
    }

    br.close( );

    return list;
  }
}
