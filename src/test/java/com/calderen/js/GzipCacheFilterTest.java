/*
 * Exercises the gzip cache filter on /jso through the shared embedded server. A first gzip request
 * builds an entry, a repeat is served from memory with ETag and Last-Modified, a conditional
 * request gets 304, and after the filter restarts the same ETag comes back from the file cache. It
 * also checks that a 304 leaves nothing stale behind, that a developer session with cache=false
 * gets plain output, and that an administrator can force a rebuild with recache=true.
 */
package com.calderen.js;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

import org.eclipse.jetty.servlet.FilterHolder;
import org.junit.jupiter.api.Test;

class GzipCacheFilterTest extends WebAppTestBase
{
  /**
   * Asserts the gzip Content-Encoding first, so a plain body fails here rather than inside
   * GZIPInputStream.
   */
  static String gunzip(HttpResponse<byte[]> response) throws Exception
  {
    assertEquals("gzip", response.headers( ).firstValue("Content-Encoding").get( ));
    return new String(new GZIPInputStream(new ByteArrayInputStream(response.body( ))).readAllBytes( ), StandardCharsets.UTF_8);
  }

  static HttpResponse<byte[]> getGzip(HttpClient client, String path, String query, String... headers) throws Exception
  {
    // The array holds flat name/value pairs, as get expects: one extra pair gives
    // [Accept-Encoding, gzip, name, value].
    String[] all = new String[headers.length + 2];
    all[0] = "Accept-Encoding";
    all[1] = "gzip";
    System.arraycopy(headers, 0, all, 2, headers.length);
    return get(client, path, query, all);
  }

  @Test
  void gzipResponseIsWholeThenServedFromMemoryAndFromFile( ) throws Exception
  {
    HttpClient client = newClient( );
    String script = WebAppTest.HELPER + "\n";

    // The body equals what WebAppTest expects from /jsc/Helper, including the newline after the
    // script.
    assertEquals(script, gunzip(getGzip(client, "/jso/丂", null)));

    HttpResponse<byte[]> fromMemory = getGzip(client, "/jso/丂", null);
    assertEquals(script, gunzip(fromMemory));
    String etag = fromMemory.headers( ).firstValue("ETag").get( );
    String lastModified = fromMemory.headers( ).firstValue("Last-Modified").get( );
    assertEquals(304, getGzip(client, "/jso/丂", null, "If-Modified-Since", lastModified).statusCode( ));

    // A new filter instance, with an empty memory cache, over the same temp directory.
    FilterHolder holder = context.getServletHandler( ).getFilter("JavascriptGzipMemoryAndFileCacheFilter");
    holder.stop( );
    holder.start( );
    holder.initialize( );
    HttpResponse<byte[]> fromFile = getGzip(client, "/jso/丂", null);
    assertEquals(script, gunzip(fromFile));
    // An equal ETag after the restart shows the copy read from the file matches the one served
    // from memory.
    assertEquals(etag, fromFile.headers( ).firstValue("ETag").get( ));
  }

  @Test
  void notModifiedResponseIsNotCached( ) throws Exception
  {
    HttpClient client = newClient( );
    // A date far ahead answers 304 at once; the next request must still get both scripts, so the
    // 304 was not stored as the entry.
    assertEquals(304, getGzip(client, "/jso/一丂", null, "If-Modified-Since", "Fri, 01 Jan 2100 00:00:00 GMT").statusCode( ));
    assertEquals(WebAppTest.GREETER + "\n" + WebAppTest.HELPER + "\n", gunzip(getGzip(client, "/jso/一丂", null)));
  }

  @Test
  void developerSkipsAndAdministratorRebuildsTheCache( ) throws Exception
  {
    String script = WebAppTest.GREETER + "\n";
    HttpClient developer = newClient( );
    get(developer, "/app/login", "groups=1&cache=false");
    HttpResponse<byte[]> plain = getGzip(developer, "/jso/一", null);
    assertFalse(plain.headers( ).firstValue("Content-Encoding").isPresent( ));
    assertEquals(script, text(plain));

    HttpClient administrator = newClient( );
    get(administrator, "/app/login", "groups=2");
    getGzip(administrator, "/jso/一", null);
    // Only the memory cache sets an ETag; a rebuilt entry comes without one.
    assertTrue(getGzip(newClient( ), "/jso/一", "recache=true").headers( ).firstValue("ETag").isPresent( ));
    HttpResponse<byte[]> rebuilt = getGzip(administrator, "/jso/一", "recache=true");
    assertFalse(rebuilt.headers( ).firstValue("ETag").isPresent( ));
    assertEquals(script, gunzip(rebuilt));
  }
}
