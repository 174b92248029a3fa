/*
 * Turns annotation elements created on the page into drawing commands for the screen share
 * provider. createElement parses the element's SVG markup and reduces each rectangle, ellipse,
 * line or path to a list of integer points. It packs the stroke alpha into the top byte of the
 * stroke color and sends one annoElement call for each element that yields points. It then
 * completes the handler and posts a DeleteSvgTask on the container's handler, which removes the
 * local copy seven seconds later. The update, delete and resource-path callbacks only log and
 * complete their handlers with null.
 */
package com.belrazo.meetsdk.screenshare;

import android.graphics.Point;

import com.am.svg.SvgElement;
import com.am.svg.SvgEllipseElement;
import com.am.svg.SvgLineElement;
import com.am.svg.SvgPathElement;
import com.am.svg.SvgPathSeg;
import com.am.svg.SvgPathSegCurveToCubic;
import com.am.svg.SvgPathSegCurveToQuadratic;
import com.am.svg.SvgPathSegLineTo;
import com.am.svg.SvgPathSegMoveTo;
import com.am.svg.SvgRectElement;
import com.am.svg.parser.SvgParser;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.ui.annotation.pageview.layer.callback.ModelCallback;
import com.belrazo.util.Log;

import java.util.ArrayList;
import java.util.List;

class AnnotationModelCallback implements ModelCallback {
    /**
     * Owning container. createElement takes the provider and the delayed-task handler from it, and
     * DeleteSvgTask reaches the annotation view through it.
     */
    final MxDSPageContainerView view;

    AnnotationModelCallback(MxDSPageContainerView view_) {
        view = view_;
    }

    /**
     * Runs on the caller's thread: the handler is completed only after every parsed element has
     * been sent, and the deletion is scheduled last. Without a provider the method returns before
     * either step, so the handler is not completed and the local element stays.
     */
    @Override
    public void createElement(final String elementId, final String svgTag, int annotationType, List<String> containedRemoteId0, List<String> containedRemoteId, Interactor.Callback<Void> handler) {
        Log.d(MxDSPageContainerView.TAG, "MxDSPageContainerView: createElement, id=" + elementId + ", svgTag=" + svgTag + "type=" + annotationType);

        MxScreenShareProvider screenShareProvider = view.getMxScreenShareProvider();

        if (screenShareProvider == null) {
            return;
        }

        try {
            List<Point> points = new ArrayList<Point>();
            MxScreenShareProvider.DSAnnotationType type = MxScreenShareProvider.DSAnnotationType.DS_ANNOTATIONEVENT_NONE;
            Point startPoint = null;
            // Points and startPoint are reset for each element, but type keeps the previous
            // element's value. An unsupported element adds no points, so the empty-list check
            // below skips it.
            for (final SvgElement e : SvgParser.parse(svgTag).getElements()) {
                points = new ArrayList<Point>();
                startPoint = null;
                if (e.getType() == SvgElement.Type.svgRect) {
                    SvgRectElement r = (SvgRectElement) e;
                    // A rectangle is sent as two opposite corners: x=10, y=20, width=30, height=40
                    // gives (10,20) and (40,60). The int casts truncate toward zero.
                    Point p1 = new Point((int)r.getX(), (int)r.getY());
                    points.add(p1);
                    Point p2 = new Point((int)(r.getX()+r.getWidth()), (int)(r.getY()+r.getHeight()));
                    points.add(p2);
                    type = MxScreenShareProvider.DSAnnotationType.DS_ANNOTATIONEVENT_STROKE_RECTANGLE;
                } else if (e.getType() == SvgElement.Type.svgPath) {
                    SvgPathElement pe = (SvgPathElement) e;
                    List<SvgPathSeg> segs = pe.getSegments();
                    for (final SvgPathSeg s : segs) {
                        // A quadratic segment contributes only its end point. Segment types
                        // without a branch here add nothing.
                        if (s.getType() == SvgPathSeg.Type.curveToQuadratic) {
                            SvgPathSegCurveToQuadratic q = (SvgPathSegCurveToQuadratic) s;
                            Point ptq = new Point((int)q.getX(), (int)q.getY());
                            points.add(ptq);
                        } else if (s.getType() == SvgPathSeg.Type.moveTo) {
                            SvgPathSegMoveTo m = (SvgPathSegMoveTo) s;
                            // When annotationType is 10, the first moveTo point is remembered and
                            // appended after all segments, so the sent list ends where it began.
                            if (startPoint == null && annotationType == 10) {
                                startPoint = new Point((int) m.getX(), (int) m.getY());
                            }
                            Point pt = new Point((int)m.getX(), (int)m.getY());
                            points.add(pt);
                        } else if (s.getType() == SvgPathSeg.Type.curveToCubic) {
                            SvgPathSegCurveToCubic c = (SvgPathSegCurveToCubic) s;
                            // A cubic segment adds both control points and then its end point,
                            // three points per segment.
                            Point pt1 = new Point((int)c.getX1(), (int)c.getY1());
                            points.add(pt1);
                            Point pt2 = new Point((int)c.getX2(), (int)c.getY2());
                            points.add(pt2);
                            Point pt3 = new Point((int)c.getX(), (int)c.getY());
                            points.add(pt3);
                        } else if (s.getType() == SvgPathSeg.Type.lineTo) {
                            SvgPathSegLineTo l = (SvgPathSegLineTo) s;
                            Point pt = new Point((int)l.getX(), (int)l.getY());
                            points.add(pt);
                        }
                    }
                    if (startPoint != null) {
                        points.add(startPoint);
                    }
                    type = annotationType == 10 ? MxScreenShareProvider.DSAnnotationType.DS_ANNOTATIONEVENT_FILL_POINTS : MxScreenShareProvider.DSAnnotationType.DS_ANNOTATIONEVENT_STROKE_POINTS;
                }
                else if (e.getType() == SvgElement.Type.svgEllipse) {
                    SvgEllipseElement r = (SvgEllipseElement) e;
                    // An ellipse is sent as its bounding box: cx=50, cy=50, rx=20, ry=10 gives
                    // (30,40) and (70,60).
                    Point p1 = new Point((int)(r.getCx()-r.getRx()), (int)(r.getCy()-r.getRy()));
                    points.add(p1);
                    Point p2 = new Point((int)(r.getCx()+r.getRx()), (int)(r.getCy()+r.getRy()));
                    points.add(p2);
                    type = MxScreenShareProvider.DSAnnotationType.DS_ANNOTATIONEVENT_STROKE_ELLIPSE;
                }
                else if (e.getType() == SvgElement.Type.svgLine) {
                    SvgLineElement l = (SvgLineElement) e;
                    Point p1 = new Point((int)l.getX1(), (int)l.getY1());
                    points.add(p1);
                    Point p2 = new Point((int)l.getX2(), (int)l.getY2());
                    points.add(p2);
                    type = MxScreenShareProvider.DSAnnotationType.DS_ANNOTATIONEVENT_STROKE_POINTS;
                } else {
                    Log.d(MxDSPageContainerView.TAG, "unsupported SvgElement: " + e);
                }

                int alpha = e.getStrokeAlpha();
                int color = (e.getStrokeColor() == null ? 0 : e.getStrokeColor());
                // Keeps the low 24 bits of the stroke color and puts the alpha's low byte on top,
                // giving ARGB. For example, color 0x00FF00 with alpha 128 becomes 0x8000FF00. A
                // null stroke color counts as 0.
                color = (color & 0x00FFFFFF) | ((alpha & 0x000000FF) << 24);
                if (!points.isEmpty()) {
                    screenShareProvider.annoElement(type, color, (int)e.getStrokeWidth(), points);
                }
            }

        } catch (Exception e) {
            // A failure stops the remaining elements but is only printed. Elements already sent
            // stay sent, and the handler and deletion below still run.
            e.printStackTrace();
        }

        if (handler != null) {
            handler.onCompleted(null);
        }

        // The local SVG is removed after a fixed 7000 ms, whether or not anything was sent.
        view.handler.postDelayed(new DeleteSvgTask(this, elementId), 7000);
    }

    /**
     * Edits to an element are not forwarded to the provider; the call is only logged and
     * acknowledged.
     */
    @Override
    public void updateElement(String elementId, String svgTag, int annotationType, List<String> containedRemoteId0, List<String> containedRemoteId, Interactor.Callback<Void> handler) {
        Log.d(MxDSPageContainerView.TAG, "MxDSPageContainerView: updateElement, id=" + elementId + ", svgTag=" + svgTag + "type=" + annotationType);
        if (handler != null) {
           handler.onCompleted(null);
        }
    }

    /**
     * Deletions are likewise only logged and acknowledged.
     */
    @Override
    public void deleteElement(String elementId, int annotationType, Interactor.Callback<Void> handler) {
        Log.d(MxDSPageContainerView.TAG, "MxDSPageContainerView: deleteElement, id=" + elementId + "type=" + annotationType);
        if (handler != null) {
            handler.onCompleted(null);
        }
    }

    /**
     * No path is resolved; the handler always receives null.
     */
    @Override
    public void getResourcePath(String resourceId, String type, Interactor.Callback<String> handler) {
        Log.d(MxDSPageContainerView.TAG, "MxDSPageContainerView: getResourcePath, id=" + resourceId + "type=" + type);
        if (handler != null) {
           handler.onCompleted(null);
        }
    }
}
