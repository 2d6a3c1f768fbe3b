package com.allenex.memoplus.entity.channel;

/**
 * This class is the entity of channel in DB.
 */
public class ChannelDBEntity {
    /**
     * Flat row as stored; ChannelEntity carries these same fields plus runtime state.
     */
    public int id;

    public int sequence;

    public String name;

    public int hot;

    public int isNew;

    public int released;
}
