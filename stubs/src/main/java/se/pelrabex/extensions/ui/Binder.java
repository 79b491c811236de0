// Stand-in for the host application's extension API (the real one can't be had).
package se.pelrabex.extensions.ui;

import java.util.List;

public interface Binder {

    List<Page> findAllPages();

    /** Returns the open page showing the given content, or null when there is none. */
    Page findPageByContent(Object content);

    void openPage(Page page);

    void closePage(Page page, boolean force, Object reason);
}
