/*
 * Declares an empty class with no fields, methods or supertype.
 */
package com.netease.ntunisdk.piclib.fragment;

public class TakeMediaFragment {
}
