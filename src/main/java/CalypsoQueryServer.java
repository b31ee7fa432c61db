/** class for managing the data from a TiVo QueryServer request. */
public class CalypsoQueryServer extends CalypsoParser {
    public String version;
    public String organization;

    /**
     * Only Organization and Version are kept; every other value is ignored.
     */
    protected void handleValue(String name, String content) {
	if ("Organization".equals(name)) {
	    organization = content;
	} else if ("Version".equals(name)) {
	    version = content;
	}
    }

    public String toString() {
	return "CalypsoQueryServer[" + version + "," + organization + "]";
    }
}
