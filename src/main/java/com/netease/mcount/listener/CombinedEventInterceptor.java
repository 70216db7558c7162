package com.netease.mcount.listener;

/**
 * CombinedEventInterceptor used to intercept view click event and view focus event.
 * @see ClickInterceptor
 * @see FocusInterceptor
 */

public interface CombinedEventInterceptor extends ClickInterceptor, FocusInterceptor {
}
