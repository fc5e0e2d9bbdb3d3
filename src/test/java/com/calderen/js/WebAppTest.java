package com.calderen.js;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.Test;

class WebAppTest extends WebAppTestBase
{
  static final String HELPER = "var 丂 = {\n  七: function (text) { return '[' + text + ']'; } \n};\n";

  /**
   * GREETER contains HELPER after a leading newline, so the Greeter script comes out with the
   * Helper script spliced in ahead of its own code.
   */
  static final String GREETER = "\n" + HELPER
      + "var 一 = {\n  丁: function (name) {\n    return 丂.七('Greeter says hello') + \" \" + name;\n  }\n};\n";

  final HttpClient client = newClient( );

  @Test
  void appPageIsIncludedWithItsCorsHeaderAndDotDotIsRefused( ) throws Exception
  {
    HttpResponse<byte[]> response = get(client, "/app/hello", null);
    assertEquals(200, response.statusCode( ));
    assertTrue(text(response).contains("Hello from the app page"));
    assertEquals("https://connect-api.humanapi.co", response.headers( ).firstValue("Access-Control-Allow-Origin").get( ));

    // %5C is an encoded backslash, so this path asks for ..\hello; it gets 404 instead of the
    // page.
    assertEquals(404, get(client, "/app/x%5C..%5Chello", null).statusCode( ));
  }

  @Test
  void stylesheetIsServedAsCss( ) throws Exception
  {
    HttpResponse<byte[]> response = get(client, "/css/main.css", null);
    assertTrue(response.headers( ).firstValue("Content-Type").get( ).startsWith("text/css"));
    assertTrue(text(response).contains("body {"));
  }

  @Test
  void singleScriptIsSplicedStrippedAndObfuscated( ) throws Exception
  {
    assertEquals(GREETER, text(get(client, "/js/Greeter.js", null)));
    assertEquals("", text(get(client, "/js/Outside.js", null)));
  }

  @Test
  void commentsGoAndTheCodeAroundThemStays( ) throws Exception
  {
    // Each removed comment leaves the code on both sides, and // inside a string literal is kept.
    assertEquals("var a = 1;  var b = 2;\nvar c = 3; \nvar d = 4;\nvar u = \"http://x\"; \nvar e = 5; \n", text(get(client, "/js/Comments.js", null)));
  }

  @Test
  void gzipIsSentEncodedAndAnExportAsAGzipFile( ) throws Exception
  {
    HttpResponse<byte[]> encoded = get(client, "/js/Helper.js", "gzip=true");
    assertEquals(HELPER, GzipCacheFilterTest.gunzip(encoded));
    assertTrue(encoded.headers( ).firstValue("Content-Type").get( ).startsWith("application/x-javascript"));

    HttpResponse<byte[]> export = get(client, "/jsc/Helper", "gzip=true&export=true");
    assertEquals("application/x-gzip", export.headers( ).firstValue("Content-Type").get( ));
    // The export is inflated directly, without gunzip's Content-Encoding check.
    assertEquals(HELPER + "\n", new String(new GZIPInputStream(new ByteArrayInputStream(export.body( ))).readAllBytes( ), StandardCharsets.UTF_8));
  }

  @Test
  void scriptsAreJoinedByCommaAndByObfuscatedCharacter( ) throws Exception
  {
    String joined = text(get(client, "/jsc/Helper,Greeter", null));
    assertEquals(HELPER + "\n" + GREETER + "\n", joined);
    // 丂一 lists the same two scripts in the same order by their characters, so the output must
    // equal the comma-joined /jsc result.
    assertEquals(joined, text(get(client, "/jso/丂一", null)));
  }

  @Test
  void developerSessionTurnsOnMinify( ) throws Exception
  {
    get(client, "/app/login", "groups=1&minify=true");
    String minified = text(get(client, "/jso/丂", null));
    // Minifying drops the line breaks and indentation inside the object literal.
    assertEquals("var 丂 = {七: function (text) { return '[' + text + ']'; }};\n", minified);

    get(client, "/app/login", "groups=2&minify=true");
    // The groups=2 session with minify=true still gets the unminified script.
    assertEquals(HELPER + "\n", text(get(client, "/jso/丂", null)));
  }
}
