// Stand-in for the host's impersonation service: runs an operation as the given user, or as the
// host's system user when none is given.
package com.atlassian.crucible.spi.services;

import com.atlassian.fecru.user.EffectiveUserProvider;
import com.atlassian.fecru.user.FecruUser;

public class ImpersonationService {
    private final EffectiveUserProvider effectiveUserProvider;

    public ImpersonationService(EffectiveUserProvider effectiveUserProvider) {
        this.effectiveUserProvider = effectiveUserProvider;
    }

    public <T, E extends Throwable> T doPrivilegedAction(FecruUser user, Operation<T, E> operation) throws E {
        return effectiveUserProvider.runAs(user == null ? FecruUser.SYSTEM : user, operation);
    }
}
