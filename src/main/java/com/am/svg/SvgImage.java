package com.am.svg;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The elements of a page's annotation, in drawing order.
 */
public class SvgImage {
    // Copy-on-write, because the layer draws from this list while callbacks change it.
    private final List<SvgElement> elements = new CopyOnWriteArrayList<>();

    public List<SvgElement> getElements() {
        return elements;
    }

    public void addElement(SvgElement element) {
        elements.add(element);
    }

    public void setCacheLargeResourceForRedraw(boolean enable) {
        for (SvgElement element : elements) {
            element.setCacheLargeResourceForRedraw(enable);
        }
    }
}
