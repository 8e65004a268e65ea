/*
 * Downloads a TTML document and turns each p element into an internal EVENT_NEW_METADATA_TTML
 * event that carries its begin and end times in milliseconds and its text. loadTtml fetches the
 * XML and parses it with DOCTYPE declarations disabled, then walks the paragraphs in document
 * order. parseTime converts clock values such as 00:00:01.5 or 00:00:01:25 into millisecond
 * offsets and returns -1 when neither pattern fits.
 */
package com.jalvilix.androidsdk.player.ttml;

import android.os.Bundle;

import com.jalvilix.androidsdk.events.SdkInfo;
import com.jalvilix.androidsdk.integration.JalvilixSDK;
import com.jalvilix.androidsdk.util.JalvilixAsyncUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/*
 * Use to parse ttml metadata and generate the ttml metadata required events
 */
public class TtmlMetadataParser {
    private static final String TAG_PARAGRAPH = "p";
    private static final String BEGIN_ATTR = "begin";
    private static final String END_ATTR = "end";

    /**
     * Returns silently when url or the download result is null. Parse and I/O failures are
     * printed, and any events already published stay published.
     */
    public static void loadTtml(String url) {
        if (url == null) return;
        String xml = JalvilixAsyncUtil.asyncWget(url, 5000);
        if (xml == null) return;
        try {
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            disableDoctype(documentBuilderFactory);
            DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
            // getBytes re-encodes the downloaded text with the platform default charset before the
            // parser reads it.
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(xml.getBytes());
            Document document = documentBuilder.parse(byteArrayInputStream);
            NodeList pNodeList = document.getElementsByTagName(TAG_PARAGRAPH);
            for (int i = 0; i < pNodeList.getLength(); i++) {
                Element pElement = (Element) pNodeList.item(i);
                Bundle ttmlMetadata = new Bundle();
                // A missing attribute reads as an empty string, which parseTime turns into -1.
                long beginTime = parseTime(pElement.getAttribute(BEGIN_ATTR));
                long endTime = parseTime(pElement.getAttribute(END_ATTR));
                // Newlines are removed, not replaced, so text split across two lines joins without
                // a space; carriage returns and inner spaces stay.
                String text = pElement.getTextContent().trim().replace("\n", "");
                ttmlMetadata.putLong("beginTime", beginTime);
                ttmlMetadata.putLong("endTime", endTime);
                ttmlMetadata.putString("text", text);
                JalvilixSDK.publishInternalEvent(SdkInfo.PlayerEvent.EVENT_NEW_METADATA_TTML, ttmlMetadata);
            }
        } catch (ParserConfigurationException | SAXException | IOException e) {
            e.printStackTrace();
        }
    }

    // Rejects DOCTYPE declarations where the parser supports it, so no external entities get resolved.
    private static void disableDoctype(DocumentBuilderFactory factory) {
        try {
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException ignored) {
            // feature not supported by this parser
        }
    }

    /**
     * Parses the value on the epoch date in UTC, so getTime yields milliseconds since midnight;
     * for example, 00:01:02.25 gives 62250.
     */
    private static long parseTime(String time) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", java.util.Locale.ENGLISH);
            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
            String padded = time;
            int dot = time.lastIndexOf('.');
            // A fraction of one or two digits is padded to three so SSS reads it as milliseconds:
            // 00:00:01.5 becomes 00:00:01.500, which gives 1500 rather than 1005.
            if (dot >= 0 && time.length() - dot - 1 > 0 && time.length() - dot - 1 < 3) {
                padded = (time + "00").substring(0, dot + 4);
            }
            Date beginDate = sdf.parse("1970-01-01 " + padded);
            return beginDate.getTime();
        } catch (ParseException e) {
            try {
                // Fallback for a colon-separated last field, whose digits are read as
                // milliseconds: 00:00:01:25 gives 1025.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SS", java.util.Locale.ENGLISH);
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                Date beginDate = sdf.parse("1970-01-01 " + time);
                return beginDate.getTime();
            } catch (ParseException e1) {
                // -1 marks a value that neither pattern accepts, including an empty attribute.
                return -1;
            }
        }
    }
}
