// Stand-in for the host's event for revisions added to a review's files.
package com.atlassian.crucible.event;

import com.atlassian.crucible.spi.data.PermId;
import com.atlassian.crucible.spi.data.UserData;
import com.atlassian.crucible.spi.impl.SPIUtils;
import com.evbevex.crucible.model.FRXRevision;

import java.util.ArrayList;
import java.util.List;

public class ReviewItemRevisionDataChangedEventImpl {
    private final PermId reviewId;
    private final UserData actioner;
    private final List<FRXRevision> addedRevisions = new ArrayList<>();

    /**
     * The SPIUtils argument is ignored in this stub.
     */
    public ReviewItemRevisionDataChangedEventImpl(PermId reviewId, UserData actioner, SPIUtils spiUtils) {
        this.reviewId = reviewId;
        this.actioner = actioner;
    }

    public void addAddedRevisions(List<FRXRevision> revisions) {
        addedRevisions.addAll(revisions);
    }

    public List<FRXRevision> getAddedRevisions() {
        return addedRevisions;
    }
}
