// Stand-in for the host's operation run by the impersonation service.
package com.atlassian.crucible.spi.services;

public interface Operation<T, E extends Throwable> {
    T perform() throws E;
}
