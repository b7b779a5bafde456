/*
 * Stand-in for the host platform's API (not the platform): resource texts. The stand-in has no
 * language packs, so the text given by the caller is the text shown, formatted with its args.
 */
package kd.bos.dataentity.resource;

import kd.bos.dataentity.entity.LocaleString;

public final class ResManager {

    private ResManager() {
    }

    public static String loadKDString(String text, String resourceId, String bundle, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }

    /** The text as a localized text. */
    public static LocaleString getLocaleString(String text, String resourceId, String bundle) {
        return new LocaleString(text);
    }
}
