// Stand-in for the host's SCM-specific repository settings.
package com.atlassian.fisheye.scmapi;

public interface ScmConfig {
}
