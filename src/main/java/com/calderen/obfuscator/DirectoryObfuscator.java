package com.calderen.obfuscator;

import com.calderen.util.FileUtil;
import com.calderen.util.IoUtil;
import com.calderen.util.Text;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DirectoryObfuscator {

  private static final String className = DirectoryObfuscator.class
      .getSimpleName();
  private static final Logger logger = LogManager.getLogger();

  private static final String UTF8 = "UTF8";
  private static final String DOT = ".";

  private static Map obfusMap;
  private static FileFilter filter = null;
  private static File baseDir = null;
  private static File outputDir = null;
  private static File srcDir = null;
  /**
   * Names are matched exactly, at any depth of the tree.
   */
  static String[] excludes = { "naming.properties" };

  // Skips hidden files and excluded file names
  static {
    filter = new FileFilter() {
      @Override
      public boolean accept(final File f) {
        // Hidden directories are rejected too, so they are never descended into.
        if (f.getName().startsWith("."))
          return false;
        for (int i = 0; i < excludes.length; i++) {
          if (f.getName().equals(excludes[i]))
            return false;
        }
        return true;
      }
    };
  }

  public static void obfuscateDirectory(final File dir) {
    logger.debug(className + ".obfuscateDirectory(" + dir + ")");
    File[] files;
    files = dir.listFiles(filter);
    logger.debug("files.length = " + files.length);

    // An exception from one entry ends this loop, skipping its remaining siblings, but the parent
    // directory's walk goes on.
    try {
      for (int i = 0; i < files.length; i++) {
        if (files[i].isDirectory())
          obfuscateDirectory(files[i]);
        else
          obfuscateFile(files[i]);
      }
    } catch (final Exception e) {
      e.printStackTrace();
    }
  }

  public static void obfuscateFile(final File file) throws IOException,
      Exception {
    logger.debug(className + ".obfuscateFile(" + file + ")");

    // Get the path of this file and obfuscate that
    // Ex: path to file = outputDir + filePath
    final String absolutePath = file.getAbsolutePath();
    final String absolutePathSrc = srcDir.getAbsolutePath();
    final int absolutePathSrcLength = absolutePathSrc.length();
    // The file must lie under srcDir: cutting off srcDir's path leaves the relative part with its
    // leading separator, e.g. "/a/src/x/Y.java" minus "/a/src" gives "/x/Y.java".
    final String filePath = absolutePath.substring(absolutePathSrcLength);
    logger.debug("absolutePath = " + absolutePath);
    logger.debug("absolutePathSrc = " + absolutePathSrc);
    logger.debug("filePath = " + filePath);
    String filePathObfus = filePath;

    // Get file name of source file
    final String fileName = file.getName();
    String obfuscatedFileName = fileName;
    logger.debug("fileName = " + fileName + ", file.getAbsolutePath() = "
        + file.getAbsolutePath());

    // Get contents of file
    String obfuscatedContents = FileUtil.getFileNoCommentsAsString(file);

    // Iterate over all identifiers in map
    Set keySet = obfusMap.keySet();
    Iterator iterator = keySet.iterator();
    while (iterator.hasNext()) {

      // Each replacement runs on the output of the earlier ones, so the map's key order decides
      // the result when names overlap.
      final String fieldName = (String) iterator.next();
      final String fieldNameObfus = (String) obfusMap.get(fieldName);

      // Replace it in file name
      obfuscatedFileName = Text.replaceStrings(obfuscatedFileName, fieldName,
          fieldNameObfus);

      // Replace it in file contents and path
      try {
        // Replace it in file contents
        obfuscatedContents = Text.replaceStrings(obfuscatedContents, fieldName,
            fieldNameObfus);

        // Replace it in filePathObfus
        filePathObfus = Text.replaceStrings(filePathObfus, fieldName,
            fieldNameObfus);

      } catch (Exception e) {
        // A failed key leaves the earlier replacements in place and moves on to the next key.
        e.printStackTrace();
      }
    }

    // Determine output file
    final String outputPath = outputDir.getAbsolutePath();
    // Plain concatenation works because filePathObfus keeps the leading separator, so "/out" plus
    // "/x/Y.java" gives "/out/x/Y.java".
    final String newPath = outputPath + filePathObfus;
    final File newFile = new File(newPath);
    // The parent must exist before createNewFile can make the file.
    if (!newFile.getParentFile().exists())
      newFile.getParentFile().mkdirs();
    if (!newFile.exists())
      newFile.createNewFile();

    // Write obfuscated contents
    FileUtil.writeStringToFileUtf8(obfuscatedContents, newFile);
  }

  /**
   * The main method to run for the script.
   * 
   * @param args source directory and output directory
   * @throws IOException
   */
  public static void main(final String[] args) throws IOException {
    logger.debug(className + ".main(args): args[0] = " + args[0]);
    List<String> filterList;
    // The leading slash makes the resource path start at the classpath root.
    final String filtersPath = "/calderen-identifiers-filter.dat";

    try {

      // Load identifier filters
      filterList = IoUtil.getListFromStreamNoComments(new InputStreamReader(
          DirectoryObfuscator.class.getResourceAsStream(filtersPath), "UTF8"));
      logger.debug("filterList.size() = " + filterList.size());

      // Build identifier map
      new UnicodeObfuscator(filterList);
      obfusMap = UnicodeObfuscator.obfusMap;
      logger.debug("obfusMap.size() = " + obfusMap.size());

      // Set source and output dirs
      srcDir = new File(args[0]);
      outputDir = new File(args[1]);

      // Obfus all code in given dir
      obfuscateDirectory(new File(args[0]));
    } catch (final Exception e) {
      e.printStackTrace();
    }
  }
}
