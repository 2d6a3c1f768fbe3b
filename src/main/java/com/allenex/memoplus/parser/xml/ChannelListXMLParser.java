package com.allenex.memoplus.parser.xml;

import android.util.Log;

import com.allenex.memoplus.common.AppUtils;
import com.allenex.memoplus.entity.ListEntity;
import com.allenex.memoplus.entity.MemoPlusEntity;
import com.allenex.memoplus.entity.channel.ChannelEntity;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Channel list xml parser.
 * 
 */
public class ChannelListXMLParser extends BaseParser<MemoPlusEntity> {

    /**
     * Parse method Parse inner tags.
     * 
     * @param parser
     *            XMLPullParser the XML pull parser
     * @return ListEntity of the channels
     * @throws XmlPullParserException, IOException
     */
    @Override
    protected MemoPlusEntity parseDetail(XmlPullParser parser) throws XmlPullParserException,
            IOException {
        // The parser must be on the list's start tag; any namespace and name are accepted.
        parser.require(XmlPullParser.START_TAG, null, null);
        ListEntity<MemoPlusEntity> listEntity = new ListEntity<MemoPlusEntity>();
        String track;
        // Runs once per child of the list and stops on the list's end tag. nextTag throws if it
        // meets text other than whitespace.
        while (XmlPullParser.START_TAG == parser.nextTag()) {
            track = parser.getName();
            // Only "channel" children are read field by field; any other child is stepped over by
            // the skipSubTree call below.
            if ("channel".equals(track)) {
                // Start parse channel info
                ChannelEntity channelEntity = new ChannelEntity();
                // Channel info sub node
                while (XmlPullParser.START_TAG == parser.nextTag()) {
                    track = parser.getName();
                    // Logs every channel sub tag name at verbose level.
                    AppUtils.log(Log.VERBOSE, "Parse", track);
                    if ("id".equals(track)) {
                        // Integer.valueOf throws NumberFormatException on empty or non-numeric
                        // text, which ends the whole parse.
                        channelEntity.setId(Integer.valueOf(parser.nextText()));
                    } else if ("index".equals(track)) {
                        // Channel index
                        channelEntity.setIndex(Integer.valueOf(parser.nextText()));
                    } else if ("hot".equals(track)) {
                        // Hot flag
                        channelEntity.setHot(Integer.valueOf(parser.nextText()));
                    } else if ("new".equals(track)) {
                        // New flag
                        channelEntity.setNew(Integer.valueOf(parser.nextText()));
                    } else if ("released".equals(track)) {
                        // Release flag
                        channelEntity.setReleased(Integer.valueOf(parser.nextText()));
                    } else if ("sequence".equals(track)) {
                        // Chanel sequence
                        channelEntity.setSequence(Integer.valueOf(parser.nextText()));
                    } else if ("status".equals(track)) {
                        // Channel status
                        channelEntity.setStatus(Integer.valueOf(parser.nextText()));
                    } else if ("userNum".equals(track)) {
                        // Subscribe user number
                        channelEntity.setUserNum(Integer.valueOf(parser.nextText()));
                    } else if ("displayName".equals(track)) {
                        // Channel display name
                        channelEntity.setName(parser.nextText());
                    } else if ("abbr".equals(track)) {
                        // Channel abbr
                        channelEntity.setAbbr(parser.nextText());
                    } else if ("clickIcon".equals(track)) {
                        // Channel click icon
                        channelEntity.setClickIconName(parser.nextText());
                    } else if ("selectedIcon".equals(track)) {
                        channelEntity.setSelectedIconName(parser.nextText());
                    } else if ("trigger".equals(track)) {
                        // Trigger children are walked only to keep the parser in step. Nothing
                        // from them is stored on channelEntity.
                        while (XmlPullParser.START_TAG == parser.nextTag()) {
                            track = parser.getName();
                            AppUtils.log(Log.VERBOSE, "Parse", track);
                            if ("id".equals(track)) {
                                // nextText moves the parser to this child's end tag; the returned
                                // text is dropped.
                                parser.nextText();
                            } else if ("name".equals(track)) {
                                parser.nextText();
                            } else if ("desc".equals(track)) {
                                parser.nextText();
                            } else {
                                skipSubTree(parser);
                            }
                        }
                    } else {
                        skipSubTree(parser);
                    }
                }
                listEntity.add(channelEntity);
            }
            // Skips the whole subtree of a child that was not read above, before the outer
            // nextTag looks for the next child.
            if (XmlPullParser.START_TAG == parser.getEventType()) {
                skipSubTree(parser);
            }
        }
        return listEntity;
    }

}
