/*
 * Builds the label, drawable and text color for a login-channel button, either as a wide labelled
 * button or as a small icon button. Each factory first maps UNKNOWN to GUEST. It then asks the
 * session state for server-supplied overrides and fills any gap from the static ChannelStyle
 * table, which picks one of two resource sets by the quick-login flag. When a skin is applied,
 * drawables come from the skin resources and strings and colors from the origin resources; when
 * the skin yields none, both come from the context's resources. Results are returned as ButtonInfo
 * values.
 */
package com.netease.mpay.oversea.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.netease.mpay.oversea.PluginHelper;
import com.netease.mpay.oversea.R;
import com.netease.mpay.oversea.config2.SdkContext;
import com.netease.mpay.oversea.login.model.LoginType;
import com.netease.mpay.oversea.widget.ViewUtil;

/**
 * Pairs a login channel with a caller-chosen payload of any type. The static factories below never
 * read an instance, so this generic part only carries the channel and its data together.
 */
public class ChannelButtons<Data> {
    /**
     * Final, so the channel an instance was built for cannot change, while the payload beside it
     * can.
     */
    public final LoginType channel;
    /**
     * Public and non-final: callers may replace the payload at any time without a new instance.
     */
    public Data data;

    /**
     * Stores both arguments as given, with no null checks, so a null channel or payload is kept as
     * is.
     */
    public ChannelButtons(LoginType channel, Data data) {
        this.data = data;
        this.channel = channel;
    }

    /**
     * Shorthand for the non-compact login button. With compact false, the dynamic drawable is
     * requested at the larger of the two dimension pairs in createCompactLoginButton.
     */
    public static ButtonInfo createLoginButton(Context context, LoginType channel, boolean supportQuickLogin) {
        return createCompactLoginButton(context, channel, supportQuickLogin, false);
    }

    /**
     * Shorthand for the non-compact icon button. With compact false, the fallback icon is the
     * style's smallIconRes rather than smallIconAltRes.
     */
    public static ButtonInfo createIconButton(Context context, LoginType channel, boolean supportQuickLogin) {
        return createCompactIconButton(context, channel, supportQuickLogin, false);
    }

    /**
     * Resolves each of the three parts of a wide button in the same order: a session-state
     * override first, then a resource from the ChannelStyle picked for the channel and flag. The
     * icon falls back when the override drawable is null. The text falls back when the override
     * text is null or empty. The color falls back when the override is null. Only the icon lookup
     * depends on the compact flag, through the width and height it passes.
     */
    public static ButtonInfo createCompactLoginButton(Context context, LoginType channel, boolean supportQuickLogin, boolean compact) {
        // UNKNOWN is replaced before both the override lookups and the style lookup, so both use
        // the GUEST entries. Any other value without a case still reaches the default style.
        if (LoginType.UNKNOWN == channel) {
            channel = LoginType.GUEST;
        }

        // These sizes only go to the session-state drawable lookup; the fallback drawable read
        // from resources below is not sized here.
        int width, height;
        if (compact) {
            width = PluginHelper.getDimensionById(R.dimen.netease_mpay_oversea__channel_btn_size_112_5);
            height = PluginHelper.getDimensionById(R.dimen.netease_mpay_oversea__channel_btn_size_35);
        } else {
            width = PluginHelper.getDimensionById(R.dimen.netease_mpay_oversea__channel_btn_size_135);
            height = PluginHelper.getDimensionById(R.dimen.netease_mpay_oversea__channel_btn_size_42);
        }

        // Override lookup keyed by game id, quick-login flag, channel and requested size. A null
        // result is what makes the code below read the icon from the style's iconRes instead.
        Drawable dynamicButtonDrawable = SdkContext.getSessionState().getLoginButtonDrawable(context, SdkContext.getInstance().getGameId(), supportQuickLogin, channel, width, height);

        // The quick-login flag chooses the style table: true gives loginStyle, false gives
        // switchStyle. The two tables differ in drawables and sometimes in color. For example,
        // EPIC gives color font_01 with true and font_03 with false.
        ChannelStyle style = ChannelStyle.forChannel(channel, supportQuickLogin);
        // The large-icon slot. It is -1 for QUICK_LOGIN and for any channel that falls into a
        // default branch, so those rely on the dynamic drawable.
        int iconRes = style.iconRes;

        Resources baseRes;
        Resources localizedRes;
        // With a skin, drawables are read from the skin resources while strings and colors are
        // read from the origin resources. This lets a skin replace button art without having to
        // carry the localized labels and colors.
        if (PluginHelper.isSkinApplied()) {
            baseRes = PluginHelper.getSkinResources2();
            localizedRes = PluginHelper.getOriginResources2();
        } else {
            baseRes = context.getResources();
            localizedRes = baseRes;
        }
        // Fall back to the app's own resources when the skin provides none
        if (baseRes == null) {
            baseRes = context.getResources();
            // localizedRes is reset together with baseRes, so both lookups use the context's
            // resources rather than pairing the origin resources with the context's drawables.
            localizedRes = baseRes;
        }

        Drawable iconDrawable = dynamicButtonDrawable;

        // The resource drawable is read only when no override drawable came back, so iconRes is
        // never used when the session state supplies art.
        if (iconDrawable == null) {
            iconDrawable = baseRes.getDrawable(iconRes);
        }
        // The override text is looked up by flag and channel. TextUtils.isEmpty treats both null
        // and "" as missing, so an empty override still falls back to the style's string.
        String text = SdkContext.getSessionState().getLoginButtonText(supportQuickLogin,channel);
        if (TextUtils.isEmpty(text)){
            text = localizedRes.getString(style.textRes);
        }
        // Boxed Integer so that null can mean "no override". Any non-null value, including 0, is
        // used as the color as is.
        Integer textColor = SdkContext.getSessionState().getLoginButtonTextColor(supportQuickLogin,channel);
        if (textColor == null) {
            // The fallback color is resolved against localizedRes, so with a skin applied it comes
            // from the origin resources, not the skin.
            textColor = ViewUtil.getColorCompat(localizedRes, style.colorRes);
        }
        // The resolved color is unboxed here into ButtonInfo's int field.
        return new ButtonInfo(text, iconDrawable, textColor);
    }

    /**
     * Same precedence as createCompactLoginButton, but with a square icon size, the small icon
     * slots, text keyed by channel only, and no text color. Here the compact flag only changes
     * which fallback icon slot is read, not the requested size.
     */
    public static ButtonInfo createCompactIconButton(Context context, LoginType channel, boolean supportQuickLogin, boolean compact) {
        if (LoginType.UNKNOWN == channel) {
            channel = LoginType.GUEST;
        }

        // One dimension is used for both width and height, so the dynamic icon is always requested
        // square.
        int iconSize = PluginHelper.getDimensionById(R.dimen.netease_mpay_oversea__icon_30);
        Drawable dynamicButtonDrawable = SdkContext.getSessionState().getIconDrawable(context, SdkContext.getInstance().getGameId(), supportQuickLogin, channel, iconSize, iconSize);

        ChannelStyle style = ChannelStyle.forChannel(channel, supportQuickLogin);
        // compact picks smallIconAltRes. In the shown tables the two small slots differ only for
        // MORE in loginStyle, so compact changes the fallback icon only there. INHERIT and the
        // default branches hold -1 in both slots.
        int iconRes = compact ? style.smallIconAltRes : style.smallIconRes;

        // Same resource selection as in createCompactLoginButton: the skin supplies the drawable,
        // the origin resources supply the label.
        Resources baseRes;
        Resources localizedRes;
        if (PluginHelper.isSkinApplied()) {
            baseRes = PluginHelper.getSkinResources2();
            localizedRes = PluginHelper.getOriginResources2();
        } else {
            baseRes = context.getResources();
            localizedRes = baseRes;
        }
        // Fall back to the app's own resources when the skin provides none
        if (baseRes == null) {
            baseRes = context.getResources();
            localizedRes = baseRes;
        }
        Drawable iconDrawable=dynamicButtonDrawable;
        if (iconDrawable == null) {
            iconDrawable = baseRes.getDrawable(iconRes);
        }
        // Unlike the login button text, this override ignores the quick-login flag. The fallback
        // string still comes from the style chosen by the flag, though both tables map each
        // channel to the same string id.
        String text = SdkContext.getSessionState().getIconButtonText(channel);
        if (TextUtils.isEmpty(text)) {
            text = localizedRes.getString(style.textRes);
        }
        // Uses the two-argument constructor, so every icon button built here carries -1 as its
        // text color.
        return new ButtonInfo(text, iconDrawable);
    }

    /**
     * Value object for one button. Fields are private and set only in the constructors, with
     * getters alone exposed, so an instance does not change after it is built.
     */
    public static class ButtonInfo {
        private Drawable icon;
        private String title;
        /**
         * Plain int, so "no color" cannot be null. Icon buttons store -1 here instead.
         */
        private int textColor;

        /**
         * Delegates with -1 as the text color; createCompactIconButton uses this form.
         */
        public ButtonInfo(String title, Drawable icon) {
            this(title, icon, -1);
        }

        public ButtonInfo(String title, Drawable icon,int textColor) {
            this.icon = icon;
            this.title = title;
            this.textColor = textColor;
        }

        public Drawable getIcon() {
            return icon;
        }

        public String getTitle() {
            return title;
        }

        public int getTextColor() {
            return textColor;
        }
    }

    /**
     * Wraps a single ButtonInfo in a final public field, so the holder always points at the button
     * it was built with.
     */
    public static class ButtonHolder {
        public final ButtonInfo button;

        public ButtonHolder(ButtonInfo button) {
            // Delegates to the two-argument constructor with a null title.
            this(button, null);
        }

        public ButtonHolder(ButtonInfo button, String title) {
            this.button = button;
        }
    }

    /**
     * Immutable snapshot of one button's display state: the ButtonInfo plus a label and selected
     * and enabled flags. It has no logic of its own, and callers read the final fields directly.
     */
    public static class ChannelButtonState {
        public final ButtonInfo button;
        public final String label;
        public final boolean selected;
        public final boolean enabled;

        public ChannelButtonState(ButtonInfo button, String label, boolean selected, boolean enabled) {
            this.button = button;
            this.label = label;
            this.selected = selected;
            this.enabled = enabled;
        }
    }

    /**
     * Five resource ids describing one channel's look in one table. A value of -1 marks a slot
     * with no resource for that channel.
     */
    public static class ChannelStyle {
        /**
         * smallIconRes serves the non-compact icon button, smallIconAltRes the compact one,
         * iconRes the wide login button, textRes the fallback label and colorRes the fallback text
         * color.
         */
        public final int smallIconRes, smallIconAltRes, iconRes, textRes, colorRes;

        /**
         * All five arguments are positional ints, so swapping two of them still compiles and only
         * shows up as a wrong image or label at run time.
         */
        ChannelStyle(int smallIconId, int smallIconAltId, int iconId, int textId, int colorId) {
            this.smallIconRes = smallIconId;
            this.smallIconAltRes = smallIconAltId;
            this.iconRes = iconId;
            this.textRes = textId;
            this.colorRes = colorId;
        }

        // Login screen buttons use the channel_login resources, switch-account screens the switch_login ones
        private static ChannelStyle forChannel(LoginType channel, boolean loginButton) {
            // Callers pass their supportQuickLogin argument as this flag. A new ChannelStyle is
            // built on every call; nothing is cached.
            return loginButton ? loginStyle(channel) : switchStyle(channel);
        }

        /**
         * Maps each channel to its channel_login resources. Any LoginType without a case here gets
         * the default style, with no drawables and the unknown label.
         */
        private static ChannelStyle loginStyle(LoginType channel) {
            switch (channel) {
                // Also reached for UNKNOWN, because both factories replace it with GUEST before
                // calling forChannel.
                case GUEST:
                    return new ChannelStyle(R.drawable.netease_mpay_oversea__channel_login_guest_small,
                            R.drawable.netease_mpay_oversea__channel_login_guest_small,
                            R.drawable.netease_mpay_oversea__channel_login_guest,
                            R.string.netease_mpay_oversea__guest,
                            R.color.netease_mpay_oversea__button_font_03);
                case GAME_CENTER:
                    return new ChannelStyle(R.drawable.netease_mpay_oversea__channel_login_gamecenter_small,
                            R.drawable.netease_mpay_oversea__channel_login_gamecenter_small,
                            R.drawable.netease_mpay_oversea__channel_login_gamecenter,
                            R.string.netease_mpay_oversea__game_center,
                            R.color.netease_mpay_oversea__button_font_01);
                case EPIC:
                    return new ChannelStyle(R.drawable.netease_mpay_oversea__channel_login_epic_small,
                            R.drawable.netease_mpay_oversea__channel_login_epic_small,
                            R.drawable.netease_mpay_oversea__channel_login_epic,
                            R.string.netease_mpay_oversea__epic,
                            R.color.netease_mpay_oversea__button_font_01);
                case FACEBOOK:
                    return new ChannelStyle(R.drawable.netease_mpay_oversea__channel_login_facebook_small,
                            R.drawable.netease_mpay_oversea__channel_login_facebook_small,
                            R.drawable.netease_mpay_oversea__channel_login_facebook,
                            R.string.netease_mpay_oversea__facebook,
                            R.color.netease_mpay_oversea__button_font_03);
                case TWITTER:
                    return new ChannelStyle(R.drawable.netease_mpay_oversea__channel_login_twitter_small,
                            R.drawable.netease_mpay_oversea__channel_login_twitter_small,
                            R.drawable.netease_mpay_oversea__channel_login_twitter,
                            R.string.netease_mpay_oversea__twitter,
                            R.color.netease_mpay_oversea__button_font_01);
                case WECHAT:
                    return new ChannelStyle(R.drawable.netease_mpay_oversea__channel_login_wechat_small,
                            R.drawable.netease_mpay_oversea__channel_login_wechat_small,
                            R.drawable.netease_mpay_oversea__channel_login_wechat,
                            R.string.netease_mpay_oversea__wechat,
                            R.color.netease_mpay_oversea__button_font_03);
                // Both LINE variants share one style, so they cannot be told apart on a button
                // built from these resources.
                case LINE:
                case LINE_GAME:
                    return new ChannelStyle(R.drawable.netease_mpay_oversea__channel_login_line_small,
                            R.drawable.netease_mpay_oversea__channel_login_line_small,
                            R.drawable.netease_mpay_oversea__channel_login_line,
                            R.string.netease_mpay_oversea__line,
                            R.color.netease_mpay_oversea__button_font_03);
                case STEAM:
                    return new ChannelStyle(R.drawable.netease_mpay_oversea__channel_login_steam_small,
                            R.drawable.netease_mpay_oversea__channel_login_steam_small,
                            R.drawable.netease_mpay_oversea__channel_login_steam,
                            R.string.netease_mpay_oversea__steam,
                            R.color.netease_mpay_oversea__button_font_01);
                case GOOGLE:
                    // Read from session state on every lookup, so the GOOGLE button switches
                    // between Play Games and plain Google art as these flags change. Either flag
                    // alone selects Play Games.
                    if (SdkContext.getSessionState().isGoogleGamesEnabled() || SdkContext.getSessionState().isGoogleGamesV2Enabled()) {
                        return new ChannelStyle(R.drawable.netease_mpay_oversea__channel_login_playgames_small,
                                R.drawable.netease_mpay_oversea__channel_login_playgames_small,
                                R.drawable.netease_mpay_oversea__channel_login_playgames,
                                R.string.netease_mpay_oversea__google_play_games,
                                R.color.netease_mpay_oversea__button_font_03);
                    }
                    return new ChannelStyle(R.drawable.netease_mpay_oversea__channel_login_google_small,
                            R.drawable.netease_mpay_oversea__channel_login_google_small,
                            R.drawable.netease_mpay_oversea__channel_login_google,
                            R.string.netease_mpay_oversea__google,
                            R.color.netease_mpay_oversea__button_font_01);
                case NINTENDO:
                    return new ChannelStyle(R.drawable.netease_mpay_oversea__channel_login_nintendo_small,
                            R.drawable.netease_mpay_oversea__channel_login_nintendo_small,
                            R.drawable.netease_mpay_oversea__channel_login_nintendo,
                            R.string.netease_mpay_oversea__nintendo,
                            R.color.netease_mpay_oversea__button_font_03);
                case PSN:
                    return new ChannelStyle(R.drawable.netease_mpay_oversea__channel_login_psn_small,
                            R.drawable.netease_mpay_oversea__channel_login_psn_small,
                            R.drawable.netease_mpay_oversea__channel_login_psn,
                            R.string.netease_mpay_oversea__psn,
                            R.color.netease_mpay_oversea__button_font_03);
                case LONGYI_PASSPORT:
                    return new ChannelStyle(R.drawable.netease_mpay_oversea__channel_login_longe_small,
                            R.drawable.netease_mpay_oversea__channel_login_longe_small,
                            R.drawable.netease_mpay_oversea__channel_login_longe,
                            R.string.netease_mpay_oversea__longe_passport,
                            R.color.netease_mpay_oversea__button_font_01);
                case ENYI_PASSPORT:
                    return new ChannelStyle(R.drawable.netease_mpay_oversea__channel_login_envoy_small,
                            R.drawable.netease_mpay_oversea__channel_login_envoy_small,
                            R.drawable.netease_mpay_oversea__channel_login_envoy,
                            R.string.netease_mpay_oversea__envoy_passport,
                            R.color.netease_mpay_oversea__button_font_01);
                case NT_EMAIL:
                    return new ChannelStyle(R.drawable.netease_mpay_oversea__channel_login_email_small,
                            R.drawable.netease_mpay_oversea__channel_login_email_small,
                            R.drawable.netease_mpay_oversea__channel_login_email,
                            R.string.netease_mpay_oversea__hydra_email,
                            R.color.netease_mpay_oversea__button_font_03);
                case NT_PASSPORT:
                    // The NT_PASSPORT constant is checked here, which is the same value this case
                    // matched. Envoy is tested first, so if both checks are true the envoy style
                    // wins; if neither is, the generic passport style is returned.
                    if (LoginType.NT_PASSPORT.isEnyiPassport()) {
                        return new ChannelStyle(R.drawable.netease_mpay_oversea__channel_login_envoy_small,
                                R.drawable.netease_mpay_oversea__channel_login_envoy_small,
                                R.drawable.netease_mpay_oversea__channel_login_envoy,
                                R.string.netease_mpay_oversea__envoy_passport,
                                R.color.netease_mpay_oversea__button_font_01);
                    }
                    if (LoginType.NT_PASSPORT.isLongyiPassport()) {
                        return new ChannelStyle(R.drawable.netease_mpay_oversea__channel_login_longe_small,
                                R.drawable.netease_mpay_oversea__channel_login_longe_small,
                                R.drawable.netease_mpay_oversea__channel_login_longe,
                                R.string.netease_mpay_oversea__longe_passport,
                                R.color.netease_mpay_oversea__button_font_01);
                    }
                    return new ChannelStyle(R.drawable.netease_mpay_oversea__channel_login_passport_small,
                            R.drawable.netease_mpay_oversea__channel_login_passport_small,
                            R.drawable.netease_mpay_oversea__channel_login_passport,
                            R.string.netease_mpay_oversea__ntpassport,
                            R.color.netease_mpay_oversea__button_font_03);
                case DMM:
                    return new ChannelStyle(R.drawable.netease_mpay_oversea__channel_login_dmm_small,
                            R.drawable.netease_mpay_oversea__channel_login_dmm_small,
                            R.drawable.netease_mpay_oversea__channel_login_dmm,
                            R.string.netease_mpay_oversea__dmm,
                            R.color.netease_mpay_oversea__button_font_01);
                case PN:
                    return new ChannelStyle(R.drawable.netease_mpay_oversea__channel_login_pn_small,
                            R.drawable.netease_mpay_oversea__channel_login_pn_small,
                            R.drawable.netease_mpay_oversea__channel_login_pn,
                            R.string.netease_mpay_oversea__pn,
                            R.color.netease_mpay_oversea__button_font_03);
                case AMAZON:
                    return new ChannelStyle(R.drawable.netease_mpay_oversea__channel_login_amazon_small,
                            R.drawable.netease_mpay_oversea__channel_login_amazon_small,
                            R.drawable.netease_mpay_oversea__channel_login_amazon,
                            R.string.netease_mpay_oversea__amazon,
                            R.color.netease_mpay_oversea__button_font_01);
                // No small icons, so an INHERIT icon button depends on the session state supplying
                // a drawable.
                case INHERIT:
                    return new ChannelStyle(-1,
                            -1,
                            R.drawable.netease_mpay_oversea__channel_login_transfer,
                            R.string.netease_mpay_oversea__inherit,
                            R.color.netease_mpay_oversea__button_font_03);
                case HUAWEI:
                    return new ChannelStyle(R.drawable.netease_mpay_oversea__channel_login_huawei_small,
                            R.drawable.netease_mpay_oversea__channel_login_huawei_small,
                            R.drawable.netease_mpay_oversea__channel_login_huawei,
                            R.string.netease_mpay_oversea__huawei,
                            R.color.netease_mpay_oversea__button_font_03);
                case KAKAO:
                    return new ChannelStyle(R.drawable.netease_mpay_oversea__channel_login_kakao_small,
                            R.drawable.netease_mpay_oversea__channel_login_kakao_small,
                            R.drawable.netease_mpay_oversea__channel_login_kakao,
                            R.string.netease_mpay_oversea__kakao,
                            R.color.netease_mpay_oversea__button_font_01);
                case NAVER:
                    return new ChannelStyle(R.drawable.netease_mpay_oversea__channel_login_naver_small,
                            R.drawable.netease_mpay_oversea__channel_login_naver_small,
                            R.drawable.netease_mpay_oversea__channel_login_naver,
                            R.string.netease_mpay_oversea__naver,
                            R.color.netease_mpay_oversea__button_font_03);
                case VK:
                    return new ChannelStyle(R.drawable.netease_mpay_oversea__channel_login_vk_small,
                            R.drawable.netease_mpay_oversea__channel_login_vk_small,
                            R.drawable.netease_mpay_oversea__channel_login_vk,
                            R.string.netease_mpay_oversea__vk,
                            R.color.netease_mpay_oversea__button_font_03);
                case TIKTOK:
                    return new ChannelStyle(R.drawable.netease_mpay_oversea__channel_login_tiktok_small,
                            R.drawable.netease_mpay_oversea__channel_login_tiktok_small,
                            R.drawable.netease_mpay_oversea__channel_login_tiktok,
                            R.string.netease_mpay_oversea__tiktok,
                            R.color.netease_mpay_oversea__button_font_03);
                case SIGN_IN_WITH_APPLE:
                    return new ChannelStyle(R.drawable.netease_mpay_oversea__channel_login_apple_small,
                            R.drawable.netease_mpay_oversea__channel_login_apple_small,
                            R.drawable.netease_mpay_oversea__channel_login_apple,
                            R.string.netease_mpay_oversea__apple,
                            R.color.netease_mpay_oversea__button_font_01);
                case DISCORD:
                    return new ChannelStyle(R.drawable.netease_mpay_oversea__channel_login_discord_small,
                            R.drawable.netease_mpay_oversea__channel_login_discord_small,
                            R.drawable.netease_mpay_oversea__channel_login_discord,
                            R.string.netease_mpay_oversea__discord,
                            R.color.netease_mpay_oversea__button_font_03);
                // The only entry whose two small-icon slots differ: a compact icon button shows
                // the login_passport_more drawable, a non-compact one the channel_login_more_small
                // drawable.
                case MORE:
                    return new ChannelStyle(R.drawable.netease_mpay_oversea__channel_login_more_small,
                            R.drawable.netease_mpay_oversea__login_passport_more,
                            R.drawable.netease_mpay_oversea__channel_login_more,
                            R.string.netease_mpay_oversea__login_channel_more,
                            R.color.netease_mpay_oversea__button_font_03);
                // No large icon, so a wide QUICK_LOGIN button depends on the session-state
                // drawable; the small slots are filled for icon buttons.
                case QUICK_LOGIN:
                    return new ChannelStyle(R.drawable.netease_mpay_oversea__channel_login_quicklogin_small,
                            R.drawable.netease_mpay_oversea__channel_login_quicklogin_small,
                            -1,
                            R.string.netease_mpay_oversea__quick_login,
                            R.color.netease_mpay_oversea__button_font_03);
                // Catch-all for any channel without a case. The icon slots are empty, and the
                // label and color are the unknown string and font_01.
                default:
                    return new ChannelStyle(-1,
                            -1,
                            -1,
                            R.string.netease_mpay_oversea__unknown,
                            R.color.netease_mpay_oversea__button_font_01);
            }
        }

        /**
         * Mirrors loginStyle with switch_login drawables. Several colors differ from the login
         * table: EPIC, TWITTER, STEAM, DMM, LONGYI_PASSPORT, ENYI_PASSPORT, NT_PASSPORT's envoy
         * and longe branches and SIGN_IN_WITH_APPLE use font_03 here.
         */
        private static ChannelStyle switchStyle(LoginType channel) {
            switch (channel) {
                case GUEST:
                    return new ChannelStyle(R.drawable.netease_mpay_oversea__switch_login_guest_small,
                            R.drawable.netease_mpay_oversea__switch_login_guest_small,
                            R.drawable.netease_mpay_oversea__switch_login_guest,
                            R.string.netease_mpay_oversea__guest,
                            R.color.netease_mpay_oversea__button_font_03);
                case GAME_CENTER:
                    return new ChannelStyle(R.drawable.netease_mpay_oversea__switch_login_gamecenter_small,
                            R.drawable.netease_mpay_oversea__switch_login_gamecenter_small,
                            R.drawable.netease_mpay_oversea__switch_login_gamecenter,
                            R.string.netease_mpay_oversea__game_center,
                            R.color.netease_mpay_oversea__button_font_01);
                case EPIC:
                    return new ChannelStyle(R.drawable.netease_mpay_oversea__switch_login_epic_small,
                            R.drawable.netease_mpay_oversea__switch_login_epic_small,
                            R.drawable.netease_mpay_oversea__switch_login_epic,
                            R.string.netease_mpay_oversea__epic,
                            R.color.netease_mpay_oversea__button_font_03);
                case FACEBOOK:
                    return new ChannelStyle(R.drawable.netease_mpay_oversea__switch_login_facebook_small,
                            R.drawable.netease_mpay_oversea__switch_login_facebook_small,
                            R.drawable.netease_mpay_oversea__switch_login_facebook,
                            R.string.netease_mpay_oversea__facebook,
                            R.color.netease_mpay_oversea__button_font_03);
                case TWITTER:
                    return new ChannelStyle(R.drawable.netease_mpay_oversea__switch_login_twitter_small,
                            R.drawable.netease_mpay_oversea__switch_login_twitter_small,
                            R.drawable.netease_mpay_oversea__switch_login_twitter,
                            R.string.netease_mpay_oversea__twitter,
                            R.color.netease_mpay_oversea__button_font_03);
                case WECHAT:
                    return new ChannelStyle(R.drawable.netease_mpay_oversea__switch_login_wechat_small,
                            R.drawable.netease_mpay_oversea__switch_login_wechat_small,
                            R.drawable.netease_mpay_oversea__switch_login_wechat,
                            R.string.netease_mpay_oversea__wechat,
                            R.color.netease_mpay_oversea__button_font_03);
                case LINE:
                // As in loginStyle, both LINE variants fall through to one shared style.
                case LINE_GAME:
                    return new ChannelStyle(R.drawable.netease_mpay_oversea__switch_login_line_small,
                            R.drawable.netease_mpay_oversea__switch_login_line_small,
                            R.drawable.netease_mpay_oversea__switch_login_line,
                            R.string.netease_mpay_oversea__line,
                            R.color.netease_mpay_oversea__button_font_03);
                case STEAM:
                    return new ChannelStyle(R.drawable.netease_mpay_oversea__switch_login_steam_small,
                            R.drawable.netease_mpay_oversea__switch_login_steam_small,
                            R.drawable.netease_mpay_oversea__switch_login_steam,
                            R.string.netease_mpay_oversea__steam,
                            R.color.netease_mpay_oversea__button_font_03);
                case GOOGLE:
                    // Same session-state check as in loginStyle, evaluated on each call, so both
                    // tables agree on which Google art applies at any moment.
                    if (SdkContext.getSessionState().isGoogleGamesEnabled() || SdkContext.getSessionState().isGoogleGamesV2Enabled()) {
                        return new ChannelStyle(R.drawable.netease_mpay_oversea__switch_login_playgames_small,
                                R.drawable.netease_mpay_oversea__switch_login_playgames_small,
                                R.drawable.netease_mpay_oversea__switch_login_playgames,
                                R.string.netease_mpay_oversea__google_play_games,
                                R.color.netease_mpay_oversea__button_font_03);
                    }
                    return new ChannelStyle(R.drawable.netease_mpay_oversea__switch_login_google_small,
                            R.drawable.netease_mpay_oversea__switch_login_google_small,
                            R.drawable.netease_mpay_oversea__switch_login_google,
                            R.string.netease_mpay_oversea__google,
                            R.color.netease_mpay_oversea__button_font_01);
                case NINTENDO:
                    return new ChannelStyle(R.drawable.netease_mpay_oversea__switch_login_nintendo_small,
                            R.drawable.netease_mpay_oversea__switch_login_nintendo_small,
                            R.drawable.netease_mpay_oversea__switch_login_nintendo,
                            R.string.netease_mpay_oversea__nintendo,
                            R.color.netease_mpay_oversea__button_font_03);
                case PSN:
                    return new ChannelStyle(R.drawable.netease_mpay_oversea__switch_login_psn_small,
                            R.drawable.netease_mpay_oversea__switch_login_psn_small,
                            R.drawable.netease_mpay_oversea__switch_login_psn,
                            R.string.netease_mpay_oversea__psn,
                            R.color.netease_mpay_oversea__button_font_03);
                case LONGYI_PASSPORT:
                    return new ChannelStyle(R.drawable.netease_mpay_oversea__switch_login_longe_small,
                            R.drawable.netease_mpay_oversea__switch_login_longe_small,
                            R.drawable.netease_mpay_oversea__switch_login_longe,
                            R.string.netease_mpay_oversea__longe_passport,
                            R.color.netease_mpay_oversea__button_font_03);
                case ENYI_PASSPORT:
                    return new ChannelStyle(R.drawable.netease_mpay_oversea__switch_login_envoy_small,
                            R.drawable.netease_mpay_oversea__switch_login_envoy_small,
                            R.drawable.netease_mpay_oversea__switch_login_envoy,
                            R.string.netease_mpay_oversea__envoy_passport,
                            R.color.netease_mpay_oversea__button_font_03);
                case NT_EMAIL:
                    return new ChannelStyle(R.drawable.netease_mpay_oversea__switch_login_email_small,
                            R.drawable.netease_mpay_oversea__switch_login_email_small,
                            R.drawable.netease_mpay_oversea__switch_login_email,
                            R.string.netease_mpay_oversea__hydra_email,
                            R.color.netease_mpay_oversea__button_font_03);
                case NT_PASSPORT:
                    // Same priority as in loginStyle: envoy before longe, then the generic
                    // passport.
                    if (LoginType.NT_PASSPORT.isEnyiPassport()) {
                        return new ChannelStyle(R.drawable.netease_mpay_oversea__switch_login_envoy_small,
                                R.drawable.netease_mpay_oversea__switch_login_envoy_small,
                                R.drawable.netease_mpay_oversea__switch_login_envoy,
                                R.string.netease_mpay_oversea__envoy_passport,
                                R.color.netease_mpay_oversea__button_font_03);
                    }
                    if (LoginType.NT_PASSPORT.isLongyiPassport()) {
                        return new ChannelStyle(R.drawable.netease_mpay_oversea__switch_login_longe_small,
                                R.drawable.netease_mpay_oversea__switch_login_longe_small,
                                R.drawable.netease_mpay_oversea__switch_login_longe,
                                R.string.netease_mpay_oversea__longe_passport,
                                R.color.netease_mpay_oversea__button_font_03);
                    }
                    return new ChannelStyle(R.drawable.netease_mpay_oversea__switch_login_passport_small,
                            R.drawable.netease_mpay_oversea__switch_login_passport_small,
                            R.drawable.netease_mpay_oversea__switch_login_passport,
                            R.string.netease_mpay_oversea__ntpassport,
                            R.color.netease_mpay_oversea__button_font_03);
                case DMM:
                    return new ChannelStyle(R.drawable.netease_mpay_oversea__switch_login_dmm_small,
                            R.drawable.netease_mpay_oversea__switch_login_dmm_small,
                            R.drawable.netease_mpay_oversea__switch_login_dmm,
                            R.string.netease_mpay_oversea__dmm,
                            R.color.netease_mpay_oversea__button_font_03);
                case PN:
                    return new ChannelStyle(R.drawable.netease_mpay_oversea__switch_login_pn_small,
                            R.drawable.netease_mpay_oversea__switch_login_pn_small,
                            R.drawable.netease_mpay_oversea__switch_login_pn,
                            R.string.netease_mpay_oversea__pn,
                            R.color.netease_mpay_oversea__button_font_03);
                case AMAZON:
                    return new ChannelStyle(R.drawable.netease_mpay_oversea__switch_login_amazon_small,
                            R.drawable.netease_mpay_oversea__switch_login_amazon_small,
                            R.drawable.netease_mpay_oversea__switch_login_amazon,
                            R.string.netease_mpay_oversea__amazon,
                            R.color.netease_mpay_oversea__button_font_01);
                // As in loginStyle, INHERIT has only the large icon slot filled.
                case INHERIT:
                    return new ChannelStyle(-1,
                            -1,
                            R.drawable.netease_mpay_oversea__switch_login_transfer,
                            R.string.netease_mpay_oversea__inherit,
                            R.color.netease_mpay_oversea__button_font_03);
                case HUAWEI:
                    return new ChannelStyle(R.drawable.netease_mpay_oversea__switch_login_huawei_small,
                            R.drawable.netease_mpay_oversea__switch_login_huawei_small,
                            R.drawable.netease_mpay_oversea__switch_login_huawei,
                            R.string.netease_mpay_oversea__huawei,
                            R.color.netease_mpay_oversea__button_font_03);
                case KAKAO:
                    return new ChannelStyle(R.drawable.netease_mpay_oversea__switch_login_kakao_small,
                            R.drawable.netease_mpay_oversea__switch_login_kakao_small,
                            R.drawable.netease_mpay_oversea__switch_login_kakao,
                            R.string.netease_mpay_oversea__kakao,
                            R.color.netease_mpay_oversea__button_font_01);
                case NAVER:
                    return new ChannelStyle(R.drawable.netease_mpay_oversea__switch_login_naver_small,
                            R.drawable.netease_mpay_oversea__switch_login_naver_small,
                            R.drawable.netease_mpay_oversea__switch_login_naver,
                            R.string.netease_mpay_oversea__naver,
                            R.color.netease_mpay_oversea__button_font_03);
                case VK:
                    return new ChannelStyle(R.drawable.netease_mpay_oversea__switch_login_vk_small,
                            R.drawable.netease_mpay_oversea__switch_login_vk_small,
                            R.drawable.netease_mpay_oversea__switch_login_vk,
                            R.string.netease_mpay_oversea__vk,
                            R.color.netease_mpay_oversea__button_font_03);
                case TIKTOK:
                    return new ChannelStyle(R.drawable.netease_mpay_oversea__switch_login_tiktok_small,
                            R.drawable.netease_mpay_oversea__switch_login_tiktok_small,
                            R.drawable.netease_mpay_oversea__switch_login_tiktok,
                            R.string.netease_mpay_oversea__tiktok,
                            R.color.netease_mpay_oversea__button_font_03);
                case SIGN_IN_WITH_APPLE:
                    return new ChannelStyle(R.drawable.netease_mpay_oversea__switch_login_apple_small,
                            R.drawable.netease_mpay_oversea__switch_login_apple_small,
                            R.drawable.netease_mpay_oversea__switch_login_apple,
                            R.string.netease_mpay_oversea__apple,
                            R.color.netease_mpay_oversea__button_font_03);
                case DISCORD:
                    return new ChannelStyle(R.drawable.netease_mpay_oversea__switch_login_discord_small,
                            R.drawable.netease_mpay_oversea__switch_login_discord_small,
                            R.drawable.netease_mpay_oversea__switch_login_discord,
                            R.string.netease_mpay_oversea__discord,
                            R.color.netease_mpay_oversea__button_font_03);
                // MORE and QUICK_LOGIN have no case in this table, so with the flag false they
                // land here and get the unknown label and no fallback drawables.
                default:
                    return new ChannelStyle(-1,
                            -1,
                            -1,
                            R.string.netease_mpay_oversea__unknown,
                            R.color.netease_mpay_oversea__button_font_01);
            }
        }
    }
}
