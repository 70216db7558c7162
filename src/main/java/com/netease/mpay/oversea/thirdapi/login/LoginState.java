/*
 * Steps of the browser login flow. saveState stores their ordinals, and restoreState decodes them
 * in this order.
 */
package com.netease.mpay.oversea.thirdapi.login;

enum LoginState {
    None,
    Init,
    Start,
    Login,
    Finish
}
