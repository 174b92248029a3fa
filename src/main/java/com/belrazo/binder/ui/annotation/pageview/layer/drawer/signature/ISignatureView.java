package com.belrazo.binder.ui.annotation.pageview.layer.drawer.signature;

/**
 * A pad the user signs on.
 */
public interface ISignatureView {
    /**
     * Binds the pad to the stored signature of id (or initials) in dir.
     */
    void init(String dir, String id, boolean initials);

    /**
     * Saves the drawn signature as the image of the bound signature; false when nothing is drawn.
     */
    boolean save();
}
