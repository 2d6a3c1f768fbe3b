/*
 * Reads one emotion element into an EmotionEntity by walking its direct children with nextTag,
 * copying id as an integer plus the resource names, name and tag, and skipping any other child
 * subtree whole. Parsing stops on the element's END_TAG.
 */
package com.allenex.memoplus.parser.xml;

import android.util.Log;

import com.allenex.memoplus.common.AppUtils;
import com.allenex.memoplus.entity.data.EmotionEntity;
import com.allenex.memoplus.error.MemoPlusError;
import com.allenex.memoplus.error.MemoPlusXMLParseException;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Emotion xml parser.
 * 
 */
public class EmotionXMLParser extends BaseParser<EmotionEntity> {

    /**
     * Parse method Parse inner tags.
     * 
     * @param parser
     *            XMLPullParser the XML pull parser
     * @return EmotionEntity emotion entity
     * @throws XmlPullParserException, IOException, MemoPlusError,
     *             MemoPlusXMLParseException
     */
    @Override
    protected EmotionEntity parseDetail(XmlPullParser parser) throws XmlPullParserException,
            IOException, MemoPlusError, MemoPlusXMLParseException {
        parser.require(XmlPullParser.START_TAG, null, null);
        EmotionEntity emotionEntity = new EmotionEntity();
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            String track = parser.getName();
            // Each child name is logged at verbose level under "TEST".
            AppUtils.log(Log.VERBOSE, "TEST", track);
            if ("id".equals(track)) {
                // Empty or non-numeric id text makes Integer.valueOf throw NumberFormatException.
                emotionEntity.id = Integer.valueOf(parser.nextText());
            } else if ("selectResName".equals(track)) {
                emotionEntity.selectResName = parser.nextText();
            } else if ("displayResName".equals(track)) {
                emotionEntity.displayResName = parser.nextText();
            } else if ("name".equals(track)) {
                emotionEntity.name = parser.nextText();
            } else if ("tag".equals(track)) {
                // Square brackets become angle brackets, so "[smile]" is stored as "<smile>".
                emotionEntity.tag = parser.nextText().replace("]", ">").replace("[", "<");
                AppUtils.log(Log.VERBOSE, "TEST", emotionEntity.tag);
            } else {
                // The whole subtree is skipped so nested elements don't break the nextTag loop.
                skipSubTree(parser);
            }
        }
        // Children that were absent leave their fields at the entity's constructed values.
        return emotionEntity;
    }

}
