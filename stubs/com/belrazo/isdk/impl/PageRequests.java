package com.belrazo.isdk.impl;

import static com.belrazo.isdk.impl.MxBinderSdkImpl.compute;

import java.io.File;

/**
 * Part of the {@link MxBinderSdkImpl} stand-in (the maker's native core and its server): what the
 * page viewers read of a page. A web page (type 20) is drawn from its HTML, a PDF page (50) from
 * its PDF, and a video, audio or note page (30, 40, 70) plays its media; the server keeps these as
 * the page's vector. Until a
 * vector is set (UPDATE_PAGE_VECTOR), the file the page was created from is its vector: its path
 * (vector_path), its URL (vector_url) and its name (vector_resource_name).
 */
final class PageRequests {

    private PageRequests() {
    }

    static void install() {
        compute("vector_path", (session, object, item) -> source(item));
        compute("vector_url", (session, object, item) -> {
            String source = source(item);
            return source != null ? new File(source).toURI().toString() : null;
        });
        compute("vector_resource_name", (session, object, item) -> {
            String source = source(item);
            return source != null ? new File(source).getName() : null;
        });
    }

    /**
     * The file a web, PDF or media page was created from while it has no vector of its own, or
     * null (another item or page type, or a vector set).
     */
    private static String source(CoreStore.Node item) {
        if (item == null || !"pages".equals(item.list) || item.props.containsKey("vector_path")) {
            return null;
        }
        long type = CoreStore.toLong(item.props.get("page_type"));
        if (type != ContentArea.PAGE_WEB && type != ContentArea.PAGE_PDF && type != ContentArea.PAGE_VIDEO
                && type != ContentArea.PAGE_AUDIO && type != ContentArea.PAGE_NOTE) {
            return null;
        }
        return item.str("background_path");
    }
}
