package com.belrazo.binder.ui.annotation.model;

/**
 * The annotation tools. Each drawing tool has a drawer (see DrawerFactory) and each SVG element
 * reports the tool that edits it.
 */
public enum ShapeDrawStyle {
    None,
    Points,
    Highlight,
    Line,
    ArrowLine,
    Rect,
    Ellipse,
    Text,
    Image,
    Signature,
    Sign,
    AudioBubble,
    Select,
    Eraser,
    LaserPointer,
    UserPointer,
    // The filled shapes, named by the screen share view's tool settings.
    FilledRect,
    FilledRoundRect,
    FilledEllipse
}
