package com.belrazo.meetsdk.fileshare;

import com.belrazo.meetsdk.FilePresentingProvider;

/**
 * PLACEHOLDER, not the project's interface: the real MxFilePresentingProvider (src/main/java,
 * same package) is still excluded from the build (it needs SharingPageFragment). This file holds
 * only the listener MxSessionCoreImpl uses. It sits under stubs/placeholders/ so that the real
 * file's exclude line does not hide it; delete it when the real interface comes into the build.
 */
public interface MxFilePresentingProvider extends FilePresentingProvider {

    interface OnLifecycleEventListener {
        void onFilePresentingStopped();
    }
}
