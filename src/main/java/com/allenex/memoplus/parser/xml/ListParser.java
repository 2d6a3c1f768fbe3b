package com.allenex.memoplus.parser.xml;

import com.allenex.memoplus.entity.ListEntity;
import com.allenex.memoplus.entity.MemoPlusEntity;
import com.allenex.memoplus.entity.Parser;
import com.allenex.memoplus.error.MemoPlusError;
import com.allenex.memoplus.error.MemoPlusXMLParseException;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * ListEntity parser.
 * 
 */
public class ListParser extends BaseParser<ListEntity> {

    /** sub entity parser. */
    private Parser<? extends MemoPlusEntity> subParser;

    /**
     * Sole constructor.
     * 
     * @param subParser
     *            Parser for the sub entity of the list entity.
     */
    public ListParser(Parser<? extends MemoPlusEntity> subParser) {
        // One sub parser handles every child element of the list, so it must give correct results
        // when called again and again.
        this.subParser = subParser;
    }

    /**
     * Parse method Parse inner tags.
     * 
     * @param parser
     *            XMLPullParser the XML pull parser
     * @return ListEntity
     * @throws XmlPullParserException, IOException, MemoPlusError,
     *             MemoPlusXMLParseException
     */
    @Override
    protected ListEntity<MemoPlusEntity> parseDetail(XmlPullParser parser)
            throws XmlPullParserException, IOException, MemoPlusError, MemoPlusXMLParseException {
        // Create sub list entity
        ListEntity<MemoPlusEntity> listEntity = new ListEntity<MemoPlusEntity>();
        // Get type attribute of xml
        listEntity.setType(parser.getAttributeValue(null, "type"));
        // Go to sub tree
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            // Every child element goes to subParser, whatever its name. The type attribute had to
            // be read before this loop, while the parser was still on the list's start tag.
            MemoPlusEntity entity = subParser.parse(parser);
            // Whatever subParser returns is added unfiltered, including null.
            listEntity.add(entity);
        }
        // A list tag with no children gives an empty list.
        return listEntity;
    }

}
