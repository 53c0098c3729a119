// Stand-in for the host's store of review log items: keeps each on its review.
package com.evbevex.crucible.model.managers;

import com.evbevex.crucible.model.LogItem;

public class LogItemManager {
    public void addLogItem(LogItem logItem) {
        logItem.getReview().addLogItem(logItem);
    }
}
