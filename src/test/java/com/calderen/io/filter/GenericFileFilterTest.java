/*
 * Checks GenericFileFilter against a temp directory through both the FileFilter and the
 * FilenameFilter overloads of File.listFiles. An extension filter matches names regardless of case
 * and lets directories through until setAcceptDirectories(false), while the no-argument filter
 * accepts everything.
 */
package com.calderen.io.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GenericFileFilterTest
{
  static Set<String> names(File[] files)
  {
    return Arrays.stream(files).map(File::getName).collect(Collectors.toSet( ));
  }

  @Test
  void listsByExtensionDirectoriesBySettingAndEverythingByDefault(@TempDir Path dir) throws Exception
  {
    for (String name : new String[] { "a.txt", "B.TXT", "c.js", "README" })
      Files.writeString(dir.resolve(name), "x");
    Files.createDirectory(dir.resolve("sub"));
    File directory = dir.toFile( );

    // The extension is given with its dot and in upper case, yet "a.txt" still matches it.
    GenericFileFilter txt = new GenericFileFilter(".TXT");
    assertEquals(Set.of("a.txt", "B.TXT", "sub"), names(directory.listFiles((FileFilter) txt)));
    // After this call the FilenameFilter view also drops "sub".
    txt.setAcceptDirectories(false);
    assertEquals(Set.of("a.txt", "B.TXT"), names(directory.listFiles((FilenameFilter) txt)));

    // README has no extension and is still listed.
    assertEquals(Set.of("a.txt", "B.TXT", "c.js", "README", "sub"), names(directory.listFiles((FileFilter) new GenericFileFilter( ))));
  }
}
