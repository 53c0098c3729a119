// Stand-in for the host's changeable review properties.
package com.evbevex.crucible.model.managers;

public enum ReviewMutableProperties {
}
