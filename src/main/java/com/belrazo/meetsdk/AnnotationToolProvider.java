package com.belrazo.meetsdk;

/**
 * The annotation tools of file presenting, see {@link FilePresentingProvider#getToolProvider()}.
 * (Minimal shape: only what the session code uses; the file presenting issue completes it.)
 */
public interface AnnotationToolProvider {
}
