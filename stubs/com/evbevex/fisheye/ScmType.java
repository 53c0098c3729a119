// Stand-in for the host's repository type enumeration: only the types the plug-in tells apart.
package com.evbevex.fisheye;

public enum ScmType {
    GIT, SVN, P4
}
