/*
 * Serves as the base for any source or destination of shows. Subclasses supply the list, name and
 * identity, and may override the default transfer, delete and status methods. Search filtering
 * works like this: setSearchFilterText splits the lowercased text into words, searchCategoryText
 * picks which Show fields are searched, and matchesFilter accepts a show only when every word
 * occurs in at least one of those fields. Changes are announced through the Cocoa default
 * notification center.
 */
import com.apple.cocoa.foundation.NSArray;
import com.apple.cocoa.foundation.NSMutableArray;
import com.apple.cocoa.foundation.NSNotification;
import com.apple.cocoa.foundation.NSNotificationCenter;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

public abstract class ShowProvider
{
    public ProviderFactory factory;
    private String searchFilterText;
    /**
     * Derived from searchFilterText. A null value means no filter, so every show matches.
     */
    private String[] lowercasedFilterStrings;
    /**
     * Read on every match. Unrecognized values search the same fields as "All".
     */
    public String searchCategoryText = "All";

    public ShowProvider(ProviderFactory spf)
    {
        factory = spf;
    }

    public abstract List getShows();

    public int getShowsCount()
    {
        List showsList = getShows();

        if (showsList == null) {
            return 0;
        }

        return showsList.size();
    }

    public abstract String getName();

    public void setName(String newName) {}

    public abstract String getSource();

    public abstract boolean isDestination();

    public abstract boolean isSource();

    public abstract String getIdentity();

    public abstract void makChanged();

    public void videoDirectoryChanged() {}

    /**
     * Compares identity strings; otherProvider must not be null.
     */
    public boolean equals(ShowProvider otherProvider)
    {
        return getIdentity().equals(otherProvider.getIdentity());
    }

    /**
     * The defaults below describe a provider with no sizes, no deletion and no streams; subclasses
     * override what they support.
     */
    public long getShowSize(Show s)
    {
        return 0L;
    }

    public boolean canDelete()
    {
        return false;
    }

    public void deleteShow(Show s) {}

    public OffsetInputStream getInputStream(Show s, long offset)
            throws TransferException
    {
        return null;
    }

    public OutputStream getOutputStream(Show s, long offset) throws IOException
    {
        return null;
    }

    /**
     * Copies the list and drops null entries; an absent list gives an empty array.
     */
    public NSArray getShowsAsArray()
    {
        NSMutableArray result = new NSMutableArray();
        List c = getShows();

        if (c == null) {
            return result;
        }

        int max = c.size();
        for (int i = 0; i < max; i++) {
            Object o = c.get(i);
            if (o != null)
                result.addObject(o);
        }

        return result;
    }

    public NSArray getFilteredShowsAsArray()
    {
        NSMutableArray result = new NSMutableArray();
        List c = getShows();

        if (c == null) {
            return result;
        }

        int max = c.size();
        for (int i = 0; i < max; i++) {
            // Each element is cast to Show, so the list must hold only shows or nulls.
            Show show = (Show)c.get(i);
            if ((show != null) && matchesFilter(show)) {
                result.addObject(show);
            }
        }

        return result;
    }

    /**
     * Filter words arrive already lowercased, so lowering the field makes the match
     * case-insensitive. A null field never matches and a null word always does.
     */
    private boolean matchesFilterWordWithSearchableString(String filterWord, String searchableString) {
        if (searchableString == null) {
            return false;
        }

        if (filterWord == null) {
            return true;
        }

        String lowercasedSearchableString = searchableString.toLowerCase();
        return (lowercasedSearchableString.indexOf(filterWord) != -1);
    }

    private String[] getSearchableStringsFromShow(Show show) {
        String[] searchableStrings = null;

        if (show == null) {
            return searchableStrings;
        }

        String title = show.getTitle();
        String episodeTitle = show.getEpisodeTitle();
        String description = show.getDescription();
        String channel = show.getChannel();
        String majorChannel = show.getMajorChannel();

        if (searchCategoryText.equals("All")) {
            // The channel text joins both channel values with a space, so "4" and "ABC" give "4
            // ABC"; a null part shows as "null".
            searchableStrings = new String[] {title, episodeTitle, description, majorChannel + " " + channel};
        }  else if (searchCategoryText.equals("Title")) {
            searchableStrings = new String[] {title};
        } else if (searchCategoryText.equals("Episode")) {
            searchableStrings = new String[] {episodeTitle};
        } else if (searchCategoryText.equals("Description")) {
            searchableStrings = new String[] {description};
        } else if (searchCategoryText.equals("Channel")) {
            searchableStrings = new String[] {majorChannel + " " + channel};
        } else {
            searchableStrings = new String[] {title, episodeTitle, description, majorChannel + " " + channel};
        }

        return searchableStrings;
    }

    private boolean matchFilterWordWithSearchableStrings(String filterWord, String[] searchableStrings) {
        int numberOfSearchableStrings = searchableStrings.length;

        for (int i = 0; i < numberOfSearchableStrings; i++) {
            String searchableString = searchableStrings[i];

            if (matchesFilterWordWithSearchableString(filterWord, searchableString)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Every word must match. A null or empty filter accepts any show, while a show with no
     * searchable strings is rejected.
     */
    private boolean matchesFilterStringsWithSearchableStrings(String[] filterStrings, String[] searchableStrings) {
        int numberOfFilters;
        int numberOfSearchableStrings;

        if (filterStrings == null) {
            return true;
        }

        numberOfFilters = filterStrings.length;
        if (numberOfFilters == 0) {
            return true;
        }

        if (searchableStrings == null) {
            return false;
        }

        numberOfSearchableStrings = searchableStrings.length;

        if (numberOfSearchableStrings == 0) {
            return false;
        }

        for (int i = 0; i < numberOfFilters; i++) {
            String filterWord = filterStrings[i];
            if (!matchFilterWordWithSearchableStrings(filterWord, searchableStrings )) {
                return false;
            }
        }

        return true;
    }

    public boolean matchesFilter(Show show)
    {
        String[] searchableStrings = getSearchableStringsFromShow(show);
        return matchesFilterStringsWithSearchableStrings(lowercasedFilterStrings, searchableStrings);
    }

    public void setSearchFilterText(String text) {
        searchFilterText = text;

        if (searchFilterText != null) {
            String lowercasedFilterText = text.toLowerCase();
            // Splits on single spaces, so "news  today" gives "news", "", "today". The empty word
            // matches any non-null field because indexOf("") is 0.
            lowercasedFilterStrings = lowercasedFilterText.split(" ");
        } else {
            lowercasedFilterStrings = null;
        }
    }

    public String getSearchFilterText() {
        return searchFilterText;
    }

    public void setSearchCategoryText(String text)
    {
        // Trimmed, so " Title " still selects titles; null text throws.
        searchCategoryText = text.trim();
    }

    public String getSearchCategoryText()
    {
        return searchCategoryText;
    }

    public void notifyThatShowsChanged()
    {
        // Only this notification carries the provider as its object; the two below pass null.
        NSNotificationCenter.defaultCenter().postNotification(new NSNotification("ShowsChanged", this));
    }

    public void notifyThatProviderRunStateChanged()
    {
        NSNotificationCenter.defaultCenter().postNotification(new NSNotification("ProviderRunStateChanged", null));
    }

    public void notifyThatVideoDirectoryChanged()
    {
        NSNotificationCenter.defaultCenter().postNotification(new NSNotification("VideoDirectoryChanged", null));
    }

    public boolean isGettingData()
    {
        return false;
    }

    public boolean isAuthorizationError()
    {
        return false;
    }

    public boolean hadRecentErrors()
    {
        return false;
    }
}
