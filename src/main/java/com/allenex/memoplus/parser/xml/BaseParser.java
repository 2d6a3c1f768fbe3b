package com.allenex.memoplus.parser.xml;

import android.util.Xml;

import com.allenex.memoplus.entity.MemoPlusEntity;
import com.allenex.memoplus.entity.Parser;
import com.allenex.memoplus.error.MemoPlusError;
import com.allenex.memoplus.error.MemoPlusXMLParseException;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Base of the XML parsers. parse moves from the document start to the root tag, then hands over
 * to parseDetail, which must leave the parser on the element's end tag.
 */
public abstract class BaseParser<T extends MemoPlusEntity> implements Parser<T> {

    public static XmlPullParser createXmlPullParser(InputStream is) throws MemoPlusXMLParseException {
        XmlPullParser parser = Xml.newPullParser();
        try {
            parser.setInput(is, "UTF-8");
        } catch (XmlPullParserException e) {
            throw new MemoPlusXMLParseException(e.getMessage());
        }
        return parser;
    }

    public T parse(XmlPullParser parser) throws MemoPlusError, MemoPlusXMLParseException {
        try {
            if (parser.getEventType() == XmlPullParser.START_DOCUMENT) {
                parser.nextTag();
            }
            return parseDetail(parser);
        } catch (XmlPullParserException e) {
            throw new MemoPlusXMLParseException(e.getMessage());
        } catch (IOException e) {
            throw new MemoPlusXMLParseException(e.getMessage());
        }
    }

    protected abstract T parseDetail(XmlPullParser parser) throws XmlPullParserException,
            IOException, MemoPlusError, MemoPlusXMLParseException;

    /**
     * Starts on a start tag and consumes everything up to its matching end tag.
     */
    protected void skipSubTree(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, null, null);
        int level = 1;
        while (level > 0) {
            int eventType = parser.next();
            if (eventType == XmlPullParser.END_TAG) {
                level--;
            } else if (eventType == XmlPullParser.START_TAG) {
                level++;
            }
        }
    }
}
