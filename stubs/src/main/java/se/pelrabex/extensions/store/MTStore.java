// Stand-in for the host application's extension API (the real one can't be had).
package se.pelrabex.extensions.store;

import java.util.List;

public interface MTStore {

    boolean isLocal();

    MTRepository getCurrentRepository();

    MTWorkspace getCurrentWorkspace();

    MTUser getCurrentUser();

    MTLanguage getCurrentLanguage();

    List<MTLanguage> getCurrentLanguages();

    MTLanguage getLanguage(String uuid);

    MTModelStore getModelStore();

    MTSymbolStore getSymbolStore();

    MTNotificationStore getNotificationStore();

    MTServer getServer();

    MTUserStore getUserStore();
}
