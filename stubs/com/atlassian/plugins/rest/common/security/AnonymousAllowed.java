// Stand-in for the maker's REST annotation that lets requests in without a sign-in.
package com.atlassian.plugins.rest.common.security;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface AnonymousAllowed {
}
