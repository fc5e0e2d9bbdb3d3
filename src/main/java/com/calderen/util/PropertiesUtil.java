/*
 * Loads a Properties object from a file and writes one back to a file. Each stream is opened in
 * try-with-resources, so it is closed even when load or store throws.
 */
package com.calderen.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class PropertiesUtil
{
  public static Properties getProperties(File file) throws IOException
  {
    Properties properties = new Properties( );

    try (InputStream inputStream = new FileInputStream(file))
    {
      properties.load(inputStream);
    }

    return properties;
  }

  public static void savePropertiesToFile(File file, Properties properties) throws IOException
  {
    try (OutputStream outputStream = new FileOutputStream(file))
    {
      // A null comment writes no comment line of its own; store still writes its timestamp line.
      properties.store(outputStream, null);
    }
  }
}
