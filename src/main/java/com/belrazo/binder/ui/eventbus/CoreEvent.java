/*
 * Creates event messages for the core event bus, each carrying a source, a fixed event id, two int
 * arguments and an object payload. Every obtain overload funnels into the five-argument form,
 * which always builds a new instance; omitted ints default to 0 and an omitted payload to null.
 * Only the payload and int arguments can change after creation.
 */
package com.belrazo.binder.ui.eventbus;

/**
 * Core event
 *
 */
public class CoreEvent {

    /**
     * Event ids are offsets from this base, so the ids defined here run from 501 to 506.
     */
    public static final int CORE_EVENT_BASE = 500;
    public static final int EVENT_SINGLE_TAP_CONFIRMED = CORE_EVENT_BASE + 1;
    public static final int EVENT_PLAY_VIDEO = CORE_EVENT_BASE + 2;
    public static final int EVENT_PLAY_AUDIO = CORE_EVENT_BASE + 3;
    public static final int EVENT_LONG_TAP_CONFIRMED = CORE_EVENT_BASE + 4;
    public static final int EVENT_PLAYING_VIDEO_STATUS_UPDATE = CORE_EVENT_BASE + 5;
    public static final int EVENT_PLAYING_VIDEO_STATUS_UPDATE_TO_SERVER = CORE_EVENT_BASE + 6;

    private Object source;
    private int eventId;
    public Object obj;
    public int arg1;
    public int arg2;


    /**
     * Private, so events are built only through the obtain overloads.
     */
    private CoreEvent(Object source, int eventId) {
        this.source = source;
        this.eventId = eventId;
    }

    public static CoreEvent obtain(Object source, int eventId) {
        return obtain(source, eventId, null);
    }

    public static CoreEvent obtain(Object source, int eventId, Object obj) {
        return obtain(source, eventId, 0, 0, obj);
    }

    public static CoreEvent obtain(Object source, int eventId, int arg1, int arg2) {
        return obtain(source, eventId, arg1, arg2, null);
    }

    /**
     * For example, obtain(page, EVENT_SINGLE_TAP_CONFIRMED, e) arrives here with arg1 and arg2 set
     * to 0 and obj set to e.
     */
    public static CoreEvent obtain(Object source, int eventId, int arg1, int arg2, Object obj) {
        CoreEvent event = new CoreEvent(source, eventId);
        event.arg1 = arg1;
        event.arg2 = arg2;
        event.obj = obj;
        return event;
    }

    public int getId() {
        return eventId;
    }

    public Object getSource() {
        return source;
    }
}
