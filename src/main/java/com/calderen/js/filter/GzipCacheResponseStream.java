package com.calderen.js.filter;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Name: GzipCacheResponseStream
 *
 * A gzip compression ServletOutputStream. Everything written is compressed to the response
 * output stream and, at the same time, compressed into the given cache stream(s).
 */
public class GzipCacheResponseStream extends ServletOutputStream {
	private static final Logger logger = LogManager.getLogger();
	protected boolean           closed = false;
	protected HttpServletResponse response = null;
	protected ServletOutputStream sos = null;
	protected GZIPOutputStream gzipOut = null;
	/**
	 * Exactly one of cache and caches is set after construction, and every method branches on
	 * caches being null.
	 */
	protected GZIPOutputStream cache = null;
	protected GZIPOutputStream[] caches = null;

	public GzipCacheResponseStream(final HttpServletResponse response, final java.io.OutputStream cache) throws IOException {
		logger.debug("(response:" + response + ", cache:" + cache + ")");
		closed = false;
		this.response = response;

		this.sos = response.getOutputStream();
		this.gzipOut = new GZIPOutputStream(sos);
		this.cache = new GZIPOutputStream(cache);
	}

	/**
	 * Only the first two entries are used, and a shorter array throws. Each entry gets its own
	 * gzip stream.
	 */
	public GzipCacheResponseStream(final HttpServletResponse response, final java.io.OutputStream[] caches) throws IOException {
		closed = false;
		this.response = response;

		this.sos = response.getOutputStream();
		this.gzipOut = new GZIPOutputStream(sos);
		this.caches = new GZIPOutputStream[2];
		this.caches[0] = new GZIPOutputStream(caches[0]);
		this.caches[1] = new GZIPOutputStream(caches[1]);
	}

	/**
	 * Implements close of the stream. It makes sure that the gzip output streams are finished
	 * writing all their data to the underlying streams and that those are flushed and then
	 * closed.
	 */
	@Override
	public void close() throws IOException {
		// Cache streams are finished first, which writes their gzip trailers, before the response
		// stream is closed. They are flushed and closed only afterwards.
		if (caches != null) {
			caches[0].finish();
			caches[1].finish();
		} else {
			cache.finish();
		}
		gzipOut.flush();
		// Closing the gzip stream finishes it and also closes the servlet output stream.
		gzipOut.close();

		// now let's close the cache streams that were created during the initialization
		// of this gzip stream.
		if (caches != null) {
			caches[0].flush();
			caches[0].close();
			caches[1].flush();
			caches[1].close();
		} else {
			cache.flush();
			cache.close();
		}

		closed = true;
	}

	/**
	 * @return boolean, true if this stream is closed, false otherwise.
	 */
	public boolean closed() {
		return (this.closed);
	}

	public void reset() {
	}

	/**
	 * Writes a byte to the compressed output stream. This method is not for general use since
	 * there is significant overhead writing byte by byte compressed data to a stream.
	 *
	 * @param b, an byte to compress and write out, if not closed, to the output stream.
	 */
	@Override
	public void write(final int b)
	throws IOException {
		logger.debug("write(" + b + ")");
		if (closed) {
			throw new java.io.IOException("Cannot write to a closed output stream");
		}

		// Every byte goes to the response and to each cache. Each compresses it separately, so
		// each cache ends up with a full gzip copy of the body.
		gzipOut.write((byte) b);
		if (caches != null) {
            	caches[0].write((byte)b);
             	caches[1].write((byte)b);
        } else {
            	cache.write((byte)b);
        }
	}

	@Override
	public void write(final byte b[]) throws IOException {
		logger.debug("write([" + b.length + "])");
		write(b, 0, b.length);
	}

	@Override
	public void write(final byte b[], final int off, final int len)
	throws IOException {
		logger.debug("write([" + b.length + "], off:" + off + ", len:" + len + ")");
		if (closed) {
			throw new java.io.IOException("Cannot write to a closed output stream");
		}

		gzipOut.write(b, off, len);
		if (caches != null) {
			caches[0].write(b, off, len);
			caches[1].write(b, off, len);
		} else {
			cache.write(b, off, len);
		}
	}

	/**
	 * Flushes the compressed response stream and the cache stream(s).
	 */
	@Override
	public void flush()
	throws IOException {
		if (closed) {
			throw new java.io.IOException("Cannot flush a closed output stream.");
		}

		// These gzip streams are built without sync flush. Flush reaches the underlying streams,
		// but bytes still held by the deflater wait for close.
		gzipOut.flush();
		if (caches != null) {
			caches[0].flush();
			caches[1].flush();
		} else {
			cache.flush();
		}
	}
}
