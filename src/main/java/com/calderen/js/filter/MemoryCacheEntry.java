/*
 * Holds one cached response: its bytes, length, content type and hash, plus a last-modified time
 * kept both as epoch millis and as the HTTP-date text sent in headers. The millis-based
 * constructors derive that text with httpDate, and getModified compares it with a client's
 * If-Modified-Since.
 */
package com.calderen.js.filter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MemoryCacheEntry {

    String className = MemoryCacheEntry.class.getSimpleName();

    private static final Logger logger = LogManager.getLogger();

    // An HTTP date: English names, hours 00 to 23, always in GMT.
    private final String format = "EEE, dd MMM yyyy HH:mm:ss 'GMT'";

    String key = null;
    String name = null;
    /**
     * Stays -1 until set; the filter sets it to the byte array's length.
     */
    int contentLength = -1;
    String contentType = null;
    String hash = null;
    byte[] byteArray = null;
    java.util.Date date = null;
    String lastModified = null;
    long lastModifiedMillis = 0;

    public MemoryCacheEntry() {
        // Dividing and then multiplying by 1000 drops the milliseconds, so 1234567 becomes 1234000
        // and the saved millis format back to the same header text.
        lastModifiedMillis = System.currentTimeMillis() / 1000 * 1000;
        date = new java.util.Date(lastModifiedMillis);
        lastModified = httpDate(date);
    }

    public MemoryCacheEntry(long lastModifiedMillis) {
        this.lastModifiedMillis = lastModifiedMillis;
        date = new java.util.Date(lastModifiedMillis);
        lastModified = httpDate(date);
    }

    public MemoryCacheEntry(byte[] byteArray, long lastModifiedMillis) {
        this.byteArray = byteArray;
        this.lastModifiedMillis = lastModifiedMillis;
        date = new java.util.Date(this.lastModifiedMillis);
        lastModified = httpDate(date);
    }

    /**
     * Takes the header text as given: date stays null and millis stay 0, so getDateFormatted
     * returns null.
     */
    public MemoryCacheEntry(byte[] byteArray, String lastModified) {
        this.byteArray = byteArray;
        this.lastModified = lastModified;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setContentLength(int contentLength) {
        this.contentLength = contentLength;
    }

    public int getContentLength() {
        return contentLength;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public String getContentType() {
        return contentType;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public String getHash() {
        return hash;
    }

    public void setByteArray(byte[] byteArray) {
        this.byteArray = byteArray;
    }

    public byte[] getByteArray() {
        return byteArray;
    }

    public void setLastModified(String lastModified) {
        this.lastModified = lastModified;
    }

    public String getLastModified() {
        return lastModified;
    }

    public long getLastModifiedMillis() {
        return lastModifiedMillis;
    }

    public String getDateFormatted() {
        return getDateFormatted(java.text.DateFormat.LONG, java.text.DateFormat.LONG);
    }

    /**
     * dateStyle and timeStyle are DateFormat constants such as LONG; unlike httpDate, the text
     * follows the default locale and time zone.
     */
    public String getDateFormatted(int dateStyle, int timeStyle) {
        if (date != null) {
            return java.text.DateFormat.getDateTimeInstance(dateStyle, timeStyle).format(date);
        }
        return null;
    }

    public String getDateSimpleFormatted() {
        return httpDate(date);
    }

    private String httpDate(java.util.Date date) {
        // A new formatter is built on each call because SimpleDateFormat instances must not be
        // shared between threads.
        java.text.SimpleDateFormat simpleDateFormat = new java.text.SimpleDateFormat(format, java.util.Locale.US);
        simpleDateFormat.setTimeZone(java.util.TimeZone.getTimeZone("GMT"));
        return simpleDateFormat.format(date);
    }

    /**
     * Any difference in the text counts as modified, including a later date or one spelled
     * differently; only identical text means unchanged.
     */
    public boolean getModified(String ifModifiedSince) {
        return (!lastModified.equals(ifModifiedSince));
    }
}
