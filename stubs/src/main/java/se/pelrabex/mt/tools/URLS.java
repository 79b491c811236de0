// Stand-in for the host's UI toolkit: a small working replacement on plain Swing.
package se.pelrabex.mt.tools;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Turns the toolkit's URL strings into URLs. The host's icon library is not available, so every
 * icon name ("icon:t24/plus.png", or a bare file name such as "chart_bar.png") resolves to one
 * blank placeholder image.
 */
public final class URLS {

    private static final URL PLACEHOLDER_ICON = URLS.class.getResource("placeholder.png");

    private URLS() {
    }

    public static URL createURL(String spec) {
        if (spec.startsWith("icon:") || spec.indexOf(':') < 0) {
            return PLACEHOLDER_ICON;
        }
        try {
            return new URL(spec);
        } catch (MalformedURLException ex) {
            throw new IllegalArgumentException("Not a URL: " + spec, ex);
        }
    }
}
