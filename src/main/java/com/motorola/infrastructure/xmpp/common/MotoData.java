/*
 * Builds the motodata element as a string and finds one in received XML with a regular expression,
 * turning src and dest back into Addr values and the payload back into plain text. The builder
 * escapes each field with Smack's escapeForXML and find undoes that, so a round trip returns the
 * same addresses and payload.
 */
package com.motorola.infrastructure.xmpp.common;

import org.jivesoftware.smack.util.StringUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The MotoData element: app data from one address to another, carried as the child of an IQ and
 * routed by the server to the destination's device:
 * <pre>
 * &lt;motodata xmlns="urn:xmpp:motorola:motodata" type="client"&gt;
 *   &lt;src&gt;12@dev-1/0&lt;/src&gt;&lt;dest&gt;12@dev-2/0&lt;/dest&gt;&lt;payload&gt;escaped data&lt;/payload&gt;
 * &lt;/motodata&gt;
 * </pre>
 */
public class MotoData {

    public static final String ELEMENT = "motodata";
    public static final String NAMESPACE = "urn:xmpp:motorola:motodata";

    /**
     * The pattern matches only the exact layout createMotoDataString writes: the attributes in
     * that order, no whitespace between elements, and no '<' inside a field, which escaped text
     * never contains.
     */
    private static final Pattern PATTERN = Pattern.compile("<" + ELEMENT
            + " xmlns=\"" + NAMESPACE + "\" type=\"(\\w+)\"><src>([^<]*)</src><dest>([^<]*)</dest>"
            + "<payload>([^<]*)</payload></" + ELEMENT + ">");

    private final Addr mSrc;
    private final Addr mDest;
    private final DeviceType mType;
    private final String mPayload;

    private MotoData(Addr src, Addr dest, DeviceType type, String payload) {
        mSrc = src;
        mDest = dest;
        mType = type;
        mPayload = payload;
    }

    public static String createMotoDataString(Addr src, Addr dest, DeviceType type, String payload) {
        StringBuilder buf = new StringBuilder();
        buf.append("<").append(ELEMENT).append(" xmlns=\"").append(NAMESPACE).append("\"");
        buf.append(" type=\"").append(type.name()).append("\">");
        buf.append("<src>").append(StringUtils.escapeForXML(src.toString())).append("</src>");
        buf.append("<dest>").append(StringUtils.escapeForXML(dest.toString())).append("</dest>");
        // A null payload is written as an empty element, so it reads back as "", not null.
        buf.append("<payload>").append(payload != null ? StringUtils.escapeForXML(payload) : "")
                .append("</payload>");
        buf.append("</").append(ELEMENT).append(">");
        return buf.toString();
    }

    /**
     * Finds the MotoData element in a text (such as the XML of the IQ carrying it).
     *
     * @return it, or null when the text holds none
     */
    public static MotoData find(String xml) {
        // find() takes the first match anywhere in the text, so surrounding IQ markup is skipped.
        Matcher m = xml != null ? PATTERN.matcher(xml) : null;
        if (m == null || !m.find()) {
            return null;
        }
        // Group 1 is the type, 2 and 3 the addresses and 4 the payload. A malformed address or an
        // unknown type name throws IllegalArgumentException instead of returning null.
        return new MotoData(Addr.fromString(_unescape(m.group(2))), Addr.fromString(_unescape(m.group(3))),
                DeviceType.valueOf(m.group(1)), _unescape(m.group(4)));
    }

    private static String _unescape(String s) {
        // &amp; is replaced last so escaped entity text survives: "&amp;lt;" becomes "&lt;", not
        // "<".
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&apos;", "'").replace("&amp;", "&");
    }

    public Addr getSrc() {
        return mSrc;
    }

    public Addr getDest() {
        return mDest;
    }

    public String getPayload() {
        return mPayload;
    }
}
