package com.calderen.js;

import java.net.CookieManager;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.jetty.annotations.AnnotationConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.util.resource.ResourceCollection;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.jupiter.api.BeforeAll;

/**
 * Runs the web app from its real web.xml in an embedded Jetty, with the test scripts, pages and
 * identifier list of src/test laid over src/main/webapp.
 */
abstract class WebAppTestBase
{
  static Server server;
  static WebAppContext context;
  static Path tempDir;

  /** Started once: InitServlet keeps the first servlet context in a static field. */
  @BeforeAll
  static synchronized void startServer( ) throws Exception
  {
    if (server != null) return;
    tempDir = Files.createTempDirectory("calderen-test");
    server = new Server(new InetSocketAddress("127.0.0.1", 0));
    context = new WebAppContext( );
    context.setContextPath("/");
    context.setBaseResource(new ResourceCollection(Resource.newResource("src/main/webapp"), Resource.newResource("src/test/webapp")));
    context.addConfiguration(new AnnotationConfiguration( ));
    context.setParentLoaderPriority(true);
    context.setTempDirectory(tempDir.toFile( ));
    context.setPersistTempDirectory(true);
    server.setHandler(context);
    server.start( );
  }

  static HttpClient newClient( )
  {
    return HttpClient.newBuilder( ).cookieHandler(new CookieManager( )).build( );
  }

  /** GETs path (and query, may be null) with the given header name/value pairs. */
  static HttpResponse<byte[]> get(HttpClient client, String path, String query, String... headers) throws Exception
  {
    int port = ((ServerConnector) server.getConnectors( )[0]).getLocalPort( );
    URI uri = URI.create(new URI("http://127.0.0.1:" + port + path + (query == null ? "" : "?" + query)).toASCIIString( ));
    HttpRequest.Builder builder = HttpRequest.newBuilder(uri);
    for (int i = 0; i < headers.length; i += 2)
      builder.header(headers[i], headers[i + 1]);
    return client.send(builder.build( ), HttpResponse.BodyHandlers.ofByteArray( ));
  }

  static String text(HttpResponse<byte[]> response)
  {
    return new String(response.body( ), StandardCharsets.UTF_8);
  }
}
