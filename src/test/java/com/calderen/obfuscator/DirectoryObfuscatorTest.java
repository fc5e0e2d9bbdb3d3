package com.calderen.obfuscator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DirectoryObfuscatorTest
{
  @Test
  void mainWritesTheTreeWithIdentifiersReplacedAndCommentsDropped(@TempDir Path dir) throws Exception
  {
    Path src = dir.resolve("src");
    Path out = dir.resolve("out");
    Files.createDirectories(src.resolve("Helper"));
    Files.writeString(src.resolve("Helper/Greeter.js"), "var Greeter = {\n  /* says hello */\n  sayHello: function (name) {\n"
        + "    return 'Greeter says hello ' + name; // comment\n  }\n};\n");
    Files.writeString(src.resolve("Helper/naming.properties"), "Greeter=x\n");
    Files.writeString(src.resolve(".hidden"), "x\n");
    // Open.js holds a block comment that closes, a URL inside a string, a line comment and a block
    // comment that never closes.
    Files.writeString(src.resolve("Open.js"), "var a = 1; /* opens\n and closes */ var b = 2;\nvar u = \"http://x\"; // link\nvar c = 3; /* never closed\nvar d = 4;\n");

    DirectoryObfuscator.main(new String[] { src.toString( ), out.toString( ) });

    // The Helper directory and Greeter.js come out renamed, Greeter is replaced inside the string
    // literal too, and all line breaks but the last are gone.
    assertEquals("var 一 = {    丁: function (name) {return '一 says hello ' + name;  }};\n", Files.readString(out.resolve("丂/一.js")));
    // The unclosed comment runs to the end of the file, so var d is dropped with it.
    assertEquals("var a = 1;  var b = 2;var u = \"http://x\";var c = 3; \n", Files.readString(out.resolve("Open.js")));
    assertFalse(Files.exists(out.resolve("丂/naming.properties")));
    assertFalse(Files.exists(out.resolve(".hidden")));
  }
}
