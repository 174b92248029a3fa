/*
 * Round-trip tests for the SVG model and SvgParser. Each element writes itself as markup with
 * tagGenerate, SvgParser.parse reads that markup back, and the regenerated markup must equal the
 * first text. roundTrip is the shared check, and style gives shapes a common stroke, fill, width
 * and alpha. The other tests pin path-data parsing, the error for bad coordinates, the arrow's
 * path form and the independence of a cloned image. Robolectric runs them because the model uses
 * android.graphics types such as Color and PointF.
 */
package com.am.svg.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.PointF;

import com.am.svg.SVGTextareaElement;
import com.am.svg.SvgArrowLineElement;
import com.am.svg.SvgAudioBubbleElement;
import com.am.svg.SvgElement;
import com.am.svg.SvgEllipseElement;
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
import com.belrazo.binder.ui.annotation.model.BubbleTagData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParserException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SvgParserTest {

    /**
     * Writes the element, parses the text, and requires exactly one element whose own markup
     * equals the original text, so any attribute lost or altered on the way fails here; the parsed
     * element is returned for type-specific checks.
     */
    private static SvgElement roundTrip(SvgElement element) throws Exception {
        String tag = element.tagGenerate();
        List<SvgElement> parsed = SvgParser.parse(tag).getElements();
        assertEquals(1, parsed.size());
        assertEquals(tag, parsed.get(0).tagGenerate());
        return parsed.get(0);
    }

    private static void style(SvgElement e, int stroke, Integer fill, float width) {
        e.setStrokeColor(stroke);
        e.setFillColor(fill);
        e.setStrokeWidth(width);
        // Alpha 128 is set on every styled element so its write and read are covered; the path
        // check below reads it back.
        e.setStrokeAlpha(128);
    }

    @Test
    public void everyElementComesBackFromItsTag() throws Exception {
        SvgPathElement path = new SvgPathElement();
        style(path, Color.RED, null, 4);
        path.addSegment(new SvgPathSegMoveTo(10.5f, 20));
        path.addSegment(new SvgPathSegLineTo(30, 40));
        // The constructors take the end point first and the control points after it:
        // (90,100,50,60,70,80) is written as C50,60,70,80,90,100, and the arc's
        // (150,160,5,6,30,true,false) as A5,6 30 1,0 150,160, with the flags written as 1 and 0.
        path.addSegment(new SvgPathSegCurveToCubic(90, 100, 50, 60, 70, 80));
        path.addSegment(new SvgPathSegCurveToQuadratic(130, 140, 110, 120));
        path.addSegment(new SvgPathSegArcTo(150, 160, 5, 6, 30, true, false));
        path.addSegment(new SvgPathSegClose());
        String tag = path.tagGenerate();
        // standard order: control points first, end point last; a quadratic stays a quadratic
        assertTrue(tag, tag.contains("d=\"M10.5,20 L30,40 C50,60,70,80,90,100 Q110,120,130,140 A5,6 30 1,0 150,160 Z \""));
        SvgPathElement parsedPath = (SvgPathElement) roundTrip(path);
        // Index 2 is the cubic; the parsed segment must keep the first control x (50) and the end
        // x (90) in their own fields.
        SvgPathSegCurveToCubic cubic = (SvgPathSegCurveToCubic) parsedPath.getSegments().get(2);
        assertEquals(50, cubic.getX1(), 0);
        assertEquals(90, cubic.getX(), 0);
        assertEquals(128, (int) parsedPath.getStrokeAlpha());

        SvgLineElement line = new SvgLineElement();
        style(line, Color.BLUE, null, 3);
        line.setX1(1); line.setY1(2); line.setX2(300); line.setY2(400);
        roundTrip(line);

        SvgRectElement rect = new SvgRectElement();
        style(rect, Color.GREEN, null, 2);
        rect.setX(5); rect.setY(6); rect.setWidth(70); rect.setHeight(80); rect.setRx(10); rect.setRy(10);
        roundTrip(rect);

        SvgEllipseElement ellipse = new SvgEllipseElement();
        style(ellipse, Color.BLACK, Color.YELLOW, 5);
        ellipse.setCx(100); ellipse.setCy(110); ellipse.setRx(40); ellipse.setRy(20);
        roundTrip(ellipse);

        SvgImageElement image = new SvgImageElement();
        image.setX(10); image.setY(20); image.setWidth(100); image.setHeight(50);
        image.translate(0, 0);
        // Rotating by -90 is expected to read back as 90, and the centre is the middle of the 100
        // by 50 box at (10,20): (10+50, 20+25) = (60,45).
        image.rotate(-90);
        image.setHref("photo.png");
        // An attribute without its own setter travels in the other-attributes map and must come
        // back in the tag, since roundTrip compares the whole text.
        image.setOtherAttributes(new java.util.HashMap<>(Collections.singletonMap("sign-checkbox-value", "1")));
        SvgImageElement parsedImage = (SvgImageElement) roundTrip(image);
        assertEquals(90, parsedImage.getRotation());
        assertEquals(new PointF(60, 45), parsedImage.getCenterPt());
        // an address with a query is escaped, and a short colour is read in full
        image.setHref("https://example.com/photo.png?w=1&h=2");
        assertEquals("https://example.com/photo.png?w=1&h=2", ((SvgImageElement) roundTrip(image)).getHref());
        // The shorthand #f00 must be read as full red, equal to Color.RED.
        assertEquals(Color.RED, (int) SvgParser.parse("<rect x=\"0\" y=\"0\" width=\"5\" height=\"5\" style=\"stroke:#f00\"/>")
                .getElements().get(0).getStrokeColor());

        SVGTextareaElement text = new SVGTextareaElement();
        text.setX(10); text.setY(20); text.setWidth(200); text.setHeight(40);
        text.setFillColor(Color.RED);
        text.setStrokeColor(Color.WHITE);
        text.setStrokeWidth(2);
        text.setFontname("serif"); text.setFontWeight("bold"); text.setFontStyle("italic");
        text.setWeight(24); text.setAlign("center");
        // Ampersand, quotes and angle bracket must survive as text, so the tag has to carry them
        // in a form the parser reads back unchanged.
        text.setContents("Tom & \"Jerry\" <3");
        SVGTextareaElement parsedText = (SVGTextareaElement) roundTrip(text);
        assertEquals("Tom & \"Jerry\" <3", parsedText.getContents());
        assertTrue(parsedText.isBold());

        // the audio bubble: a group of picture and voice, read back as a group with its children
        SvgAudioBubbleElement bubble = new SvgAudioBubbleElement();
        bubble.setChildens(new ArrayList<SvgElement>());
        BubbleTagData data = new BubbleTagData(true);
        data.genNewID();
        bubble.setId(data.mId);
        bubble.updateImagePath("/tmp/bubble.png", new PointF(200, 200), 64, 48);
        bubble.updateAudioPath("/tmp/voice.3gp");
        // The bubble comes back as a plain group that keeps the id from genNewID and holds two
        // children, and toAudioBubble must rebuild markup identical to the bubble's own.
        SvgElement group = roundTrip(bubble);
        assertEquals(data.mId, group.getId());
        assertEquals(2, group.getChildrens().size());
        assertEquals(bubble.tagGenerate(), ((com.am.svg.SvgGroupElement) group).toAudioBubble().tagGenerate());
        // an audio with only its own id, and an empty text, are written back
        SvgElement audio = SvgParser.parse("<g id=\"audioTag_7\"><audio id=\"clip9\"/></g>").getElements().get(0).getChildrens().get(0);
        assertTrue(audio.tagGenerate(), audio.tagGenerate().contains("id=\"clip9\""));
        // An empty textArea must parse to empty contents.
        assertEquals("", ((SVGTextareaElement) SvgParser.parse("<textArea x=\"1\" y=\"2\"></textArea>").getElements().get(0)).getContents());
    }

    @Test
    public void relativeAndShortPathCommandsBecomeAbsoluteSegments() throws Exception {
        // Relative commands start from the current point: m10 10 sets (10,10), l5-5 reaches
        // (15,5), h10 gives x 25, v10 gives y 15. c ends at (28,18) with its second control at
        // (27,17), so s reflects that to (29,19) and ends at (33,23). q's control (34,24) and end
        // (35,25) make t's control (36,26). That yields one segment per command, index 0 for m
        // through 8 for z.
        SvgPathElement path = (SvgPathElement) SvgParser.parse("<path d=\"m10 10 l5-5h10v10 c1,1 2,2 3,3 s4,4 5,5 q1 1 2 2 t3 3 z\"/>").getElements().get(0);
        List<SvgPathSeg> segs = path.getSegments();
        assertEquals(SvgPathSeg.Type.moveTo, segs.get(0).getType());
        assertEquals(15, segs.get(1).getX(), 0);   // l5-5 from (10,10)
        assertEquals(5, segs.get(1).getY(), 0);
        assertEquals(25, segs.get(2).getX(), 0);   // h10
        assertEquals(15, segs.get(3).getY(), 0);   // v10
        SvgPathSegCurveToCubic smooth = (SvgPathSegCurveToCubic) segs.get(5);
        assertEquals(29, smooth.getX1(), 0);       // reflection of (27,17) about (28,18)
        assertEquals(33, smooth.getX(), 0);
        SvgPathSegCurveToQuadratic smoothQ = (SvgPathSegCurveToQuadratic) segs.get(7);
        assertEquals(36, smoothQ.getX1(), 0);      // reflection of (34,24) about (35,25)
        assertEquals(SvgPathSeg.Type.close, segs.get(8).getType());
    }

    @Test(expected = XmlPullParserException.class)
    public void aMalformedPathIsAParseError() throws Exception {
        // x is not a number, so parsing the d attribute must fail with XmlPullParserException.
        SvgParser.parse("<path d=\"M10,10 Lx,5\"/>");
    }

    @Test
    public void anArrowIsWrittenAsAFilledPolygonPath() throws Exception {
        SvgArrowLineElement arrow = new SvgArrowLineElement();
        arrow.setStrokeColor(Color.RED);
        arrow.setFillColor(Color.RED);
        arrow.setStrokeWidth(2);
        // A horizontal arrow from (0,50) to (100,50); the next assertion pins its element type
        // code.
        arrow.setArrow(0, 50, 100, 50);
        assertEquals(10, arrow.getElementType());
        SvgPathElement parsed = (SvgPathElement) roundTrip(arrow);
        // Read back, the arrow is a path of eight segments whose fourth (index 3) ends at x 100,
        // the tip, and toArrow must turn it back into markup identical to the arrow's.
        assertEquals(8, parsed.getSegments().size());
        assertEquals(100, parsed.getSegments().get(3).getX(), 0); // the tip
        assertEquals(arrow.tagGenerate(), parsed.toArrow().tagGenerate());
    }

    @Test
    public void scalingAnImageCopyLeavesTheModelsRotationCentre() throws Exception {
        SvgImageElement image = new SvgImageElement();
        image.setX(10); image.setY(20); image.setWidth(100); image.setHeight(50);
        image.rotate(-30);
        String tag = image.tagGenerate();
        SvgElement copy = image.cloneElement();
        // Scaling the copy must leave the original's markup, rotation included, exactly as before,
        // so the copy cannot share any state that scale changes.
        copy.scale(2);
        assertEquals(tag, image.tagGenerate());
    }
}
