package dlxx.mam_html_framework.suger.util;

import java.net.URI;

/**
 * A download address in normal form: scheme, host, port and path, with spaces escaped and http
 * added when no scheme is given.
 */
public class WebAddress {

    private String mAddress;

    public WebAddress(String address) {
        // Spaces are escaped before URI.create, which rejects them. For example, a path "my file"
        // becomes "my%20file". normalize then drops "." and ".." segments.
        String trimmed = address.trim().replace(" ", "%20");
        if (!trimmed.contains("://")) {
            trimmed = "http://" + trimmed;
        }
        URI uri = URI.create(trimmed);
        mAddress = uri.normalize().toString();
    }

    @Override
    public String toString() {
        return mAddress;
    }
}
