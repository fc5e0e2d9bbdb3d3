package com.calderen.util;

public class Text
{
  /**
   * Replaces every occurrence of pattern in text, quoted or not.
   */
  public static String replaceStrings(String text, String pattern, String replace)
  {
    return text.replace(pattern, replace);
  }
}
