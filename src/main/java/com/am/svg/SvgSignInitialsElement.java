package com.am.svg;

/**
 * An initials field of a sign request (element type 70). It behaves as a signature field; only
 * its type, and so its label and icon, differ.
 */
public class SvgSignInitialsElement extends SvgSignSignatureElement {

    @Override
    public int getElementType() {
        return 70;
    }
}
