/*
 * Reads a whole XML document into memory and then hands it out one event per call to next().
 * setInput decodes the stream into a char array and resets all state, so a parser can be reused.
 * next() scans from the current position, skips markup that yields no event, and gathers text only
 * inside the root element. Tags go to readTag, which parses names and attributes and checks each
 * end tag against a stack of open names. Depth and the empty-tag flag carry over between calls, so
 * an empty tag's end event and the depth drop after each end tag come one call later.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Pull parser for the XML that forms are written in. Events are 0 start of document, 1 end of
 * document, 2 start tag, 3 end tag and 4 text. The prolog, comments, processing instructions and
 * DOCTYPE are skipped; CDATA and entity references come back as part of the text. An empty tag
 * such as <br/> gives a start tag and then an end tag. Attribute values may be quoted with ' or "
 * and need no space between them; an attribute with no value reads as "". Errors are thrown as
 * PositionedException.
 */
public final class MarkupParser implements SourcePosition {
    /**
     * The decoded input. pos is the index of the next unread char, and line is 1-based. lineStart
     * is the index where the current line begins, so the column is pos - lineStart + 1.
     */
    private char[] buf = new char[0];
    private int pos = 0;
    private int line = 1;
    private int lineStart = 0;
    private int eventType = 0;
    /**
     * The name of the last tag read. It is kept for the synthetic end event of an empty tag.
     */
    private String name = null;
    private String text = null;
    private int depth = 0;
    private boolean emptyTag = false;
    /**
     * Names of the start tags still open, innermost last. Empty tags are never pushed.
     */
    private Vector openTags = new Vector();
    /**
     * Parallel arrays that double when full. Only the first attrCount entries belong to the
     * current start tag.
     */
    private String[] attrNames = new String[8];
    private String[] attrValues = new String[8];
    private int attrCount = 0;

    public MarkupParser() {
    }

    /**
     * Reads the whole stream, decoded as UTF-8 unless another encoding is named.
     */
    public final void setInput(InputStream in, String enc) {
        try {
            byte[] data = new byte[1024];
            int n = 0;
            int r;
            // Fills the array and doubles it each time it becomes full, so 1024 bytes grow to
            // 2048. The loop ends when read returns 0 or -1.
            while ((r = in.read(data, n, data.length - n)) > 0) {
                n += r;
                if (n == data.length) {
                    byte[] bigger = new byte[n << 1];
                    System.arraycopy(data, 0, bigger, 0, n);
                    data = bigger;
                }
            }
            String s = new String(data, 0, n, enc == null ? "UTF-8" : enc);
            // A leading byte order mark would otherwise be read as text.
            if (s.length() > 0 && s.charAt(0) == '\ufeff') {
                s = s.substring(1);
            }
            buf = s.toCharArray();
        } catch (IOException e) {
            throw new PositionedException("cannot read input", this, e);
        }
        pos = 0;
        line = 1;
        lineStart = 0;
        eventType = 0;
        name = null;
        text = null;
        depth = 0;
        emptyTag = false;
        openTags.removeAllElements();
        attrCount = 0;
    }

    public final int getEventType() {
        return eventType;
    }

    /**
     * The tag name, or null when the event is not a tag.
     */
    public final String getName() {
        return eventType == 2 || eventType == 3 ? name : null;
    }

    /**
     * The text of a text event, or null for any other event.
     */
    public final String getText() {
        return eventType == 4 ? text : null;
    }

    /**
     * A start tag adds one to the depth; its end tag reports the same depth.
     */
    public final int getDepth() {
        return depth;
    }

    public final int getAttributeCount() {
        // Gives -1 for any event that is not a start tag.
        return eventType == 2 ? attrCount : -1;
    }

    public final String getAttributeName(int i) {
        // i should be below getAttributeCount(); entries past it may be left over from an earlier
        // tag.
        return attrNames[i];
    }

    public final String getAttributeValue(int i) {
        return attrValues[i];
    }

    /**
     * The value of the attribute with this name on the current start tag, or null.
     */
    public final String getAttributeValue(String ns, String attrName) {
        // The namespace is not consulted. Duplicate attribute names are kept, so the first one
        // wins.
        if (eventType == 2) {
            for (int i = 0; i < attrCount; ++i) {
                if (attrNames[i].equals(attrName)) {
                    return attrValues[i];
                }
            }
        }
        return null;
    }

    public final String getPositionDescription() {
        String[] types = {"START_DOCUMENT", "END_DOCUMENT", "START_TAG", "END_TAG", "TEXT"};
        // For example, pos 10 on a line starting at 4 reports column 7.
        return types[eventType] + (getName() != null ? " <" + name + ">" : "") + " @" + line + ":" + (pos - lineStart + 1);
    }

    public final void require(int type, String ns, String tagName) {
        // A null tagName matches any name, and ns is not consulted.
        if (type != eventType || tagName != null && !tagName.equals(getName())) {
            throw new PositionedException("expected event " + type + (tagName != null ? " <" + tagName + ">" : ""), this, null);
        }
    }

    /**
     * Called on a start tag: returns the text that follows it ("" when there is none) and stays
     * on the element's end tag, or on its first child tag.
     */
    public final String nextText() {
        String s = "";
        // If the next event is not text, "" is returned and the parser stays on that end tag or
        // child start tag.
        if (next() == 4) {
            s = text;
            next();
        }
        return s;
    }

    /**
     * Moves to the next start tag, end tag, text or the end of the document.
     */
    public final int next() {
        if (eventType == 1) {
            throw new PositionedException("read past the end of the document", this, null);
        }
        // The depth drop after an end tag is applied here, one call later, so the end tag reports
        // the same depth as its start tag.
        if (eventType == 3) {
            --depth;
        }
        // Attributes last only for the start tag itself.
        attrCount = 0;
        text = null;
        // After an empty tag, the matching end event comes back without reading input. It reuses
        // the same name and depth.
        if (emptyTag) {
            emptyTag = false;
            return eventType = 3;
        }
        StringBuffer sb = null;
        while (true) {
            if (pos >= buf.length) {
                // Running out of input with an element still open is an error, including when text
                // is pending.
                if (depth > 0) {
                    throw new PositionedException("unexpected end of document", this, null);
                }
                return eventType = 1;
            }
            char c = buf[pos];
            if (c == '<') {
                if (startsWith("<!--")) {
                    skipPast("-->");
                } else if (startsWith("<?")) {
                    skipPast("?>");
                } else if (startsWith("<![CDATA[")) {
                    // Skips the nine characters of the CDATA opener.
                    pos += 9;
                    int start = pos;
                    skipPast("]]>");
                    if (sb == null) {
                        sb = new StringBuffer();
                    }
                    // pos is past "]]>", so 3 is subtracted. For "<![CDATA[ab]]>", start is 9, pos
                    // is 14, and the length is 2.
                    sb.append(buf, start, pos - 3 - start);
                } else if (startsWith("<!")) {
                    skipPast(">");
                } else if (sb != null && depth > 0) {
                    break;
                } else {
                    readTag();
                    return eventType;
                }
            } else {
                if (c == '\n') {
                    ++line;
                    lineStart = pos + 1;
                }
                // Characters outside the root element are skipped and never reported.
                if (depth > 0) {
                    if (sb == null) {
                        sb = new StringBuffer();
                    }
                    if (c == '&') {
                        readEntity(sb);
                        // readEntity has already moved pos past what it consumed.
                        continue;
                    }
                    sb.append(c);
                }
                ++pos;
            }
        }
        text = sb.toString();
        return eventType = 4;
    }

    private void readTag() {
        // Called with pos on '<'.
        ++pos;
        if (pos < buf.length && buf[pos] == '/') {
            ++pos;
            name = readName();
            skipSpace();
            expectChar('>');
            // An end tag must close the innermost open element.
            if (openTags.isEmpty() || !name.equals(openTags.lastElement())) {
                throw new PositionedException("unexpected end tag </" + name + ">", this, null);
            }
            openTags.removeElementAt(openTags.size() - 1);
            eventType = 3;
            return;
        }
        // After the root has closed, depth is back at 0 and the event is no longer start of
        // document, so a second root element is refused.
        if (depth == 0 && eventType != 0) {
            throw new PositionedException("text or tag after the root element", this, null);
        }
        name = readName();
        while (true) {
            skipSpace();
            if (pos >= buf.length) {
                throw new PositionedException("unexpected end of document", this, null);
            }
            char c = buf[pos];
            if (c == '>') {
                ++pos;
                break;
            }
            // A '/' inside a tag must be followed directly by '>'.
            if (c == '/') {
                ++pos;
                expectChar('>');
                emptyTag = true;
                break;
            }
            String attr = readName();
            skipSpace();
            String value = "";
            if (pos < buf.length && buf[pos] == '=') {
                ++pos;
                skipSpace();
                if (pos >= buf.length || buf[pos] != '"' && buf[pos] != '\'') {
                    throw new PositionedException("attribute value must be quoted", this, null);
                }
                // The opening quote ends the value, so the other kind of quote may appear inside
                // it.
                char quote = buf[pos++];
                StringBuffer sb = new StringBuffer();
                while (pos < buf.length && buf[pos] != quote) {
                    if (buf[pos] == '&') {
                        readEntity(sb);
                    } else {
                        // Newlines inside values still advance the line count.
                        if (buf[pos] == '\n') {
                            ++line;
                            lineStart = pos + 1;
                        }
                        sb.append(buf[pos++]);
                    }
                }
                expectChar(quote);
                value = sb.toString();
            }
            if (attrCount == attrNames.length) {
                String[] n = new String[attrCount << 1];
                String[] v = new String[attrCount << 1];
                System.arraycopy(attrNames, 0, n, 0, attrCount);
                System.arraycopy(attrValues, 0, v, 0, attrCount);
                attrNames = n;
                attrValues = v;
            }
            attrNames[attrCount] = attr;
            attrValues[attrCount++] = value;
        }
        // An empty tag still adds to the depth, but it is not pushed because its end event is made
        // up in next().
        if (!emptyTag) {
            openTags.addElement(name);
        }
        ++depth;
        eventType = 2;
    }

    private String readName() {
        int start = pos;
        while (pos < buf.length) {
            char c = buf[pos];
            // Whitespace, control characters and the markup delimiters end a name. In "<a/>", the
            // name is "a".
            if (c <= ' ' || c == '>' || c == '/' || c == '=' || c == '<' || c == '"' || c == '\'') {
                break;
            }
            ++pos;
        }
        // An empty name, as in "</>" or "< a>", is an error.
        if (pos == start) {
            throw new PositionedException("name expected", this, null);
        }
        return new String(buf, start, pos - start);
    }

    /**
     * Decodes &lt; &gt; &amp; &quot; &apos; &#n; and &#xh;. Anything else is kept as it stands.
     */
    private void readEntity(StringBuffer sb) {
        int end = pos + 1;
        // Looks for ';' within the next eleven characters. When none is found, ent becomes "" and
        // the '&' is kept.
        while (end < buf.length && end - pos < 12 && buf[end] != ';') {
            ++end;
        }
        String ent = end < buf.length && buf[end] == ';' ? new String(buf, pos + 1, end - pos - 1) : "";
        int ch = -1;
        if (ent.equals("lt")) {
            ch = '<';
        } else if (ent.equals("gt")) {
            ch = '>';
        } else if (ent.equals("amp")) {
            ch = '&';
        } else if (ent.equals("quot")) {
            ch = '"';
        } else if (ent.equals("apos")) {
            ch = '\'';
        } else if (ent.startsWith("#")) {
            try {
                // "#x41" parses as hexadecimal to 65, giving 'A'. "#65" parses as decimal to the
                // same value.
                ch = ent.startsWith("#x") ? Integer.parseInt(ent.substring(2), 16) : Integer.parseInt(ent.substring(1));
            } catch (NumberFormatException e) {
                ch = -1;
            }
        }
        if (ch < 0) {
            // For an unknown entity such as "&nbsp;", only the '&' is consumed, so "nbsp;" is then
            // read as plain characters.
            sb.append('&');
            ++pos;
        } else {
            sb.append((char)ch);
            pos = end + 1;
        }
    }

    private boolean startsWith(String s) {
        // Returns false when fewer characters remain than the prefix needs.
        if (pos + s.length() > buf.length) {
            return false;
        }
        for (int i = 0; i < s.length(); ++i) {
            if (buf[pos + i] != s.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    private void skipPast(String end) {
        // Leaves pos just past the terminator, counting newlines on the way. It throws if the
        // terminator never appears.
        while (!startsWith(end)) {
            if (pos >= buf.length) {
                throw new PositionedException("unterminated markup, " + end + " expected", this, null);
            }
            if (buf[pos] == '\n') {
                ++line;
                lineStart = pos + 1;
            }
            ++pos;
        }
        pos += end.length();
    }

    private void skipSpace() {
        // Every character at or below space counts as whitespace.
        while (pos < buf.length && buf[pos] <= ' ') {
            if (buf[pos] == '\n') {
                ++line;
                lineStart = pos + 1;
            }
            ++pos;
        }
    }

    private void expectChar(char c) {
        if (pos >= buf.length || buf[pos] != c) {
            throw new PositionedException("'" + c + "' expected", this, null);
        }
        ++pos;
    }
}
