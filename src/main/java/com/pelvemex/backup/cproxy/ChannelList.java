/*
 * Registry of channels keyed by random UUID strings, each wrapped with a reference count. Get
 * increments the count and Put decrements it, so callers must pair the two. DeleteChannel refuses
 * while the count is nonzero, and otherwise lets Channel.Close veto before removing the entry.
 * Every access to the map is synchronized on the list.
 */
package com.pelvemex.backup.cproxy;

import com.pelvemex.backup.cproxy.infrastructure.InfrastructureFactory;
import com.pelvemex.ipc.generated.CloudProxyErrorCode;

import java.time.Clock;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

class ChannelList {
    static final int MAXJOBCOUNT = 100;

    /**
     * refcount starts at 0 and counts Get calls not yet matched by Put.
     */
    class RefcountedChannel {
        int refcount;
        Channel channel;
        RefcountedChannel(String uuid, String clientId) {
            this.refcount = 0;
            this.channel = new Channel(uuid, clientId, clock);
        }
    }

    private final Clock clock;
    private HashMap<String, RefcountedChannel> channelMap;

    ChannelList(Clock clock) {
        this.clock = clock;
        channelMap = new HashMap<>();
    }

    /**
     * The channel is built outside the lock, and only the map insert is synchronized. A duplicate
     * random UUID is reported as EXIST instead of replacing an existing channel.
     */
    String CreateChannel(String clientId) {
        String uuid = UUID.randomUUID().toString();
        RefcountedChannel channel = new RefcountedChannel(uuid, clientId);
        synchronized (this) {
            if (channelMap.containsKey(uuid)) {
                throw new CloudStorageException("UUID collision", CloudProxyErrorCode.EXIST);
            }
            RefcountedChannel prevChannel = channelMap.put(uuid, channel);
            assert prevChannel == null;
        }
        return uuid;
    }

    Channel Get(String uuid) {
        synchronized (this) {
            RefcountedChannel refChannel = channelMap.get(uuid);
            if (refChannel == null) {
                throw new CloudStorageException("Unknown UUID", CloudProxyErrorCode.NOENT);
            }
            refChannel.refcount++;
            return refChannel.channel;
        }
    }

    /**
     * Put does not check the count against zero, so an unmatched Put drives it negative.
     */
    void Put(String uuid) {
        synchronized (this) {
            RefcountedChannel refChannel = channelMap.get(uuid);
            refChannel.refcount--;
        }
    }

    void DeleteChannel(String uuid, String clientId, boolean force) {
        synchronized(this) {
            RefcountedChannel refChannel = channelMap.get(uuid);
            if (refChannel == null) {
                throw new CloudStorageException("channel does not exist", CloudProxyErrorCode.NOENT);
            } else if (refChannel.refcount != 0) {
                throw new CloudStorageException("channel is in use", CloudProxyErrorCode.BUSY);
            }
            // If Close throws BUSY or INVAL, the entry stays in the map. Only a normal return
            // reaches the removal.
            refChannel.channel.Close(uuid, clientId, force);

            channelMap.remove(uuid);
        }
    }

    /**
     * Takes each channel's lock while holding the list lock, so the lock order here is list first,
     * then channel.
     */
    int CurrentJobCount() {
        synchronized(this) {
            int count = 0;
            for (RefcountedChannel refChannel : channelMap.values()) {
                count += refChannel.channel.CurrentJobCount();
            }
            return count;
        }
    }

    /**
     * Returns a copy built under the lock, so the caller can iterate it while channels are added
     * or deleted.
     */
    Iterable<ChannelAttributes> list()  {
        ArrayList<ChannelAttributes> result = new ArrayList<>();
        synchronized (this) {
            for(RefcountedChannel rChan : channelMap.values()) {
                result.add(rChan.channel.attributes());
            }
            return result;
        }
    }

    int size() {
        synchronized (this) {
            return channelMap.size();
        }
    }

    /**
     * Reads the system-wide limit from the properties MBean on every call, rather than using the
     * MAXJOBCOUNT constant.
     */
    int maxJobCount() {
        return InfrastructureFactory.getPropertiesMBean().getMaxJobCountSystem();
    }
}
