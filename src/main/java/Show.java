/*
 * Holds one recording's metadata, filled either from a MetaData object through InitShow or field
 * by field through the setters. Each setter stores its value in a field and, when it can, copies
 * it into showHash under the field's name, where stringForKey reads it back. The Link list
 * supplies the icon name, the remote host for icons and the video URL. Once a File is attached, it
 * takes over the size, the icon and the media path.
 */
import com.apple.cocoa.foundation.NSBundle;
import com.torvatro.util.MetaData;
import com.torvatro.util.MpegFile;
import com.torvatro.util.TiVoFile;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

public class Show implements Serializable
{

    /**
     * Mirrors the setter values under keys such as "title" or "size". It holds Strings, Longs and
     * a Boolean, and stringForKey sees only the String entries.
     */
    private Hashtable showHash;

    private String seriesId;
    private String programId;
    private String title;
    private String contentType;
    private String sourceFormat;
    private String description;
    private String prettyDescription;
    private String episodeTitle;
    private String majorChannel;
    private String minorChannel;
    private long startTime;
    private long duration;

    /**
     * A typed URL attached to a show. A content type starting with "image/" or "video/" decides
     * whether getIconFileName, getHost and getVideoLink use it.
     */
    public static class Link implements Serializable
    {
        public String url;
        public String contentType;

        public String toString()
        {
            return "Link[" + url + "," + contentType + "]";
        }
    }

    /**
     * These start as "" rather than null, so a show built with the no-argument constructor returns
     * "" for them until a setter replaces them.
     */
    private String format = "";
    private String resolution = "";
    private String channel = "";
    private String sourceChannel = "";
    private String sourceStation = "";
    private boolean copyProtected = false;
    private long size = 0L;
    /**
     * Created by addLink on the first link and null until then.
     */
    private Vector links = null;
    /**
     * Transient, so a deserialized Show has a null provider until setProvider runs again, and
     * getProviderName would then throw.
     */
    private transient ShowProvider provider;
    /**
     * A non-null value means the show is a local file; getSize, getIconFileName, getMediaFileName
     * and isTiVoFile all test it.
     */
    private File file = null;
    private String destinationFullPath;

    public Show() {
        showHash = new Hashtable();
        title = null;
    }

    public	Show(MetaData metaData, ShowProvider showProvider) throws Exception {
        showHash = new Hashtable();
        InitShow(metaData,showProvider);
    }

    /**
     * Goes through the setters so that showHash is filled too. Copy protection is forced off. The
     * last call replaces the format read from metaData, so every Show built here reports "TiVo".
     */
    public void InitShow(MetaData metaData, ShowProvider showProvider) throws Exception {
        setTitle(metaData.getTitle());
        setContentType(metaData.getContentType());

        setDescription(metaData.getDescription());
        setEpisodeTitle(metaData.getEpisodeTitle());
        setStartTime(metaData.getStartTime());
        setDuration(metaData.getDuration());
        setFormat(metaData.getFormat());
        setResolution(metaData.getResolution());
        setChannel(metaData.getChannel());
        setSourceChannel(metaData.getSourceChannel());
        setSourceStation(metaData.getSourceStation());
        setMajorChannel(metaData.getMajorChannel());
        setMinorChannel(metaData.getMinorChannel());
        setSize(metaData.getSize());
        setProvider(showProvider);
        setProgramId(metaData.getProgramId());
        setSeriesId(metaData.getSeriesId());
        setCopyProtected(false);
        setFormat("TiVo");
    }

    public String getProgramId() {
        return programId;
    }

    public String getSeriesId() {
        return seriesId;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getContentType() {
        return contentType;
    }

    public String getSourceFormat() {
        return sourceFormat;
    }

    public String getEpisodeTitle() {
        return episodeTitle;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getDuration() {
        return duration;
    }

    public String getFormat() {
        return format;
    }

    public String getChannel() {
        return channel;
    }

    public String getMajorChannel() {
        return majorChannel;
    }

    public String getMinorChannel() {
        return minorChannel;
    }

    public String getSourceChannel() {
        return sourceChannel;
    }

    public String getSourceStation() {
        return sourceStation;
    }

    public String getResolution() {
        return resolution;
    }

    public long getSize() {
        // Once a file is attached, its current length wins over the stored size.
        return (file == null ? size : file.length());
    }

    public ShowProvider getProvider() {
        return provider;
    }

    public String getProviderName()
    {
        return provider.getName();
    }

    public boolean isCopyProtected() {
        return copyProtected;
    }

    /**
     * True only when the link-derived icon name is exactly "in-progress-recording.png". It is
     * false whenever a file is attached or copy protection is on, because those cases win in
     * getIconFileName.
     */
    public boolean isRecording()
    {
        String iconFileName = getIconFileName();
        if (iconFileName.equals("in-progress-recording.png")) {
            return true;
        } else {
            return false;
        }
    }

    public Vector getLinks() {
        return links;
    }

    /**
     * Joins the episode title and the description with a period and two spaces, so "Pilot" and "A
     * new job." give "Pilot.  A new job.". An empty episode title counts as missing, but an empty
     * description is still returned.
     */
    public String getPrettyDescription()
    {
        if (episodeTitle != null && episodeTitle.length() > 0 && description != null) {
            return episodeTitle + ".  " + description;
        } else if (description != null) {
            return description;
        } else if (episodeTitle != null && episodeTitle.length() > 0) {
            return episodeTitle;
        } else {
            return "";
        }
    }


    public boolean equals(Show otherShow)
    {
        return getIdentity().equals(otherShow.getIdentity());
    }

    /**
     * The start time followed directly by the program id, so 1200 and "EP01" give "1200EP01". A
     * null id appears as the text "null".
     */
    public String getIdentity()
    {
        return Long.toString(getStartTime()) + getProgramId();
    }

    public Link getLastLink()
    {
        // The last link appended by addLink, or null when there are none.
        if (links == null || links.size() == 0) {
            return null;
        }
        return (Link)links.elementAt(links.size() - 1);
    }

    public void addLink(Show.Link l)
    {
        if (links == null) {
            links = new Vector(1);
        }
        links.add(l);
    }

    /**
     * Checks in a fixed order: attached file, then copy protection, then the first link typed
     * "image/". For that link the URL text after the last ':' becomes the name, so "a:b:c" gives
     * "c.png", and a URL with no ':' is used whole.
     */
    public String getIconFileName()
    {
        if (file != null) {
            return "save-until-i-delete-recording.png";
        }
        if (isCopyProtected()) {
            return "status_icon_Incompatible.png";
        }
        if (links != null)
        {
            for (int i = 0; i < links.size(); i++)
            {
                Show.Link l = (Show.Link)links.get(i);
                if (l.contentType.toLowerCase().startsWith("image/"))
                {
                    String iconName = l.url.substring(l.url.lastIndexOf(':') + 1);
                    return iconName + ".png";
                }
            }
        }
        return "blank.png";
    }

    public String getMediaFileName()
    {
        if (file != null) {
            return file.getAbsolutePath();
        }
        return "";
    }

    private String getHostAndProtocolFromURL(String url)
    {
        int endOfProtocolIndex = url.indexOf("//");
        if (endOfProtocolIndex != -1)
        {
            int endOfHostIndex = url.indexOf("/", endOfProtocolIndex + 2);
            return url.substring(0, endOfHostIndex + 1);
        }
        return "";
    }

    /**
     * Uses the first link whose content type starts with "video/". Links with no content type are
     * skipped.
     */
    private String getHost()
    {
        for (int i = 0; i < links.size(); i++)
        {
            Show.Link l = (Show.Link)links.get(i);
            String url = l.url;
            if (l.contentType != null)
            {
                String linkContentType = l.contentType.toLowerCase();
                if (linkContentType.startsWith("video/")) {
                    return getHostAndProtocolFromURL(url);
                }
            }
        }
        return "";
    }

    public String getIconURLString()
    {
        String iconFileName = getIconFileName();
        String localFileName = NSBundle.mainBundle().resourcePath() + "/images/" + iconFileName;
        File f = new File(localFileName);

        String urlString = "";
        if (f.canRead())
        {
            urlString = "file://" + localFileName;
        }
        else
        {
            String host = getHost();
            if (!host.equals(""))
            {
                urlString = host + "images/" + iconFileName;
                return urlString;
            }
        }

        return urlString;
    }

    /**
     * Takes the first "video/" link. A malformed URL also surfaces as an IOException, since
     * MalformedURLException extends it.
     */
    public URL getVideoLink() throws IOException
    {
        for (int i = 0; i < links.size(); i++) {
            Show.Link l = (Show.Link)links.get(i);
            if (l.contentType.toLowerCase().startsWith("video/")) {
                return new URL(l.url);
            }
        }
        throw new IOException("No video link found.");
    }

    public void setProvider(ShowProvider p)
    {
        provider = p;
    }

    /**
     * Stores the title in "Name, The" form, so "The Office" becomes "Office, The". Only "The"
     * followed by a space matches, so "Theory" is kept as it is.
     */
    public void setTitle(String s)
    {
        String title_tail, pre_the = "The";

        // Move a leading "The " to the end of the title
        if(s.startsWith(pre_the + " ")) {
            title_tail = s.substring(pre_the.length() + 1);
            title = title_tail + ", " + pre_the;
        } else
            title = s;

        showHash.put("title", title);
    }

    public void setProgramId(String id)
    {
        programId = id;
        // Hashtable rejects null values, so a null id only updates the field and leaves any
        // earlier "programId" entry in showHash. The other string setters follow the same rule.
        if (programId != null) {
            showHash.put("programId", programId);
        }
    }

    public void setSeriesId(String id)
    {
        seriesId = id;
        if (seriesId != null)
            showHash.put("seriesId", seriesId);
    }

    public void setSize(long l)
    {
        size = l;
        // Stored as a Long, so stringForKey("size") returns "". The same holds for startTime,
        // duration and copyProtected.
        showHash.put("size", new Long(size));
    }

    public void setDescription(String s)
    {
        description = s;
        if (description != null)
            showHash.put("description", description);
    }

    public void setContentType(String s)
    {
        contentType = s;
        if (contentType != null)
            showHash.put("contentType", contentType);
    }

    public void setSourceFormat(String s)
    {
        sourceFormat = s;
        if (sourceFormat != null)
            showHash.put("sourceFormat", sourceFormat);
    }

    public void setEpisodeTitle(String s)
    {
        episodeTitle = s;
        if (episodeTitle != null)
            showHash.put("episodeTitle", episodeTitle);
    }

    public void setStartTime(long l)
    {
        startTime = l;
        showHash.put("startTime", new Long(startTime));
    }

    public void setDuration(long t)
    {
        duration = t;
        showHash.put("duration", new Long(duration));
    }

    public void setFormat(String s)
    {
        format = s;
        if (format != null)
            showHash.put("format", format);
    }

    public void setChannel(String s)
    {
        channel = s;
        if (channel != null)
            showHash.put("channel", channel);
    }

    public void setMajorChannel(String s)
    {
        majorChannel = s;
        if (majorChannel != null)
            showHash.put("majorChannel", majorChannel);

    }

    public void setMinorChannel(String s)
    {
        minorChannel = s;
        if (minorChannel != null)
            showHash.put("minorChannel", minorChannel);
    }

    public void setSourceChannel(String s)
    {
        sourceChannel = s;
        if (sourceChannel != null)
            showHash.put("sourceChannel", sourceChannel);
    }

    public void setSourceStation(String s)
    {
        sourceStation = s;
        if (sourceStation != null)
            showHash.put("sourceStation", sourceStation);
    }

    public void setResolution(String s)
    {
        resolution = s;
        if (resolution != null)
            showHash.put("resolution", resolution);
    }

    public void setCopyProtected(boolean on)
    {
        copyProtected = on;
        showHash.put("copyProtected", new Boolean(copyProtected));
    }

    public boolean isTiVoFile()
    {
        // False when no file is attached, because instanceof fails on null.
        return(file instanceof TiVoFile);
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file)
    {
        this.file = file;
    }

    /**
     * The in-memory title gets the "The" rearrangement, while the file receives newTitle
     * unchanged. Any attached file that is not a TiVoFile is treated as an MpegFile.
     */
    public void writeTitleToMetaData(String newTitle)
    {
        setTitle(newTitle);
        if (!isTiVoFile()) {
            MpegFile mpegFile = (MpegFile)file;
            mpegFile.writeTitle(newTitle);
        }
    }

    public void writeDescriptionToMetaData(String newDescription)
    {
        setDescription(newDescription);
        if (!isTiVoFile()) {
            MpegFile mpegFile = (MpegFile)file;
            mpegFile.writeDescription(newDescription);
        }
    }

    public void setDestinationFullPath(String path) {
        destinationFullPath = path;
    }

    public String getDestinationFullPath() {
        return destinationFullPath;
    }


    /**
     * Returns "" both for absent keys and for non-String entries.
     */
    public String stringForKey(String key) {
        Object object = showHash.get(key);
        if (object instanceof String) {
            return ((String)object);
        }

        return "";
    }


    public String seriesId() {
        return seriesId;
    }


    public String programId() {
        return programId;
    }


    public String title() {
        return title;
    }


    public String contentType() {
        return contentType;
    }


    public String sourceFormat() {
        return sourceFormat;
    }


    public String description() {
        return description;
    }

    public String prettyDescription()
    {
        return prettyDescription;
    }

    public String episodeTitle() {
        return episodeTitle;
    }


    public long startTime() {
        return startTime;
    }


    public long duration() {
        return duration;
    }


    public String format() {
        return format;
    }


    public String resolution() {
        return resolution;
    }


    public String channel() {
        return channel;
    }


    public String majorChannel() {
        return majorChannel;
    }


    public String minorChannel() {
        return minorChannel;
    }


    public String sourceChannel() {
        return sourceChannel;
    }


    public String sourceStation() {
        return sourceStation;
    }


    public boolean copyProtected() {
        return copyProtected;
    }


    public long size() {
        return size;
    }


    public ShowProvider provider() {
        return provider;
    }


    public String destinationFullPath() {
        return destinationFullPath;
    }


    public String toString() {
        return (title + ": " + episodeTitle + "  " + "(" + duration + "ms)");
    }
}
