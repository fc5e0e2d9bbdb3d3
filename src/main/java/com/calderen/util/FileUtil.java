package com.calderen.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class FileUtil
{
  /**
   * The part of the file name after its last dot, without the dot, or "" when there is none.
   */
  public static String getFileExtension(File file)
  {
    String name = file.getName( );

    int index = name.lastIndexOf('.');

    return (index == -1) ? "" : name.substring(index + 1);
  }

  public static void writeStringToFileUtf8(String string, File file) throws IOException
  {
    Files.write(file.toPath( ), string.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Comments stripped by JsUtil's reader; log calls are kept.
   */
  public static String getFileNoCommentsAsString(File file) throws IOException
  {
    return new JsUtil(file.getParent( )).getFileNoCommentsAsString(file, true);
  }
}
