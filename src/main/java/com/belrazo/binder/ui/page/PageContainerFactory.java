package com.belrazo.binder.ui.page;

import android.content.Context;

import com.belrazo.binder.ui.page.image.ImagePageContainer;
import com.belrazo.binder.ui.page.media.MediaPageContainer;
import com.belrazo.binder.ui.page.pdf.PdfPageContainer;
import com.belrazo.binder.ui.page.web.WebPageContainer;

/**
 * The default factory: whiteboards and images in an image container, PDFs in a PDF container, web
 * and URL pages in a web container, video, audio and note pages in a media container. Other types
 * get no container.
 */
public class PageContainerFactory extends AbsPageContainerFactory {

    @Override
    public PageContainer create(Context context, int pageType) {
        switch (pageType) {
            case 0:  // whiteboard
            case 10: // image
                return new ImagePageContainer(context);
            case 50: // pdf
                return new PdfPageContainer(context, false);
            case 20: // web
            case 60: // url
                return new WebPageContainer(context);
            case 30: // video
            case 40: // audio
            case 70: // note
                return new MediaPageContainer(context);
            default:
                return null;
        }
    }
}
