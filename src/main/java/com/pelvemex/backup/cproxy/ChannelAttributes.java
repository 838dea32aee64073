/*
 * Plain holder for a channel's uuid, client id and last-use time, built by Channel.attributes and
 * returned by ChannelList.list.
 */
package com.pelvemex.backup.cproxy;

import java.time.LocalDateTime;

class ChannelAttributes {
    String channelUuid;
    String clientUuid;
    LocalDateTime lastUsedTime;
    ChannelAttributes(String uuid, String clientUuid, LocalDateTime lastUsedTime) {
        this.channelUuid = uuid;
        this.clientUuid = clientUuid;
        this.lastUsedTime = lastUsedTime;
    }
}
