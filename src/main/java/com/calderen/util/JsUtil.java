package com.calderen.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;

import javax.servlet.ServletContext;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class JsUtil 
{  
  @SuppressWarnings("unused")
  private static final String className = JsUtil.class.getSimpleName( );
  
  private static final Logger logger = LogManager.getLogger();

  /*******************************************************************************
   *                                Constants
   *******************************************************************************
   */

  private static final char CHAR_SPACE = ' ';

  /**
   * Only a leading space counts for startsWith(SPACE), so a line indented with a tab is not
   * trimmed by the readers that test this way.
   */
  private static final String SPACE   = " ";

  private static final String NEWLINE = "\n";
  
  /**
   * Found through singleCommentIndex rather than a plain indexOf, so a "//" after ':' is not
   * treated as a comment.
   */
  private static final String COMMENT_SINGLE = "//";
  
  private static final String COMMENT_OPEN = "/*";
  
  private static final String COMMENT_CLOSE = "*/";
  
  /**
   * An "@" as the first character of a trimmed line marks an include directive.
   */
  private static final String AT = "@";
  
  private static final String LEFT_PAREN  = "(";
  
  private static final String RIGHT_PAREN = ")";

  /**
   * Appended to the resolved class ID to form the file name of an included script.
   */
  public static final String DOT_JS  = ".js";
  
  private static final String EMPTY = "";
  
  /**
   * Any line holding this text is treated as a logging call; where it starts the trimmed line the
   * whole line is dropped.
   */
  private static final String CALDEREN_LOGGER_DOT = "Calderen.logger.";
  
  /**
   * Searched with its leading space, so the cut keeps the code before the call: "a();
   * Calderen.logger.x();" becomes "a();" after trim.
   */
  private static final String SPACE_CALDEREN_LOGGER_DOT = " Calderen.logger.";
  
  ServletContext servletContext = null;
  
  /**
   * Joined to the class ID with no separator added, so "js/" + "Foo" + ".js" gives "js/Foo.js".
   */
  private String                  javascriptClassesDirectory = null;

  /**
   * Each key is replaced by its value across the output, one key at a time in the map's insertion
   * order, so the order matters when one key contains another or a value contains a later key.
   */
  private LinkedHashMap<String, String> obfusMap          = null;
  /**
   * Looked up with the raw class ID from an include directive; a hit names the file to read and a
   * miss falls back to the raw ID.
   */
  private LinkedHashMap<String, String> reverseMap        = null;

  /*******************************************************************************
   *                             Class Constructor
   *******************************************************************************
   */

  public JsUtil(String javascriptClassesDirectory)
  {
    // Only the directory is set here; obfusMap stays null, so the substitution pass is skipped,
    // and include expansion needs reverseMap and servletContext, which also stay null.
    logger.debug("('" + javascriptClassesDirectory + "')");

    this.javascriptClassesDirectory  = javascriptClassesDirectory;
  }

  /**
   * Both maps are stored as given, so later changes the caller makes to them are seen by the
   * readers; the debug call reads size() on each map, so neither may be null.
   */
  public JsUtil(String javascriptClassesDirectory, LinkedHashMap<String, String> obfusMap, LinkedHashMap<String, String> reverseMap, ServletContext servletContext)
  {
    logger.debug("(javascriptClassesDirectory: '" + javascriptClassesDirectory + "', obfusMap: " + obfusMap.size( ) + ", reverseMap: " + reverseMap.size( ) + ", servletContext: " + servletContext + ")");

    this.javascriptClassesDirectory  = javascriptClassesDirectory;
    this.obfusMap  = obfusMap;
    this.reverseMap = reverseMap;

    this.servletContext = servletContext;

    logger.debug("obfusMap.size()   = " + obfusMap.size( ));
    logger.debug("reverseMap.size() = " + reverseMap.size( ));
  }

  /**
   * Replaces the directory and both maps for all later reads; servletContext keeps its value.
   */
  public void obfuscatorReloaded(String javascriptClassesDirectory, LinkedHashMap<String, String> obfusMap, LinkedHashMap<String, String> reverseMap)
  {
    this.javascriptClassesDirectory  = javascriptClassesDirectory;
    this.obfusMap  = obfusMap;
    this.reverseMap = reverseMap;
    
    logger.debug("obfusMap.size()   = " + obfusMap.size( ));
    logger.debug("reverseMap.size() = " + reverseMap.size( ));
  }

  /**
   * Has no includes flag, so it goes to the five-flag File overload rather than the single-pass
   * reader.
   */
  public String getFile(String fileName, boolean isMin, boolean isObfus, boolean isLog, boolean isComments) throws IOException
  {
    File file = new File(fileName);
    
    return getFile(file, isMin, isObfus, isLog, isComments);
  }
  
  /**
   * Goes to the single-pass reader, which also handles "@" include lines recursively.
   */
  public String getFile(String fileName, boolean isMin, boolean isObfus, boolean isLog, boolean isComments, boolean isIncludes) throws FileNotFoundException, IOException
  {
    return getFileAsString(new File(fileName), isMin, isObfus, isLog, isComments, isIncludes);
  }
  
  /**
   * With isMin, isComments selects getFileMinCommentsAsString or getFileNoCommentsAsString; both
   * join lines with no separator and end with a single newline.
   */
  public String getFile(File file, boolean isMin, boolean isObfus, boolean isLog, boolean isComments) throws FileNotFoundException, IOException
  {
    String code = null;
    
    if (isMin)
    {
      if (isComments) code = getFileMinCommentsAsString(file, isLog);
      else            code = getFileNoCommentsAsString(file, isLog);
    }
    else
    {
      code = getFileAsString(file, isLog, isComments);
      
      // With isComments the file is read through getFileAsString(file, isLog), which expands "@"
      // lines; otherwise getFileNoCommentsAsString strips comments and logging calls but does not
      // expand includes.
      if (isComments)
        code = getFileAsString(file, isLog);
      else
        code = getFileNoCommentsAsString(file, isLog);
    }
    
    // Each key rescans the whole text, so the work grows with the number of keys times the text
    // length. With {"alpha":"a1"}, "x.alpha = 'alpha'" becomes "x.a1 = 'alpha'".
    if (isObfus && obfusMap != null)
    {
      String fieldName;
      String fieldNameObfus;

      Set<String> keySet = obfusMap.keySet( );
      Iterator<String> iterator = keySet.iterator( );
      
      while (iterator.hasNext( )) 
      {
        fieldName = iterator.next( );
        
        fieldNameObfus = obfusMap.get(fieldName);

        code = replaceStringsInStringExceptQuotedStrings(code, fieldName, fieldNameObfus);
      }
    }

    return code;
  }
  
  public String getFileAsString(File file, boolean isMin, boolean isObfus, boolean isLog, boolean isComments, boolean isIncludes) throws FileNotFoundException, IOException
  {
    BufferedReader br =  new BufferedReader(new FileReader(file));
    
    StringBuilder stringBuilder = new StringBuilder( );
    
    String line;
    String test;
    
    int count = 0;
    
    int index;
    
    try
    {
      while((line = br.readLine( )) != null)
      {
        count++;

        test = line.trim( );
      
        // Trimming here, before the other steps, makes line and test hold the same text in min
        // mode.
        if (isMin)
        {
          if (test.equals(EMPTY)) continue;

          line = line.trim( );
        }
    
        // Remove log statement
        if (!isLog)
        {
          // The search runs on the trimmed text, but the cut below recomputes the position in
          // line, which may still have its leading spaces.
          index = test.indexOf(CALDEREN_LOGGER_DOT);
  
          if (index != -1)
          {
            // A line whose trimmed form starts with "Calderen.logger." is dropped. One where it
            // follows a space is cut just before it, so "  f(); Calderen.logger.debug(x);" becomes "
            // f(); ". Any other preceding character leaves the line as it is.
            if (index == 0) continue;
  
            // index is at least 1 here, so index - 1 is a valid position.
            char c = test.charAt(index - 1);
  
            if (c == CHAR_SPACE) line = line.substring(0, line.indexOf(CALDEREN_LOGGER_DOT));
          }
        }

        // Remove comments
        if (!isComments)
        {
          // Each search looks at what is left of the line.
          test = line.trim( );

          index = singleCommentIndex(test);
  
          if (index != -1)  // Found a single line comment 
          {
            if (index == 0) continue;
  
            // Since test is line trimmed, line.indexOf(test) is the count of leading whitespace;
            // adding it maps the trimmed position back. For "  a(); // x", index is 5 and the
            // offset 2, so line becomes "  a(); ".
            line = line.substring(0, line.indexOf(test) + index);
          }
  
          test = line.trim( );

          index = test.indexOf(COMMENT_OPEN);
  
          if (index != -1)  // Found multi-line open comment
          {
            int lengthBefore = line.length( );
          
            int indexOfClose = line.indexOf(COMMENT_CLOSE);
  
            if (indexOfClose == -1)  // Need to find the closing comment.  The code before it stays
            {
              String before = (index > 0) ? line.substring(0, line.indexOf(COMMENT_OPEN)) : EMPTY;

              while (indexOfClose == -1)
              {
                line = br.readLine();
  
                // A comment left open ends with the file.
                if (line == null) line = COMMENT_CLOSE;

                indexOfClose = line.indexOf(COMMENT_CLOSE);
  
              }
  
              int newIndex = indexOfClose + COMMENT_CLOSE.length( );
            
              if (newIndex == line.length( ) && index == 0) continue;
            
              line = before + line.substring(newIndex);
            }
            else
            {
              int newIndex = indexOfClose + COMMENT_CLOSE.length( );
            
              if (newIndex == line.length( ) && index == 0) continue;
            
              StringBuilder lineStringBuilder = new StringBuilder( );
            
              if (index > 0)
              {
                String before = line.substring(0, line.indexOf(COMMENT_OPEN));
              
                lineStringBuilder.append(before);
              }
            
              newIndex = indexOfClose + COMMENT_CLOSE.length( );
            
              if (lengthBefore > newIndex)
              {
                String after = line.substring(newIndex);
              
                lineStringBuilder.append(after);
              }
            
              line = lineStringBuilder.toString( );
            
            
            }
          }
        }

        if (isIncludes)
        {
          // When isComments is true, test is still the trimmed line from the top of the loop.
          index = test.indexOf(AT);

          if (index == 0)
          {
              String fileName = getIncludeFilePath(test);
            
              // The included file goes through this method again with the same flags, and its result
              // replaces the directive line, preceded by a newline. The "@" test uses the trimmed
              // line, taken after log and "//" comment stripping but before block comment stripping.
              String splicedCode = getFileAsString(new File(fileName), isMin, isObfus, isLog, isComments, isIncludes);
          
              stringBuilder.append(NEWLINE + splicedCode);
            
              continue;
          }
        }
      
      
        // Keep rolling and add to the StringBuilder
      
        if (isMin) stringBuilder.append(line.trim( ));
        else       stringBuilder.append(line + NEWLINE);
      }
    }
    finally
    {
      // Runs even when a read or a nested include fails, so the reader is closed on every path out
      // of the loop.
      br.close( );
    }
    
    String code = stringBuilder.toString( );
    
    // Included text was already substituted inside the recursive call and is substituted again
    // here as part of the whole result.
    if (isObfus && obfusMap != null)
    {
      String fieldName;
      String fieldNameObfus;

       
      logger.debug("obfusMap.size() = " + obfusMap.size( ));

      Set<String> keySet = obfusMap.keySet( );
      Iterator<String> iterator = keySet.iterator( );
      
      while (iterator.hasNext( )) 
      {
        fieldName = iterator.next( );
        
        fieldNameObfus = obfusMap.get(fieldName);

        code = replaceStringsInStringExceptQuotedStrings(code, fieldName, fieldNameObfus);
      }
    }


    return code;
  }
  
  /**
   * Copies text to a new builder, replacing each occurrence of pattern with replace unless the
   * scan decides it sits inside single quotes. Quote state is tracked by counting quote characters
   * in the text between matches. Matches are plain substrings, so key "alpha" also turns
   * "alphabet" into "a1bet".
   */
  public String replaceStringsInStringExceptQuotedStrings(String text, String pattern, String replace)
  {
    // A null result here also makes every later key in the callers' loops return null.
    if (text == null || pattern == null || replace == null) return null;

    StringBuilder stringBuilder = new StringBuilder( );
    
    int index = text.indexOf(pattern);

    // With no match the same text object is returned without copying.
    if (index == -1) return text;
    
    int beginIndex = 0;
    
    int singleQuoteCount = 0;
    int doubleQuoteCount = 0;
    
    boolean insideSingleQuotes = false;
    boolean insideDoubleQuotes = false;
    
    String substring;


    boolean foundInsideSingleQuote = false;
    
    char c;
    
    while (index != -1)
    {
      // Only the text between the previous match and this one is scanned for quotes; quote
      // characters inside the pattern itself are never counted.
      substring = text.substring(beginIndex, index);

      for (int i = 0; i < substring.length( ); i++)
      {
        c = substring.charAt(i);
      
        // Odd counts open and even counts close, and the counts carry over from earlier segments,
        // so state persists across matches.
        if (c == '\'')
        {
          singleQuoteCount++;
          
          if (singleQuoteCount % 2 == 0)
          {
            insideSingleQuotes   = false;
            foundInsideSingleQuote = false;
          }
          else
          {
            insideSingleQuotes = true;
            
          }
          
          
          // foundInsideSingleQuote records whether the last single quote appeared while a
          // double-quoted run was open, as an apostrophe in "it's" would.
          if (insideDoubleQuotes)
          {
            foundInsideSingleQuote = true;
          }
          else
          {
            foundInsideSingleQuote = false;
          }
        }
        if (c == '"')
        {
          doubleQuoteCount++;
          
          if (doubleQuoteCount % 2 == 0) 
          {
            insideDoubleQuotes = false;
          }
          else
          {
            insideDoubleQuotes = true;
          }
        }
      }
      
      
      if (insideSingleQuotes)
      {
        stringBuilder.append(substring);

        // A single quote opened inside double quotes does not protect the match, so "\"it's
        // alpha\"" still gets the replacement.
        if (foundInsideSingleQuote) stringBuilder.append(replace);
        else                        stringBuilder.append(pattern);
      }
      else
      {
        // Text inside double quotes also lands here, so "\"alpha\"" becomes "\"a1\""; only
        // single-quoted runs keep the pattern.
        stringBuilder.append(substring);
        stringBuilder.append(replace);
      }
      
      // Moves past the whole match, so replaced text is never rescanned and matches cannot
      // overlap: pattern "aa" in "aaa" is replaced once.
      beginIndex = beginIndex + substring.length( ) + pattern.length( );
      
      index = text.indexOf(pattern, beginIndex);
    }
    
    // The text after the last match is copied unchanged.
    stringBuilder.append(text.substring(beginIndex));
    
    return stringBuilder.toString( );
  }
  
  public String getFileAsString(String fileName) throws IOException
  {
    return getFileAsString(new File(fileName));
  }
  
  /**
   * Copies the file with "\n" after every line, since readLine drops line endings; an empty file
   * gives "".
   */
  public String getFileAsString(File file) throws IOException
  {
    BufferedReader in = new BufferedReader(new FileReader(file));

    StringBuilder stringBuilder = new StringBuilder( );

    String line;

    while((line = in.readLine( )) != null)
    {
      stringBuilder.append(line + NEWLINE);
    }

    in.close( );

    return stringBuilder.toString( );
  }

  public String getFileMinAsString(String fileName) throws IOException
  {
    return getFileMinAsString(new File(fileName));
  }
  
  /**
   * Joins all lines with no separator and no final newline, trimming only lines that start with a
   * space, so "a;" and "  b;" become "a;b;".
   */
  public String getFileMinAsString(File file) throws IOException
  {
    StringBuilder stringBuilder = new StringBuilder( );

    BufferedReader in = new BufferedReader(new FileReader(file));

    String line;

    while((line = in.readLine( )) != null)
    {
      if (line.startsWith(SPACE))
      {
        line = line.trim( );

        stringBuilder.append(line);
      }
      else
      {
        stringBuilder.append(line);
      }
    }

    in.close( );

    return stringBuilder.toString( );
  }

  /**
   * Applies the same logging-call rules as the six-flag reader and keeps every other line with
   * "\n" after it.
   */
  public String getFileNoLogAsString(File file) throws IOException
  {
    BufferedReader in = new BufferedReader(new FileReader(file));

    StringBuilder stringBuilder = new StringBuilder( );

    String line;
    String test;

    int index;

    while((line = in.readLine( )) != null)
    {
      test = line.trim( );

      index = test.indexOf(CALDEREN_LOGGER_DOT);

      if (index != -1)
      {
        if (index == 0) continue;

        char c = test.charAt(index - 1);

        if (c == CHAR_SPACE) line = line.substring(0, line.indexOf(CALDEREN_LOGGER_DOT));
      }
      
      stringBuilder.append(line + NEWLINE);
    }

    in.close( );

    return stringBuilder.toString( );
  }

  public String getFileAsString(String fileName, boolean isLog) throws FileNotFoundException, IOException
  {
    return getFileAsString(new File(fileName), isLog);
  }
  
  /**
   * Comments are untouched; isLog only chooses whether logging calls are cut before "@" lines are
   * expanded.
   */
  public String getFileAsString(File file, boolean isLog) throws IOException
  {
    if (isLog) return getFileIncludesAsString(file);
    else       return getFileIncludesNoLogAsString(file);
  }

  public String getFileAsString(String fileName, boolean isLog, boolean isComments) throws FileNotFoundException, IOException
  {
    return getFileAsString(new File(fileName), isLog, isComments);
  }
  
  /**
   * With isLog the File readers keep logging calls; without it the one-argument min readers cut
   * calls that follow a space. All four join lines with no separator and end with one "\n".
   */
  public String getFileAsString(File file, boolean isLog, boolean isComments) throws IOException
  {
    String code;
    
    if (isLog)
    {
      if (isComments) code = getFileCommentsAsString(file, true);
      else            code = getFileNoCommentsAsString(file, true);
    }
    else
    {
      if (isComments) code = getFileMinCommentsAsString(file);
      else            code = getFileMinNoCommentsAsString(file);
    }

    return code;
  }
  
  /**
   * Each line whose trimmed form starts with "@" is replaced by the included file's contents,
   * which getServerSideInclude expands the same way, so nested includes recurse; other lines are
   * kept with "\n".
   */
  public String getFileIncludesAsString(File file) throws IOException
  {
    BufferedReader in = new BufferedReader(new FileReader(file));

    StringBuilder stringBuilder = new StringBuilder( );

    String line;
    String test;

    int index;

    try
    {
      while((line = in.readLine( )) != null)
      {
        test = line.trim( );

        index = test.indexOf(AT);

        if (index != -1 && index == 0)
        {
          String code = getServerSideInclude(test);

          stringBuilder.append(code + NEWLINE);
        }
        else
        {
          stringBuilder.append(line + NEWLINE);
        }
      }
    }
    finally
    {
      in.close( );
    }

    return stringBuilder.toString( );
  }

  /**
   * A line holding a logging call is never checked as an include, since the "@" test is in the
   * else branch. Included files go through getFileIncludesAsString, so their logging calls are
   * kept.
   */
  public String getFileIncludesNoLogAsString(File file) throws IOException
  {
    BufferedReader in = new BufferedReader(new FileReader(file));

    StringBuilder stringBuilder = new StringBuilder( );

    String line;
    String test;

    int index;

    try
    {
      while((line = in.readLine( )) != null)
      {
        test = line.trim( );

        index = test.indexOf(CALDEREN_LOGGER_DOT);
      
        if (index != -1)
        {
          if (index == 0) continue;

          char c = test.charAt(index - 1);

          if (c == CHAR_SPACE) line = line.substring(0, line.indexOf(CALDEREN_LOGGER_DOT));
        }
        else
        {
          index = test.indexOf(AT);

          if (index != -1 && index == 0)
          {
            String code = getServerSideInclude(test);

            stringBuilder.append(code + NEWLINE);

            continue;
          }
        }

        stringBuilder.append(line + NEWLINE);
      }
    }
    finally
    {
      in.close( );
    }

    return stringBuilder.toString( );
  }

  public String getFileMinNoCommentsAsString(String fileName) throws IOException
  {
    return getFileMinNoCommentsAsString(new File(fileName));
  }
  
  public String getFileMinNoCommentsAsString(File file) throws IOException
  {
    int index;
    int newIndex;
    int indexOfSingleComment;
    int indexOfOpenedComment;
    int indexOfClosedComment;
    
    StringBuilder stringBuilder = new StringBuilder(100000);

    BufferedReader br = new BufferedReader(new FileReader(file));

    String line;

    int lineNumber = 0;

    while((line = br.readLine( )) != null)
    {
      lineNumber++;

      /**********************************
      *  Remove blank / empty lines
      ***********************************
      */
      
      if (line.equals(EMPTY)) continue;

      /**********************************
      *  Get rid of leading spaces
      ***********************************
      */
      
      if (line.startsWith(SPACE)) line = line.trim( );


      /**********************************
      *  Remove single-line comments
      ***********************************
      */
      
      indexOfSingleComment = singleCommentIndex(line);
      
      if (indexOfSingleComment != -1) 
      {
        if (indexOfSingleComment == 0) continue;
        
        // The code before "//" is kept and trimmed, so "a(); // x" becomes "a();".
        line = line.substring(0, indexOfSingleComment).trim( );
      }

      /**********************************
      * Remove multi-line comments
      ***********************************
      */
      
      indexOfOpenedComment = line.indexOf(COMMENT_OPEN);
      
      if (indexOfOpenedComment != -1)
      {
        indexOfClosedComment = line.indexOf(COMMENT_CLOSE);
        
        if (indexOfClosedComment == -1)
        {
          // The code before the comment stays.
          String before = line.substring(0, indexOfOpenedComment);

          while (indexOfClosedComment == -1)
          {
            line = br.readLine( );
            
            // A comment left open ends with the file.
            if (line == null) line = COMMENT_CLOSE;

            indexOfClosedComment = line.indexOf(COMMENT_CLOSE);
          }
          
          index = line.length( );
          
          newIndex = indexOfClosedComment + COMMENT_CLOSE.length( );
          
          if (index == newIndex && before.trim( ).isEmpty( )) continue;
          
          line = before + line.substring(newIndex, index);
        }
        else
        {
          if (indexOfClosedComment == 0) continue;
          
          StringBuilder lineStringBuilder = new StringBuilder( );
          
          if (indexOfOpenedComment > 0)
          {
            String before = line.substring(0, indexOfOpenedComment);
            
            lineStringBuilder.append(before);
          }
          
          index = line.length( );
          
          newIndex = indexOfClosedComment + COMMENT_CLOSE.length( );
          
          if (index > newIndex)
          {
            String after = line.substring(newIndex);
            
            lineStringBuilder.append(after);
          }
          
          line = lineStringBuilder.toString( );
        }
      }

      /**********************************
      *  Remove left over leading spaces
      ***********************************
      */
      
      if (line.startsWith(SPACE)) line = line.trim( );

      index = line.indexOf(SPACE_CALDEREN_LOGGER_DOT);

      if (index != -1)
      {
        if (index == 0) continue;
        
        line = line.substring(0, index).trim( );
      }

      stringBuilder.append(line);
    }

    // The output is a single line, so this newline is the only one in the result.
    stringBuilder.append(NEWLINE);

    br.close( );

    return stringBuilder.toString( );
  }

  public String getFileMinCommentsAsString(String fileName) throws IOException
  {
    return getFileMinCommentsAsString(new File(fileName));
  }
  
  /**
   * Keeps comments and only trims, drops empty lines and cuts logging calls that follow a space,
   * joining all lines with no separator.
   */
  public String getFileMinCommentsAsString(File file) throws IOException
  {
    int index;
    
    StringBuilder stringBuilder = new StringBuilder(100000);

    BufferedReader br = new BufferedReader(new FileReader(file));

    String line;

    int lineNumber = 0;

    while((line = br.readLine( )) != null)
    {
      lineNumber++;

      /**********************************
      *  Remove blank / empty lines
      ***********************************
      */
      
      if (line.equals(EMPTY)) continue;

      /**********************************
      *  Get rid of leading spaces
      ***********************************
      */
      
      if (line.startsWith(SPACE)) line = line.trim( );

      index = line.indexOf(SPACE_CALDEREN_LOGGER_DOT);

      if (index != -1)
      {
        if (index == 0) continue;
        
        line = line.substring(0, index).trim( );
      }

      stringBuilder.append(line);
    }

    stringBuilder.append(NEWLINE);

    br.close( );

    return stringBuilder.toString( );
  }

  public String getFileMinCommentsAsString(String fileName, boolean isLog) throws IOException
  {
    return getFileMinCommentsAsString(new File(fileName), isLog);
  }
  
  /**
   * Like the one-argument version, but logging calls are cut only when isLog is false and are
   * found without the leading space in the pattern.
   */
  public String getFileMinCommentsAsString(File file, boolean isLog) throws IOException
  {
    logger.debug("getFileMinCommentsAsString(file:" + file + ", isLog:" + isLog + ")");
    
    BufferedReader br = new BufferedReader(new FileReader(file));

    StringBuilder stringBuilder = new StringBuilder( );

    String line;

    int index;

    while((line = br.readLine( )) != null)
    {
      /**********************************
       *  Remove blank / empty lines
       ***********************************
       */

      if (line.equals(EMPTY)) continue;

      /**********************************
       *  Get rid of leading spaces
       ***********************************
       */

      if (line.startsWith(SPACE)) line = line.trim( );

     
      /**********************************
       *  Remove 'Calderen.logger' statements
       ***********************************
       */
        
      if (!isLog)
      {
        index = line.indexOf(CALDEREN_LOGGER_DOT);
  
        if (index != -1)
        {
          if (index == 0) continue;
  
          char c = line.charAt(index - 1);
  
          // A call after a non-space character stays, so "a();Calderen.logger.x()" is kept whole.
          if (c == CHAR_SPACE) line = line.substring(0, index).trim( );
        }
      }
        
      stringBuilder.append(line);
    }

    stringBuilder.append(NEWLINE);

    br.close( );

    return stringBuilder.toString( );
  }

  public String getFileMinNoCommentsAsString(String fileName, boolean isLog) throws IOException
  {
    return getFileMinNoCommentsAsString(new File(fileName), isLog);
  }
  
  /**
   * Follows the same steps as the one-argument version, but the logging step runs only when isLog
   * is false. It runs after comment stripping, so a call inside a comment has already been
   * removed.
   */
  public String getFileMinNoCommentsAsString(File file, boolean isLog) throws IOException
  {
    logger.debug("getFileMinNoCommentsAsString(file:" + file + ", isLog:" + isLog + ")");

    int index;
    int newIndex;
    int indexOfSingleComment;
    int indexOfOpenedComment;
    int indexOfClosedComment;
    
    BufferedReader br =  new BufferedReader(new FileReader(file));
    
    StringBuilder stringBuilder = new StringBuilder( );

    String line;

    while ((line = br.readLine( )) != null)
    {
      /**********************************
      *  Remove blank / empty lines
      ***********************************
      */
      
      if (line.equals(EMPTY)) continue;

      /**********************************
      *  Get rid of leading spaces
      ***********************************
      */
      
      if (line.startsWith(SPACE)) line = line.trim( );


      /**********************************
      *  Remove single-line comments
      ***********************************
      */
      
      indexOfSingleComment = singleCommentIndex(line);
      
      if (indexOfSingleComment != -1) 
      {
        if (indexOfSingleComment == 0) continue;
        
        line = line.substring(0, indexOfSingleComment).trim( );
      }

      /**********************************
      * Remove multi-line comments
      ***********************************
      */
      
      indexOfOpenedComment = line.indexOf(COMMENT_OPEN);
      
      if (indexOfOpenedComment != -1)
      {
        indexOfClosedComment = line.indexOf(COMMENT_CLOSE);
        
        if (indexOfClosedComment == -1)
        {
          // The code before the comment stays.
          String before = line.substring(0, indexOfOpenedComment);

          while (indexOfClosedComment == -1)
          {
            line = br.readLine( );
            
            // A comment left open ends with the file.
            if (line == null) line = COMMENT_CLOSE;

            indexOfClosedComment = line.indexOf(COMMENT_CLOSE);
          }
          
          index = line.length( );
          
          newIndex = indexOfClosedComment + COMMENT_CLOSE.length( );
          
          if (index == newIndex && before.trim( ).isEmpty( )) continue;
          
          line = before + line.substring(newIndex, index);
        }
        else
        {
          if (indexOfClosedComment == 0) continue;
          
          StringBuilder lineStringBuilder = new StringBuilder( );
          
          if (indexOfOpenedComment > 0)
          {
            String before = line.substring(0, indexOfOpenedComment);
            
            lineStringBuilder.append(before);
          }
          
          index = line.length( );
          
          newIndex = indexOfClosedComment + COMMENT_CLOSE.length( );
          
          if (index > newIndex)
          {
            String after = line.substring(newIndex);
            
            lineStringBuilder.append(after);
          }
          
          line = lineStringBuilder.toString( );
        }
      }

      /**********************************
      *  Remove left over leading spaces
      ***********************************
      */
      
      if (line.startsWith(SPACE)) line = line.trim( );
        
      if (!isLog)
      {
        index = line.indexOf(CALDEREN_LOGGER_DOT);
  
        if (index != -1)
        {
          if (index == 0) continue;
  
          char c = line.charAt(index - 1);
  
          if (c == CHAR_SPACE) line = line.substring(0, index).trim( );
        }
      }
        
      stringBuilder.append(line);
    }

    stringBuilder.append(NEWLINE);

    br.close( );

    return stringBuilder.toString( );
  }
  
  /**
   * Goes to getFileMinNoCommentsAsString, so lines are trimmed and empty ones dropped, unlike the
   * File overload below, which leaves lines untrimmed.
   */
  public String getFileNoCommentsAsString(String fileName, boolean isLog) throws IOException
  {
    return getFileMinNoCommentsAsString(new File(fileName), isLog);
  }
  
  /**
   * Strips comments and, when isLog is false, logging calls, without trimming code lines; lines
   * are still joined with no separator and one final "\n".
   */
  public String getFileNoCommentsAsString(File file, boolean isLog) throws IOException
  {
    BufferedReader br = new BufferedReader(new FileReader(file));

    StringBuilder stringBuilder = new StringBuilder( );

    String line;
    String test;

    int indexOfSingleComment;
    int indexOfOpenedComment;
    int indexOfClosedComment;
    int indexOfLogStatement;

    int lineNumber = 0;

    while((line = br.readLine( )) != null)
    {
      lineNumber++;

      test = line.trim( );

      indexOfSingleComment = singleCommentIndex(test);

      if (indexOfSingleComment != -1)
      {
        if (indexOfSingleComment == 0) continue;

        // Adding the leading-whitespace count maps the position in test back to line before the
        // cut.
        line = line.substring(0, line.indexOf(test) + indexOfSingleComment).trim( );
      }

      indexOfOpenedComment = line.indexOf(COMMENT_OPEN);

      if (indexOfOpenedComment != -1)  // Found multi-line opened comment
      {
        indexOfClosedComment = line.indexOf(COMMENT_CLOSE);

        if (indexOfClosedComment == -1)  // Need to find the closing comment.  The code before it stays
        {
          String before = line.trim( ).startsWith(COMMENT_OPEN) ? EMPTY : line.substring(0, indexOfOpenedComment);

          while (indexOfClosedComment == -1)
          {
            line = br.readLine();

            // A comment left open ends with the file.
            if (line == null) line = COMMENT_CLOSE;

            indexOfClosedComment = line.indexOf(COMMENT_CLOSE);

          }

          int length = line.length( );

          int newIndex = indexOfClosedComment + COMMENT_CLOSE.length( );

          if (length == newIndex && before.isEmpty( )) continue;

          line = before + line.substring(newIndex, length);
        }
        else    
        {
          if (indexOfClosedComment == 0) continue;

          StringBuilder lineStringBuilder = new StringBuilder( );

          if (indexOfOpenedComment > 0)
          {
            String before = line.substring(0, indexOfOpenedComment);

            lineStringBuilder.append(before);
          }

          int length = line.length( );

          int newIndex = indexOfClosedComment + COMMENT_CLOSE.length( );

          if (length > newIndex)
          {
            String after = line.substring(newIndex);

            lineStringBuilder.append(after);
          }

          line = lineStringBuilder.toString( );
        }
      }

      if (!isLog)
      {
        indexOfLogStatement = line.indexOf(CALDEREN_LOGGER_DOT);

        if (indexOfLogStatement != -1)
        {
          if (indexOfLogStatement == 0) continue;

          char c = line.charAt(indexOfLogStatement - 1);

          if (c == CHAR_SPACE) line = line.substring(0, indexOfLogStatement).trim( );
        }
      }

      stringBuilder.append(line);
    }

    stringBuilder.append(NEWLINE);

    br.close( );

    return stringBuilder.toString( );
  }

  /**
   * Goes to getFileMinCommentsAsString, so lines are trimmed and empty ones dropped, unlike the
   * File overload below.
   */
  public String getFileCommentsAsString(String fileName, boolean isLog) throws IOException
  {
    return getFileMinCommentsAsString(new File(fileName), isLog);
  }
  
  /**
   * Keeps comments and indentation, and only cuts logging calls when isLog is false; lines are
   * joined with no separator and one final "\n".
   */
  public String getFileCommentsAsString(File file, boolean isLog) throws IOException
  {
    BufferedReader br = new BufferedReader(new FileReader(file));

    StringBuilder stringBuilder = new StringBuilder( );

    String line;

    int indexOfLogStatement;

    int lineNumber = 0;

    while((line = br.readLine( )) != null)
    {
      lineNumber++;

      if (!isLog)
      {
        indexOfLogStatement = line.indexOf(CALDEREN_LOGGER_DOT);

        if (indexOfLogStatement != -1)
        {
          if (indexOfLogStatement == 0) continue;

          // indexOfLogStatement is at least 1 here, so index - 1 is a valid position.
          char c = line.charAt(indexOfLogStatement - 1);

          if (c == CHAR_SPACE) line = line.substring(0, indexOfLogStatement).trim( );
        }
      }

      stringBuilder.append(line);
    }

    stringBuilder.append(NEWLINE);

    br.close( );

    return stringBuilder.toString( );
  }

  /**
   * The first "//" in text that does not follow ':', as a web address's does, or -1. A comment may
   * still follow a web address on the same line.
   */
  private static int singleCommentIndex(String text)
  {
    int index = text.indexOf(COMMENT_SINGLE);

    while (index > 0 && text.charAt(index - 1) == ':')
      index = text.indexOf(COMMENT_SINGLE, index + COMMENT_SINGLE.length( ));

    return index;
  }

  private String getServerSideInclude(String test) throws IOException
  {
    logger.debug("getServerSideInclude('" + test + "')");

    // The first "(" and the first ")" on the line bound the class ID.
    int indexOfLeftParen  = test.indexOf(LEFT_PAREN);
    int indexOfRightParen = test.indexOf(RIGHT_PAREN);

    // Adjust for quotes.  ie.  '<Class ID>'  ==> <Class ID>
    String rawClassId = test.substring(indexOfLeftParen + 2, indexOfRightParen - 1);  // Remove quotes

    String classId = reverseMap.get(rawClassId);
    
    if (classId == null) classId = rawClassId; 
    
    logger.debug(rawClassId + " = " + classId);
  
    // With reverseMap mapping "Foo" to "Bar", the name is javascriptClassesDirectory + "Bar.js".
    String fileName = javascriptClassesDirectory + classId + DOT_JS;

    String fullPath = servletContext.getRealPath(fileName);

    // The included file is expanded by getFileIncludesAsString, so its own "@" lines recurse and
    // its logging calls are kept.
    String code = getFileIncludesAsString(new File(fullPath));

    return code;
  }

  /**
   * Parses and resolves the directive the same way as getServerSideInclude but returns only the
   * path, so the six-flag getFileAsString can read the file with its own flags.
   */
  private String getIncludeFilePath(String test) throws IOException
  {
    int indexOfLeftParen  = test.indexOf(LEFT_PAREN);
    int indexOfRightParen = test.indexOf(RIGHT_PAREN);

    // Adjust for quotes.  ie.  '<Class ID>'  ==> <Class ID>
    String rawClassId = test.substring(indexOfLeftParen + 2, indexOfRightParen - 1);  // Remove quotes

    String classId = reverseMap.get(rawClassId);
    
    if (classId == null) classId = rawClassId;
  
    String fileName = javascriptClassesDirectory + classId + DOT_JS;

    String fullPath = servletContext.getRealPath(fileName);
    
    logger.debug("fileNameAbsolute = " + fullPath);

    return fullPath;
  }

}
