/*
 * Holds per-game SDK settings: the fixed identity fields (game id, channel, host) plus a mutable
 * language, debug flag, jfGameId and UI-hiding flags that callers set after construction.
 * genDefaultConfig fills in a default host. updateMpayHosts writes a static tracker URL shared by
 * the whole process, not any instance field. setForbidChannels turns login-type codes into the
 * guest-hiding flag and a set of blocked channel codes.
 */
package com.netease.mpay.oversea;

import android.text.TextUtils;

import com.netease.mpay.oversea.login.model.LoginType;
import com.netease.mpay.oversea.trackers.TrackerConsts;

import java.util.HashSet;
import java.util.Set;

/**
 * MPay Game production metadata configuration class
 */
public class GameConfig {

    public final String gameId;//游戏ID
    public final String appChannel;//应用渠道名

    public GameLanguage language;//语言
    public boolean debug;//是否debug模式

    public final String host;

    /**
     * Login-type codes to block; starts empty in the constructor and only grows through
     * setForbidChannels.
     */
    public Set<Integer> forbidChannels;
    public GameConfig(String gameId, String channel, String host, GameLanguage language, boolean debug) {
        this.appChannel = channel;
        this.host = host;
        this.gameId = gameId;
        this.language = language;
        this.debug = debug;
        forbidChannels = new HashSet<>();
    }



    public static GameConfig genDefaultConfig(String gameId, String channel, GameLanguage language, boolean debug){
        return new GameConfig(gameId, channel, "https://account-api.example",  language, debug);
    }

    /**
     * Changes TrackerConsts.TRACKER_URL, not this object's host; a null or empty argument leaves
     * the current value in place.
     */
    public static void updateMpayHosts(String host){
        if(TextUtils.isEmpty(host)){
            return;
        }
        TrackerConsts.TRACKER_URL = host;
    }


    public boolean hiddenGuest = false;

    public boolean hiddenCloseBtn = false;
    public boolean isHiddenCloseBtn() {
        return hiddenCloseBtn;
    }

    public boolean hiddenRegisterBirthdayCloseBtn = false;

    public boolean isHiddenRegisterBirthdayCloseBtn(){
        return hiddenRegisterBirthdayCloseBtn;
    }

    /**
     * 配置SDK是否以debug模式运行
     *
     * @param debug 是否debug模式
     */
    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    /**
     * 配置需要屏蔽的登录方式，参数为各渠道对应的数字ID；
     * 游客方式只隐藏游客入口，INHERIT、MORE、UNKNOWN 会被忽略
     *
     * @param channels 渠道ID列表
     */
    public void setForbidChannels(Integer... channels) {
        if(channels == null){
            return;
        }
        // hiddenGuest is reset on every call, but forbidChannels keeps codes from earlier calls.
        // For example, calling with (GUEST) and then with (X) leaves guest visible and the set
        // holding X.
        hiddenGuest = false;
        for (Integer channel : channels) {
            // Each element is unboxed for this comparison, so a null element throws
            // NullPointerException; the GUEST code sets only the flag and never enters the set.
            if (channel == LoginType.GUEST.getCode()) {
                hiddenGuest = true;
            } else if (channel != LoginType.INHERIT.getCode() &&
                    channel != LoginType.MORE.getCode() &&
                    channel != LoginType.UNKNOWN.getCode()) {
                forbidChannels.add(channel);
            }
        }
    }

    /**
     * 隐藏页面右上角的关闭按钮
     *
     * @param hidden 默认false，不隐藏
     */
    public void setHiddenCloseBtn(boolean hidden) {
        hiddenCloseBtn = hidden;
    }


    /**
     * 隐藏填写生日页面右上角的关闭按钮
     *
     * @param hidden 默认false，不隐藏
     */
    public void setHiddenRegisterBirthdayCloseBtn(boolean hidden) {
        hiddenRegisterBirthdayCloseBtn = hidden;
    }

    /**
     * 设置应用内的语言
     *
     * @param language 语言枚举值
     */
    public void setLanguage(GameLanguage language) {
        // A null language is ignored, keeping the previous value.
        if(language == null){
            return;
        }
        this.language = language;
    }

    public String jfGameId;
    public void setJfGameId(String jfGameId){
        this.jfGameId = jfGameId;
    }
}
