// Stand-in for the maker's web-resource URL mode.
package com.atlassian.plugin.webresource;

public enum UrlMode {
    /**
     * RELATIVE is the only constant in this stub, while the public enum also has ABSOLUTE and
     * AUTO.
     */
    RELATIVE
}
