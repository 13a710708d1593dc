/*
 * Holds a status snapshot: a location, the time spent at it, and three independent codes for
 * movement, place and trend. Each group's constants reuse values starting at 0 for the undecided
 * (UK) case, so a field must only be compared against its own group's constants.
 */
package com.melvonix.exchange.info;

import com.melvonix.exchange.lbs.MLocation;

/**
 * 状态
 *
 */
public class StatusInfo {

    /**
     * 运动状态：待判定
     */
    public static final int STATE_SPORT_UK = 0;

    /**
     * 运动状态：静止
     */
    public static final int STATE_SPORT_STAGNATE = 1;

    /**
     * 运动状态:缓慢（走走）
     */
    public static final int STATE_SPORT_WALKING = 2;

    /**
     * 运动状态:跑步（快速运动）
     */
    public static final int STATE_SPORT_RUNING = 3;

    /**
     * 运动状态:骑自行车
     */
    public static final int STATE_SPORT_CYCLING = 4;

    /**
     * 运动状态:开车
     */
    public static final int STATE_SPORT_DRIVING = 5;


    /**
     * 位置状态:待判定
     */
    public static final int STATE_PLACE_UK = 0;

    /**
     * 位置状态:家
     */
    public static final int STATE_PLACE_HOME = 1;

    /**
     * 位置状态:附近（经常去的地方）
     */
    public static final int STATE_PLACE_HABIT = 2;

    /**
     * 位置状态:陌生的地方
     */
    public static final int STATE_PLACE_STRANGE = 3;


    /**
     * 运动的趋势:待判定
     */
    public static final int STATE_TREND_UK = 0;

    /**
     * 运动的趋势:离家
     */
    public static final int STATE_TREND_LEAVE_HOME = 1;

    /**
     * 运动的趋势:离开去常去的地方
     */
    public static final int STATE_TREND_LEAVE_HABIT = 2;

    /**
     * 运动的趋势:向家中走
     */
    public static final int STATE_TREND_GO_HOME = 3;

    /**
     * 运动的趋势:向去常去的地方走
     */
    public static final int STATE_TREND_GO_HABIT = 4;

    public MLocation location;

    /**
     * 在某个位置的时间
     */
    public long atTime;

    /**
     * Starts at 0, the undecided value for its group.
     */
    public int state_sport = STATE_SPORT_UK;

    /**
     * analyStatus sets this from the home and habit areas.
     */
    public int state_place = STATE_PLACE_UK;

    /**
     * Starts at 0, the undecided value for its group.
     */
    public int state_trend = STATE_TREND_UK;
}
