package com.netease.ntunisdk.base;

/** what a game asks of a leaderboard */
public class QueryRankInfo {
    public String rankId;
    public int rankType;
}
