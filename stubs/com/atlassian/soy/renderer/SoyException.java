// Stand-in for the maker's soy renderer exception.
package com.atlassian.soy.renderer;

public class SoyException extends Exception {
    public SoyException(Throwable cause) {
        super(cause);
    }
}
