package com.netease.mpay.oversea.widget;

/**
 * Clicks on the links of a server text shown with {@link LinkSpanBuilder}.
 */
public interface OnSpanClickListener {
    void onRealnameClicked();

    void onUrsRealnameClicked(String url);

    /**
     * @param id      the link's url (href), may be empty
     * @param keywords the text of the link
     * @param defUrl  the fallback url of the link, may be empty
     * @return true when the link was opened
     */
    boolean onOutLinkClicked(String id, String keywords, String defUrl);

    void onFFRulesClicked(String text);
}
