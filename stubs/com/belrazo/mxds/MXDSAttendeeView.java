package com.belrazo.mxds;

import android.content.Context;
import android.view.View;

/**
 * Stand-in for the maker's native screen-share engine (com.belrazo.mxds): the view in which an
 * attendee sees the presenter's screen. The engine puts it into the container it is given, at the
 * shared screen's size. This stand-in carries no picture: it shows a plain dark surface.
 */
public class MXDSAttendeeView extends View {

    MXDSAttendeeView(Context context) {
        super(context);
        setBackgroundColor(0xff202020);
    }
}
