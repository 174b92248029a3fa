package com.belrazo.binder.ui.annotation.pageview.undo;

import com.am.svg.SvgElement;

import java.util.List;

/**
 * A layer that can reverse and repeat its actions. Types: 0 add, 1 remove, 2 update, 3 hide,
 * 4 show.
 */
public interface Undoable {
    void undo(int type, SvgElement element);

    void undo(int type, List<SvgElement> elements);

    void redo(int type, SvgElement element);

    void redo(int type, List<SvgElement> elements);
}
