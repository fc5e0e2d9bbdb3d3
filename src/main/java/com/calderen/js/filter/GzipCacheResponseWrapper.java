package com.calderen.js.filter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Name: GzipCacheResponseWrapper
 *
 * Response wrapper whose output is gzip compressed both to the wrapped response
 * and to the given cache stream(s).
 */
public class GzipCacheResponseWrapper
extends javax.servlet.http.HttpServletResponseWrapper
{
	private final static String className =  GzipCacheResponseWrapper.class.getSimpleName();
	private static final Logger logger = LogManager.getLogger();
	
	protected HttpServletResponse        response = null;
	protected ServletOutputStream sos = null;
	protected PrintWriter printWriter = null;
	protected java.io.OutputStream  cache = null;
	protected java.io.OutputStream[]    caches = null;

	/**
	 * Constructor, that takes the response to wrap. Nothing is cached.
	 * @param  response, HttpServletResponse to wrap in this wrapper.
	 */
	public GzipCacheResponseWrapper(final HttpServletResponse response) {
		super(response);
		this.response = response;
		this.cache = OutputStream.nullOutputStream();
	}

	/**
	 * Constructor, store OutputStream to send to cache
	 * @param  response, HttpServletResponse to wrap in this wrapper.
	 * @param  cache, OutputStream to send to cache
	 */
	public GzipCacheResponseWrapper(final HttpServletResponse response, final java.io.OutputStream cache) {
		super(response);
		this.response = response;
		this.cache = cache;
	}
	
	/**
	 * Constructor, store relevant OutputStreams to send to cache
	 * @param  response, HttpServletResponse to wrap in this wrapper.
	 * @param  caches, collection of OutputStreams to send to cache
	 */
	public GzipCacheResponseWrapper(final HttpServletResponse response, final java.io.OutputStream[] caches) {
		super(response);
		this.response = response;
		this.caches = caches;
	}	

	/**
	 * Creates and returns a gzip servlet output stream and OutputStream (array)
	 * @return ServletOutputStream, that is the compressing ServletOutputStream.
	 */
	public ServletOutputStream createOutputStream() throws IOException {
		// The array takes precedence. Each call builds a new stream, so it is reached at most once
		// per wrapper, through getOutputStream or getWriter.
		if (caches!=null)
			return new GzipCacheResponseStream(response, caches);
		else
			return new GzipCacheResponseStream(response, cache);
	}


	/**
	 * Callers pass the uncompressed length, but the body sent is gzip, so passing it on would
	 * declare the wrong length. This holds for setContentLength and a Content-Length header alike.
	 */
	@Override
	public void setContentLength(final int length) {
		// do nothing
	}

	@Override
	public void setHeader(final String name, final String value) {
		if (!"Content-Length".equalsIgnoreCase(name)) super.setHeader(name, value);
	}

	@Override
	public void flushBuffer() throws IOException {
		if (printWriter != null) printWriter.flush();
		if (sos != null) sos.flush();
		if (caches!=null) {
			caches[0].flush();
			caches[1].flush();
		} else cache.flush();
	}

	public void close() throws java.io.IOException {
		// Closing the writer also closes sos, whose close already finishes and closes the
		// cache streams. The writer keeps its own errors; the others reach the caller.
		if (printWriter != null) {
			printWriter.close();
		} else if (sos != null) {
			sos.close();
		}
		if (caches!=null) {
			caches[0].close();
			caches[1].close();
		} else cache.close();
	}

	/**
	 * A response may use a stream or a writer, never both. This throws if the writer came first,
	 * and getWriter throws in the reverse case.
	 */
	@Override
	public ServletOutputStream getOutputStream() throws IOException {
		if (printWriter != null) {
			throw new IllegalStateException(className + ".getWriter() has already been called!");
		}
		if (sos == null) {
			sos = createOutputStream();
		}
		return sos;
	}

	/**
	 * Get the Print Writer for this response.
	 */
	@Override
	public PrintWriter getWriter()
	throws IOException {
		if (printWriter != null) {
			return (printWriter);
		}

		if (sos != null) {
			throw new IllegalStateException(className + ".getOutputStream() has already been called!");
		}

		sos = createOutputStream();
		// With no character encoding set, the writer falls back to the platform default charset.
		final String characterEncoding = response.getCharacterEncoding();
		if (characterEncoding != null) {
			printWriter = new PrintWriter(new OutputStreamWriter(sos, characterEncoding));
		} else {
			printWriter = new PrintWriter(new OutputStreamWriter(sos));
		}
		return (printWriter);
	}
}
