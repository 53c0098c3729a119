// Stand-in for the host's effective user: the host's one signed-in user, or the user an operation
// runs as, and that user's time zone.
package com.atlassian.fecru.user;

import com.atlassian.crucible.spi.services.Operation;

import java.util.TimeZone;

public class EffectiveUserProvider {
    private final FecruUser signedInUser;
    private final TimeZone timeZone;
    private final ThreadLocal<FecruUser> runAsUser = new ThreadLocal<>();

    public EffectiveUserProvider(FecruUser signedInUser, TimeZone timeZone) {
        this.signedInUser = signedInUser;
        this.timeZone = timeZone;
    }

    public FecruUser getEffectiveUser() {
        return runAsUser.get() != null ? runAsUser.get() : signedInUser;
    }

    public TimeZone getEffectiveTimezone() {
        return timeZone;
    }

    public <T, E extends Throwable> T runAs(FecruUser user, Operation<T, E> operation) throws E {
        FecruUser previous = runAsUser.get();
        runAsUser.set(user);
        try {
            return operation.perform();
        } finally {
            runAsUser.set(previous);
        }
    }
}
