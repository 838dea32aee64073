/*
 * Periodic task that deletes channels left idle for longer than a set limit. run reads the current
 * time from the injected clock and passes it to reapChannels, which scans every channel in the
 * shared channel list and deletes each one whose last use is older than the limit.
 */
package com.pelvemex.backup.cproxy;

import java.time.Clock;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class ChannelReaper implements Runnable {
    private static final Logger logger = LogManager.getLogger(ChannelReaper.class.getName());

    private final long maxUnusedDurationMs;
    private final ChannelList channelList;
    private final Clock clock;

    ChannelReaper(long maxUnusedDurationMs, ChannelList channelList, Clock clock) {
        this.maxUnusedDurationMs = maxUnusedDurationMs;
        this.channelList = channelList;
        this.clock = clock;
    }

    void reapChannels(LocalDateTime currentTime) {
        for (ChannelAttributes chanAttr : channelList.list()) {
            long unusedMs = ChronoUnit.MILLIS.between(chanAttr.lastUsedTime, currentTime);
            // The test is strictly greater. With a 60000 ms limit, a channel last used at 10:00:00
            // and checked at 10:01:00 (60000 ms) stays, while at 10:01:00.001 (60001 ms) it is
            // deleted.
            if (unusedMs > maxUnusedDurationMs) {
                String msg = String.format("deleting a long dormant channel uuid: %s, client id: %s",
                    chanAttr.channelUuid, chanAttr.clientUuid);
                logger.warn(msg);
                try {
                    channelList.DeleteChannel(chanAttr.channelUuid, chanAttr.clientUuid,true);
                } catch (CloudStorageException e) {
                    // A busy channel stays for a later run; the other channels are still reaped.
                    logger.debug("DeleteChannel failed: " + e.getMessage(), e);
                }
            }
        }
    }

    @Override
    public void run() {
        reapChannels(LocalDateTime.now(clock));
    }
}
