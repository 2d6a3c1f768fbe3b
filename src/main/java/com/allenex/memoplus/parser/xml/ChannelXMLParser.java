/*
 * Reads one channel element into a ChannelEntity. parseDetail must start on the element's
 * START_TAG, then walks its direct children with nextTag and copies each known child's text into a
 * field, converting numeric fields with Integer.valueOf. Any other child is stepped over whole by
 * skipSubTree from BaseParser. The loop ends on the channel's own END_TAG, which is where the
 * parser is left for the caller.
 */
package com.allenex.memoplus.parser.xml;

import com.allenex.memoplus.entity.channel.ChannelEntity;
import com.allenex.memoplus.error.MemoPlusError;
import com.allenex.memoplus.error.MemoPlusXMLParseException;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Channel xml parser.
 * 
 */
public class ChannelXMLParser extends BaseParser<ChannelEntity> {

    /**
     * Parse method Parse inner tags.
     * 
     * @param parser
     *            XMLPullParser the XML pull parser
     * @return ChannelEntity channel entity
     * @throws XmlPullParserException, IOException, MemoPlusError,
     *             MemoPlusXMLParseException
     */
    @Override
    protected ChannelEntity parseDetail(XmlPullParser parser) throws XmlPullParserException,
            IOException, MemoPlusError, MemoPlusXMLParseException {
        // require throws XmlPullParserException unless the current event is a start tag; the null
        // namespace and name accept any element.
        parser.require(XmlPullParser.START_TAG, null, null);
        ChannelEntity channelEntity = new ChannelEntity();
        // nextTag skips whitespace and returns START_TAG or END_TAG, throwing on other text. Each
        // branch must leave the parser on its child's END_TAG (nextText and skipSubTree both do)
        // so the next call reaches the following sibling.
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            // Names are compared exactly, case included, and a repeated child overwrites the
            // earlier value, so the last one wins.
            String track = parser.getName();
            // channel id
            if ("id".equals(track)) {
                // Integer.valueOf throws NumberFormatException for empty or padded text, so
                // "<id/>" or "<id> 3 </id>" aborts the parse.
                channelEntity.id = Integer.valueOf(parser.nextText());
            } else if ("index".equals(track)) {
                // Channel index
                channelEntity.index = Integer.valueOf(parser.nextText());
            } else if ("hot".equals(track)) {
                // Hot flag
                channelEntity.hot = Integer.valueOf(parser.nextText());
            } else if ("new".equals(track)) {
                // New flag
                channelEntity.isNew = Integer.valueOf(parser.nextText());
            } else if ("released".equals(track)) {
                // Release flag
                channelEntity.released = Integer.valueOf(parser.nextText());
            } else if ("sequence".equals(track)) {
                // Chanel sequence
                channelEntity.sequence = Integer.valueOf(parser.nextText());
            } else if ("status".equals(track)) {
                // Channel status
                channelEntity.status = Integer.valueOf(parser.nextText());
                // defaultStatus takes the status as read from the XML; assigning it copies the
                // value, so a later change to status leaves it as it was.
                channelEntity.defaultStatus = channelEntity.status;
            } else if ("userNum".equals(track)) {
                // Subscribe user number
                channelEntity.userNum = Integer.valueOf(parser.nextText());
            } else if ("displayName".equals(track)) {
                // Channel display name
                channelEntity.name = parser.nextText();
            } else if ("abbr".equals(track)) {
                // channel abbr
                channelEntity.abbr = parser.nextText();
            } else if ("clickIcon".equals(track)) {
                // Channel click icon
                channelEntity.clickIconName = parser.nextText();
            } else if ("selectedIcon".equals(track)) {
                // Channel selected icon
                channelEntity.selectIconName = parser.nextText();
            } else if ("imgIcon".equals(track)) {
                // Channel image icon
                channelEntity.imgIconName = parser.nextText();
            } else if ("triggerClassArray".equals(track)) {
                // Trigger class array
                channelEntity.triggerClassArrayName = parser.nextText();
            } else if ("fireClassArray".equals(track)) {
                // Fire action class array
                channelEntity.fireClassArrayName = parser.nextText();
            } else if ("triggerProcClass".equals(track)) {
                // Trigger processor class
                channelEntity.triggerProcClassName = parser.nextText();
            } else {
                // Unknown children may hold nested elements, so the whole subtree is skipped
                // rather than read with nextText.
                skipSubTree(parser);
            }
        }
        // Fields whose child was absent keep whatever ChannelEntity sets on construction.
        return channelEntity;
    }

}
