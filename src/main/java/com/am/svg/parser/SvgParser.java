/*
 * Turns a fragment of annotation SVG into an SvgImage. parse wraps the fragment in a root tag and
 * walks it with a pull parser. Each known tag becomes an element through createElement, which
 * readAttributes fills by passing each attribute to readAttribute, and style to readStyle. The
 * element is then added either to the image or to the innermost open group. Groups stay on a stack
 * until their end tag, while any other element consumes its own content at once. Numbers are read
 * by number and numbers, and path data by parsePathData with its PathReader; a malformed value
 * comes out as an XmlPullParserException.
 */
package com.am.svg.parser;

import android.graphics.Paint;
import android.graphics.PointF;
import android.util.Xml;

import com.am.svg.SVGTextareaElement;
import com.am.svg.SvgAudioElement;
import com.am.svg.SvgElement;
import com.am.svg.SvgEllipseElement;
import com.am.svg.SvgGroupElement;
import com.am.svg.SvgImage;
import com.am.svg.SvgImageElement;
import com.am.svg.SvgLineElement;
import com.am.svg.SvgPathElement;
import com.am.svg.SvgPathSeg;
import com.am.svg.SvgPathSegArcTo;
import com.am.svg.SvgPathSegClose;
import com.am.svg.SvgPathSegCurveToCubic;
import com.am.svg.SvgPathSegCurveToQuadratic;
import com.am.svg.SvgPathSegLineTo;
import com.am.svg.SvgPathSegMoveTo;
import com.am.svg.SvgRectElement;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the SVG tags the element classes write (path, line, rect, ellipse, image, textArea,
 * audio and g, plus circle as an ellipse) back into elements. The input is a bare fragment of
 * one or more tags. Attributes an element does not know are kept in its other attributes, and
 * unknown tags are skipped with their content.
 */
public class SvgParser {

    /**
     * Matches each transform function with its argument list. Group 1 is the name and group 2 the
     * raw arguments, so "rotate(30 10 20) scale(2)" yields two matches.
     */
    private static final Pattern TRANSFORM = Pattern.compile("(rotate|translate|scale)\\s*\\(([^)]*)\\)");

    /**
     * Builds the image in a single pass. An element is finished through finishParser only once its
     * content has been read, or, for a group, once all its children have been read.
     */
    public static SvgImage parse(String svg) throws XmlPullParserException, IOException {
        SvgImage image = new SvgImage();
        XmlPullParser parser = Xml.newPullParser();
        // attribute names are read as written, "xlink:href" included
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        // The wrapper root makes a fragment of several tags into one well-formed document. The
        // root sits at depth 1, which is why only tags deeper than 1 become elements.
        parser.setInput(new StringReader("<svg>" + svg + "</svg>"));

        // Holds the open groups, innermost on top; a new element joins the top group or, when the
        // stack is empty, the image itself.
        Deque<SvgGroupElement> groups = new ArrayDeque<>();
        int event = parser.getEventType();
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG && parser.getDepth() > 1) {
                String tag = parser.getName();
                SvgElement element = createElement(tag);
                if (element == null) {
                    // Unknown tags are passed over together with everything inside them, so their
                    // children never become elements.
                    skip(parser);
                } else {
                    try {
                        // NumberFormatException is an IllegalArgumentException, so bad numbers
                        // from number or numbers are caught here too, along with path errors from
                        // parsePathData.
                        readAttributes(parser, element);
                    } catch (IllegalArgumentException e) {
                        // a malformed number or path is reported as a parse error
                        throw new XmlPullParserException(e.getMessage(), parser, e);
                    }
                    if (!groups.isEmpty()) {
                        element.setParent(groups.peek());
                        // Children are appended in document order, which keeps the drawing order
                        // inside the group.
                        groups.peek().getChildrens().add(element);
                    } else {
                        image.addElement(element);
                    }
                    // A group stays open so that the main loop reads its children; it is finished
                    // when its end tag pops it off the stack.
                    if (element instanceof SvgGroupElement) {
                        groups.push((SvgGroupElement) element);
                    } else {
                        if (element instanceof SVGTextareaElement) {
                            // nextText leaves the parser on the textarea's end tag, the same place
                            // skip would leave it, so the loop carries on after the element.
                            String text = parser.nextText();
                            ((SVGTextareaElement) element).setContents(text);
                        } else {
                            // Consumes any content nested in a non-group element, so tags inside,
                            // for example, a path are ignored rather than read as siblings.
                            skip(parser);
                        }
                        // Called only after all attributes are applied and the element's content
                        // has been consumed.
                        element.finishParser();
                    }
                }
            } else if (event == XmlPullParser.END_TAG && "g".equals(parser.getName()) && !groups.isEmpty()) {
                // Pops and finishes the innermost group at its closing tag, after its children
                // were finished. A closing g with no open group is ignored.
                groups.pop().finishParser();
            }
            event = parser.next();
        }
        return image;
    }

    /**
     * Maps a tag name to a new, empty element, or to null for a tag that is not read. A circle
     * shares the ellipse element, and readAttribute copies its r into both radii. The textarea tag
     * is accepted with or without a capital A.
     */
    private static SvgElement createElement(String tag) {
        switch (tag) {
            case "path":
                return new SvgPathElement();
            case "line":
                return new SvgLineElement();
            case "rect":
                return new SvgRectElement();
            case "ellipse":
            case "circle":
                return new SvgEllipseElement();
            case "image":
                return new SvgImageElement();
            case "textArea":
            case "textarea":
                return new SVGTextareaElement();
            case "audio":
                return new SvgAudioElement();
            case "g":
                SvgGroupElement group = new SvgGroupElement();
                // A parsed group gets its own child list here so that parse can append children
                // through getChildrens().
                group.setChildens(new ArrayList<SvgElement>());
                return group;
            default:
                return null;
        }
    }

    /**
     * Moves the parser to the end tag of the current element, past any content.
     */
    private static void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Starts at 1 for the element whose start tag is current; each nested start tag raises it
        // and each end tag lowers it, so the loop stops on the element's own end tag. For
        // <a><b/></a>: b's start gives 2, b's end gives 1 and a's end gives 0.
        int depth = 1;
        while (depth > 0) {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG) {
                depth++;
            } else if (event == XmlPullParser.END_TAG) {
                depth--;
            }
        }
    }

    /**
     * Collects every attribute that readAttribute does not claim into a fresh map and stores it on
     * the element, even when the map is empty.
     */
    private static void readAttributes(XmlPullParser parser, SvgElement element) {
        Map<String, String> others = new HashMap<>();
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            String name = parser.getAttributeName(i);
            String value = parser.getAttributeValue(i);
            if (!readAttribute(element, name, value)) {
                others.put(name, value);
            }
        }
        element.setOtherAttributes(others);
    }

    /**
     * Applies one attribute. Returns false for an attribute the element does not hold itself.
     */
    private static boolean readAttribute(SvgElement element, String name, String value) {
        // Style is handled first, for every element type.
        if ("style".equals(name)) {
            readStyle(element, value);
            return true;
        }
        // Only groups and audio elements take id as a field; on any other element it ends up among
        // the other attributes.
        if ("id".equals(name) && (element instanceof SvgGroupElement || element instanceof SvgAudioElement)) {
            element.setId(value);
            return true;
        }
        // The type checks run in this order and only the first match applies, so an element
        // matching several types is read by the earliest branch. A name that its branch does not
        // list falls through to false.
        if (element instanceof SvgPathElement) {
            // d replaces the whole segment list with the parsed path.
            if ("d".equals(name)) {
                ((SvgPathElement) element).setSegments(parsePathData(value));
                return true;
            }
        } else if (element instanceof SvgLineElement) {
            SvgLineElement line = (SvgLineElement) element;
            switch (name) {
                case "x1": line.setX1(number(value)); return true;
                case "y1": line.setY1(number(value)); return true;
                case "x2": line.setX2(number(value)); return true;
                case "y2": line.setY2(number(value)); return true;
            }
        } else if (element instanceof SvgRectElement) {
            SvgRectElement rect = (SvgRectElement) element;
            switch (name) {
                case "x": rect.setX(number(value)); return true;
                case "y": rect.setY(number(value)); return true;
                case "width": rect.setWidth(number(value)); return true;
                case "height": rect.setHeight(number(value)); return true;
                case "rx": rect.setRx(number(value)); return true;
                case "ry": rect.setRy(number(value)); return true;
            }
        } else if (element instanceof SvgEllipseElement) {
            SvgEllipseElement ellipse = (SvgEllipseElement) element;
            switch (name) {
                case "cx": ellipse.setCx(number(value)); return true;
                case "cy": ellipse.setCy(number(value)); return true;
                case "rx": ellipse.setRx(number(value)); return true;
                case "ry": ellipse.setRy(number(value)); return true;
                // A circle's r sets both radii, so r="5" gives rx = ry = 5.
                case "r":
                    ellipse.setRx(number(value));
                    ellipse.setRy(number(value));
                    return true;
            }
        } else if (element instanceof SvgImageElement) {
            SvgImageElement img = (SvgImageElement) element;
            switch (name) {
                case "x": img.setX(number(value)); return true;
                case "y": img.setY(number(value)); return true;
                case "width": img.setWidth(number(value)); return true;
                case "height": img.setHeight(number(value)); return true;
                // Accepted and dropped: the value is neither stored nor kept among the other
                // attributes.
                case "preserveAspectRatio": return true;
                case "xlink:href":
                case "href":
                    img.setHref(value);
                    return true;
                case "transform":
                    // Only rotate is applied; translate and scale are matched but ignored, and the
                    // whole attribute is consumed either way. rotate(45.7 10 20) sets rotation 45,
                    // truncated by the int cast, and centre (10, 20); rotate(45) leaves the centre
                    // as it was.
                    Matcher m = TRANSFORM.matcher(value);
                    while (m.find()) {
                        float[] args = numbers(m.group(2));
                        if ("rotate".equals(m.group(1)) && args.length > 0) {
                            img.setRotation((int) args[0]);
                            if (args.length >= 3) {
                                img.setCenterPt(new PointF(args[1], args[2]));
                            }
                        }
                    }
                    return true;
            }
        } else if (element instanceof SVGTextareaElement) {
            SVGTextareaElement text = (SVGTextareaElement) element;
            switch (name) {
                case "x": text.setX(number(value)); return true;
                case "y": text.setY(number(value)); return true;
                case "width": text.setWidth(number(value)); return true;
                case "height": text.setHeight(number(value)); return true;
            }
        } else if (element instanceof SvgAudioElement) {
            SvgAudioElement audio = (SvgAudioElement) element;
            switch (name) {
                case "audio-level": audio.setAudioLevel(number(value)); return true;
                case "type": audio.setAudioType(value); return true;
                case "xlink:href":
                case "href":
                    // An empty href is stored as null.
                    audio.setHref(value.length() > 0 ? value : null);
                    return true;
                // written from the parent's id, so it is not kept as an attribute of its own
                case "begin": return true;
            }
        } else if (element instanceof SvgGroupElement) {
            SvgGroupElement group = (SvgGroupElement) element;
            // Rotation and scale take only their first argument, so scale(2 3) sets 2. translate
            // is ignored, and a later function of the same name overwrites an earlier one.
            if ("transform".equals(name)) {
                Matcher m = TRANSFORM.matcher(value);
                while (m.find()) {
                    float[] args = numbers(m.group(2));
                    if ("rotate".equals(m.group(1)) && args.length > 0) {
                        group.setRotation(args[0]);
                    } else if ("scale".equals(m.group(1)) && args.length > 0) {
                        group.setScale(args[0]);
                    }
                }
                return true;
            }
        }
        // Unclaimed attributes are kept in the element's other attributes by readAttributes.
        return false;
    }

    /**
     * Stores the raw style first and then reads single properties back through getStyles. A
     * missing stroke property leaves its field unchanged, but the text font fields are set even
     * when absent.
     */
    private static void readStyle(SvgElement element, String style) {
        element.setStyle(style);
        SvgElement.StyleSheet styles = element.getStyles();
        String value;
        if ((value = styles.getStyle("stroke-width")) != null) {
            element.setStrokeWidth(number(value));
        }
        if ((value = styles.getStyle("stroke-opacity")) != null) {
            // An opacity from 0 to 1 becomes an alpha from 0 to 255, rounded: 0.5 gives
            // round(127.5) = 128.
            element.setStrokeAlpha(Math.round(number(value) * 255));
        }
        if ((value = styles.getStyle("stroke-linecap")) != null) {
            // Any cap other than round or square, an unknown word included, becomes BUTT.
            element.setStrokeCap("round".equals(value) ? Paint.Cap.ROUND
                    : "square".equals(value) ? Paint.Cap.SQUARE : Paint.Cap.BUTT);
        }
        if (element instanceof SVGTextareaElement) {
            SVGTextareaElement text = (SVGTextareaElement) element;
            // Missing or empty values are stored as null.
            text.setFontname(emptyAsNull(styles.getStyle("font-family")));
            text.setFontWeight(emptyAsNull(styles.getStyle("font-weight")));
            text.setFontStyle(emptyAsNull(styles.getStyle("font-style")));
            if ((value = styles.getStyle("font-size")) != null) {
                // font-size goes to setWeight after number strips a px suffix, so "14px" gives 14.
                text.setWeight(number(value));
            }
            value = styles.getStyle("vertical-align");
            // The literal text null counts as no alignment, like a missing or empty value.
            text.setVerticalAlign("null".equals(value) ? null : emptyAsNull(value));
            // text-align is set only when present and non-empty; otherwise the element keeps its
            // own value.
            if ((value = emptyAsNull(styles.getStyle("text-align"))) != null) {
                text.setAlign(value);
            }
        }
    }

    private static String emptyAsNull(String value) {
        return value == null || value.length() == 0 ? null : value;
    }

    /**
     * A length such as "12", "12.5" or "2.0px".
     */
    private static float number(String value) {
        // Trims and drops one trailing px, so " 2.0px " gives 2.0. Float.parseFloat throws
        // NumberFormatException on any other non-numeric text, and parse reports that as a parse
        // error.
        value = value.trim();
        if (value.endsWith("px")) {
            value = value.substring(0, value.length() - 2);
        }
        return Float.parseFloat(value);
    }

    /**
     * Splits an argument list on runs of spaces and commas: "30, 10 20" gives {30, 10, 20}. An
     * empty or blank list gives an empty array instead of trying to parse the empty string.
     */
    private static float[] numbers(String list) {
        String[] parts = list.trim().split("[\\s,]+");
        if (parts.length == 1 && parts[0].length() == 0) {
            return new float[0];
        }
        float[] result = new float[parts.length];
        for (int i = 0; i < parts.length; i++) {
            result[i] = Float.parseFloat(parts[i]);
        }
        return parts.length == 1 && parts[0].length() == 0 ? new float[0] : result;
    }

    /**
     * Reads SVG path data into segments in absolute coordinates. Relative commands are added to
     * the current point, H and V become lines, and the smooth curves S and T get their first
     * control point by reflecting the previous one.
     */
    static List<SvgPathSeg> parsePathData(String d) {
        List<SvgPathSeg> segments = new ArrayList<>();
        PathReader reader = new PathReader(d);
        // Holds the command in force. It stays set after a segment, so numbers with no new letter
        // repeat it: "L1,2 3,4" gives two lines.
        char command = 0;
        char previous = 0;
        // Tracks the current point (cx, cy), the start of the current sub-path for Z, and the last
        // control point, which smooth curves reflect.
        float cx = 0, cy = 0, startX = 0, startY = 0, ctrlX = 0, ctrlY = 0;
        while (reader.hasMore()) {
            if (reader.isCommandNext()) {
                command = reader.nextCommand();
            } else if (command == 0 || command == 'Z' || command == 'z') {
                reader.nextNumber(); // a number without a command
                continue;
            }
            boolean relative = Character.isLowerCase(command);
            // Relative commands add the current point as it was before this segment, so every
            // point of one relative curve is measured from the same start.
            float ox = relative ? cx : 0, oy = relative ? cy : 0;
            char upper = Character.toUpperCase(command);
            switch (upper) {
                // "m10,20 5,0 z" gives a move to (10, 20), then a line to (15, 20) through the
                // switch to l, then a close that puts the current point back at (10, 20).
                case 'M':
                    cx = ox + reader.nextNumber();
                    cy = oy + reader.nextNumber();
                    startX = cx;
                    startY = cy;
                    segments.add(new SvgPathSegMoveTo(cx, cy));
                    // further pairs after a moveto are linetos
                    command = relative ? 'l' : 'L';
                    break;
                case 'L':
                    cx = ox + reader.nextNumber();
                    cy = oy + reader.nextNumber();
                    segments.add(new SvgPathSegLineTo(cx, cy));
                    break;
                case 'H':
                    cx = ox + reader.nextNumber();
                    segments.add(new SvgPathSegLineTo(cx, cy));
                    break;
                case 'V':
                    cy = oy + reader.nextNumber();
                    segments.add(new SvgPathSegLineTo(cx, cy));
                    break;
                case 'C':
                case 'S': {
                    float x1, y1;
                    if (upper == 'C') {
                        x1 = ox + reader.nextNumber();
                        y1 = oy + reader.nextNumber();
                    } else if (previous == 'C' || previous == 'S') {
                        x1 = 2 * cx - ctrlX;
                        y1 = 2 * cy - ctrlY;
                    } else {
                        x1 = cx;
                        y1 = cy;
                    }
                    float x2 = ox + reader.nextNumber();
                    float y2 = oy + reader.nextNumber();
                    cx = ox + reader.nextNumber();
                    cy = oy + reader.nextNumber();
                    // The second control point is kept for a following S.
                    ctrlX = x2;
                    ctrlY = y2;
                    // The constructor takes the end point first and the control points after it.
                    segments.add(new SvgPathSegCurveToCubic(cx, cy, x1, y1, x2, y2));
                    break;
                }
                case 'Q':
                case 'T': {
                    float x1, y1;
                    if (upper == 'Q') {
                        x1 = ox + reader.nextNumber();
                        y1 = oy + reader.nextNumber();
                    } else if (previous == 'Q' || previous == 'T') {
                        x1 = 2 * cx - ctrlX;
                        y1 = 2 * cy - ctrlY;
                    } else {
                        x1 = cx;
                        y1 = cy;
                    }
                    cx = ox + reader.nextNumber();
                    cy = oy + reader.nextNumber();
                    // A quadratic keeps its only control point, so a chain of T segments goes on
                    // reflecting it.
                    ctrlX = x1;
                    ctrlY = y1;
                    segments.add(new SvgPathSegCurveToQuadratic(cx, cy, x1, y1));
                    break;
                }
                case 'A': {
                    // Radii and rotation are taken as written; only the end point is offset for a
                    // lowercase a.
                    float rx = reader.nextNumber();
                    float ry = reader.nextNumber();
                    float rotation = reader.nextNumber();
                    // Flags are one character each, so packed flags such as "11" read as two
                    // flags.
                    boolean largeArc = reader.nextFlag();
                    boolean sweep = reader.nextFlag();
                    cx = ox + reader.nextNumber();
                    cy = oy + reader.nextNumber();
                    segments.add(new SvgPathSegArcTo(cx, cy, rx, ry, rotation, largeArc, sweep));
                    break;
                }
                case 'Z':
                    segments.add(new SvgPathSegClose());
                    // Returns the current point to the sub-path start, so a following relative
                    // command is measured from there.
                    cx = startX;
                    cy = startY;
                    break;
                default:
                    // Any other letter stops parsing with an IllegalArgumentException, which parse
                    // turns into a parse error.
                    throw new IllegalArgumentException("Unknown path command '" + command + "' in " + d);
            }
            // Kept in upper case so that S and T can tell whether the previous segment was a
            // matching curve, whichever case it used.
            previous = upper;
        }
        return segments;
    }

    /**
     * A cursor over the path text; each read first skips whitespace and commas.
     */
    private static class PathReader {
        private final String data;
        private int pos;

        PathReader(String data) {
            // Null path data reads as empty and gives no segments.
            this.data = data == null ? "" : data;
        }

        private void skipSeparators() {
            while (pos < data.length() && (Character.isWhitespace(data.charAt(pos)) || data.charAt(pos) == ',')) {
                pos++;
            }
        }

        boolean hasMore() {
            skipSeparators();
            return pos < data.length();
        }

        /**
         * parsePathData calls this only after hasMore, which is why the character at pos can be
         * read without a length check.
         */
        boolean isCommandNext() {
            skipSeparators();
            char c = data.charAt(pos);
            // e and E are excluded because they belong to exponents inside numbers; a stray one
            // goes to nextNumber, which rejects it.
            return Character.isLetter(c) && c != 'e' && c != 'E';
        }

        char nextCommand() {
            skipSeparators();
            return data.charAt(pos++);
        }

        boolean nextFlag() {
            skipSeparators();
            // Only the character 1 reads as true; any other single character, 0 included, reads as
            // false.
            return data.charAt(pos++) == '1';
        }

        /**
         * Scans the longest number at pos: an optional sign, digits with at most one dot, and an
         * exponent with its own sign. A sign or a second dot ends the number, so "10-5" reads 10
         * then -5, and "0.5.5" reads 0.5 then .5.
         */
        float nextNumber() {
            skipSeparators();
            int start = pos;
            if (pos < data.length() && (data.charAt(pos) == '-' || data.charAt(pos) == '+')) {
                pos++;
            }
            boolean dot = false;
            while (pos < data.length()) {
                char c = data.charAt(pos);
                if (Character.isDigit(c)) {
                    pos++;
                } else if (c == '.' && !dot) {
                    dot = true;
                    pos++;
                } else if ((c == 'e' || c == 'E') && pos > start) {
                    pos++;
                    if (pos < data.length() && (data.charAt(pos) == '-' || data.charAt(pos) == '+')) {
                        pos++;
                    }
                } else {
                    break;
                }
            }
            // Nothing was consumed, as at the end of "L10" where the y is missing, so the missing
            // number is reported.
            if (pos == start) {
                throw new IllegalArgumentException("Number expected at " + pos + " in " + data);
            }
            return Float.parseFloat(data.substring(start, pos));
        }
    }
}
