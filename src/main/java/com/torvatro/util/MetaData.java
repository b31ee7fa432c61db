package com.torvatro.util;

import java.io.ByteArrayInputStream;
import java.time.Duration;
import java.time.Instant;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;

/**
 * The metadata of a .TiVo file.  The public block's XML is parsed when a getter first needs
 * it, and every getter throws when it can't be read.  The private block is kept as it is.
 */
public class MetaData
{
    private static final String ContentType = "video/x-tivo-mpeg";

    private byte[] publicXml;
    private byte[] privateXml;
    private long size;
    private Document document = null;

    /**
     * The arrays are stored without copying. size is taken as given, not derived from the blocks.
     */
    public MetaData(byte[] publicXml, byte[] privateXml, long size)
    {
        this.publicXml = publicXml;
        this.privateXml = privateXml;
        this.size = size;
    }

    /**
     * The public block, parsed on first use.  The JDK's own parser is asked for, whatever
     * JAXP parser is on the class path.
     */
    private synchronized Document getDocument() throws Exception
    {
        // Synchronized so concurrent getters parse once. A failed parse leaves document null, so
        // each later call parses again and throws again.
        if (document == null)
            document = DocumentBuilderFactory.newDefaultInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(publicXml));
        return document;
    }

    /**
     * The text at a path below the root element, "" when it is absent.
     */
    private String get(String path) throws Exception
    {
        XPath xpath = XPathFactory.newDefaultInstance().newXPath();
        return xpath.evaluate("/*/" + path, getDocument()).trim();
    }

    public String getTitle() throws Exception { return get("showing/program/title"); }

    /**
     * getDocument is called only so this getter throws, like the others, when the XML can't be
     * read.
     */
    public String getContentType() throws Exception { getDocument(); return ContentType; }

    public String getFormat() throws Exception { getDocument(); return ContentType; }

    public String getDescription() throws Exception { return get("showing/program/description"); }

    public String getEpisodeTitle() throws Exception { return get("showing/program/episodeTitle"); }

    public String getProgramId() throws Exception { return get("showing/program/uniqueId"); }

    public String getSeriesId() throws Exception { return get("showing/program/series/uniqueId"); }

    public String getResolution() throws Exception { return get("recordingQuality"); }

    public String getChannel() throws Exception { return get("showing/channel/callsign"); }

    /**
     * Uses the same callsign as getChannel.
     */
    public String getSourceStation() throws Exception { return get("showing/channel/callsign"); }

    public String getMajorChannel() throws Exception { return get("showing/channel/displayMajorNumber"); }

    public String getMinorChannel() throws Exception { return get("showing/channel/displayMinorNumber"); }

    /**
     * "major-minor", or the major number alone.
     */
    public String getSourceChannel() throws Exception
    {
        String minor = getMinorChannel();
        // Major "2" and minor "1" give "2-1". Major "9" and minor "" give "9".
        return (minor.length() == 0) ? getMajorChannel() : getMajorChannel() + "-" + minor;
    }

    /**
     * Seconds since 1970.
     */
    public long getStartTime() throws Exception
    {
        // Expects an ISO-8601 instant in UTC. An absent field gives "", which throws
        // DateTimeParseException.
        return Instant.parse(get("showing/time")).getEpochSecond();
    }

    /**
     * Milliseconds.
     */
    public long getDuration() throws Exception
    {
        // Expects an ISO-8601 duration: "PT30M" gives 1800000. An absent field throws.
        return Duration.parse(get("showing/duration")).toMillis();
    }

    /**
     * Reads nothing from the XML, so it never throws.
     */
    public long getSize()
    {
        return size;
    }
}
