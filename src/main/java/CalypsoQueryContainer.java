/*
 * Builds the result of a TiVo QueryContainer XML reply from the element events and values the
 * inherited parser delivers. Each Item opens a new Show, and direct children of Links open links
 * on the newest Show. handleValue routes each leaf value to the container until the first Item
 * appears, then to the newest Show, so element order decides where values land.
 */
import com.torvatro.util.Debug;

import java.util.Vector;

/** class for managing the data from a TiVo QueryContainer request. */
public class CalypsoQueryContainer extends CalypsoParser {
    public String title;
    public String contentType;
    public String sourceFormat;
    public Vector shows;
    /**
     * Parser stack depth recorded at the opening Links element, and -1 while outside any Links, so
     * only elements directly under Links create links.
     */
    public int linksLevel = -1;
    public int totalItems = 0;
    public long lastChange = 0;
    
    protected void startElement(String name) {
        if (name.equals("Item")) {
            if (shows == null) {
                shows = new Vector();
            }
            shows.addElement(new Show());
        } else if (name.equals("Links")) {
            linksLevel = stack.size();
        } else { 
            // Only elements exactly one level below Links start a Link. Deeper descendants are
            // left to handleValue, which fills in the newest link.
            if ((linksLevel >= 0) && (stack.size() == linksLevel + 1)) {
                Debug.println(9, "CalypsoQueryContainer.startElement: adding link with name " + name);

                Show s = (Show)shows.elementAt(shows.size() - 1);
                s.addLink(new Show.Link());
            }
        }
    }
    
    protected void endElement(String name) {
        if (name.equals("Links")) {
            linksLevel = -1;
        }
    }
    
    protected void handleValue(String name, String content) {
        // A null shows vector means no Item has started yet, so the value belongs to the
        // container. Once an Item exists, every value goes to the last Show, even one named like a
        // container field.
        if (shows == null) {

            /* Handle fields for the container itself */

            if (name.equals("Title")) {
                title = content;
            } else if (name.equals("ContentType")) {
		contentType = content;
    	    } else if (name.equals("SourceFormat")) {
		sourceFormat = content;
	    } else if (name.equals("TotalItems")) {
                totalItems = Integer.parseInt(content);
	    } else if (name.equals("LastChangeDate")) {
		// Drops the first two characters as a 0x prefix and reads the rest as hex, so 0x1F gives
		// 31. The prefix is not checked here, unlike CaptureDate.
		lastChange = Long.parseLong(content.substring(2), 16);
            }
        } else {
            /* Handle fields from the container's individual shows */

            Show show = (Show)shows.lastElement();
            if (name.equals("Title")) {
                show.setTitle(content);
            } else if (name.equals("ContentType")) {
		// A show with no links takes the value itself. Once a link exists, ContentType is taken as
		// describing the newest link.
		if (show.getLinks() == null) {
                    show.setContentType(content);
		} else {
		    // within a link
		    Show.Link link = show.getLastLink();
		    if (link != null) {
			link.contentType = content;
		    }
		}
            } else if (name.equals("SourceFormat")) {
                show.setSourceFormat(content);
            } else if (name.equals("Description")) {
                show.setDescription(content);
            } else if (name.equals("EpisodeTitle")) {
                show.setEpisodeTitle(content);
            } else if (name.equals("SourceSize")) {
                show.setSize(Long.parseLong(content));
            } else if (name.equals("CaptureDate")) {
                // Capture dates are accepted only in hex form with a 0x or 0X prefix. Any other
                // text leaves the start time unchanged.
                if (content.startsWith("0x") || content.startsWith("0X")) {
                    show.setStartTime(Long.parseLong(content.substring(2), 16));
                }
            } else if (name.equals("SourceStation")) {
                show.setChannel(content);
		show.setSourceStation(content);
	    } else if (name.equals("SourceChannel")) {
                // Both SourceStation and SourceChannel write the channel, so whichever comes later
                // in the item wins.
                show.setChannel(content);
                show.setSourceChannel(content);
		
		// Parse the source channel string into its major/minor portions
		String[] channellist = content.split("-");
                int lenChannelList = channellist.length;
                // The split is on hyphens: 7-1 gives major 7 and minor 1, 7 gives only major 7,
                // and 1-2-3 sets neither.
                if (lenChannelList == 2)
                {
                    show.setMajorChannel(channellist[0]);
                    show.setMinorChannel(channellist[1]);
                }
                else if (lenChannelList == 1)
                    show.setMajorChannel(channellist[0]);
            } else if (name.equals("Duration")) {
                show.setDuration(Long.parseLong(content));
            } else if (name.equals("ProgramId")) {
                show.setProgramId(content);
            } else if (name.equals("SeriesId")) {
                show.setSeriesId(content);
            } else if (name.equals("CopyProtected")) {
                if (content.equals("Yes")) {
                    show.setCopyProtected(true);
                } else if (content.equals("No")) {
                    show.setCopyProtected(false);
                } else {
                    // Unknown values are treated as not protected
                    show.setCopyProtected(false);
                }
            } else if (name.equals("Url")) {
		// Urls are stored only on the newest link. When getLastLink returns null, the value is
		// dropped.
		Show.Link link = show.getLastLink();
		if (link != null) {
		    link.url = content;
		}
            }
        }
    }
    
    public String toString() {
        return "CalypsoQueryContainer[" + title + "," + contentType + "," + sourceFormat + "," + shows + "]";
    }
}
