/*
 * Builds a lazily created singleton of the user's habitual areas from stored location history. The
 * constructor runs InitLife, which reads up to 1000 recent locations from PlaceDao and keeps those
 * near the current fix on days never spent far away. It then clusters them into ActiveAreaInfo
 * areas, averages each area's visit times and hands them to analyzeActiveArea, which picks
 * activeHome and activeHabit. isAtHabitArea and analyStatus then test locations against those
 * areas. getInitLifeTime and setInitLifeTime keep an analysis timestamp in SharedPreferences.
 */
package com.melvonix.exchange.info;

import android.content.Context;
import android.content.SharedPreferences;

import com.melvonix.exchange.app.App;
import com.melvonix.exchange.db.PlaceDao;
import com.melvonix.exchange.lbs.GeoUtils;
import com.melvonix.exchange.lbs.MLocation;
import com.melvonix.exchange.utils.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * 生活数据
 *
 */
public class LifeInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private static LifeInfo instance = null;

    /**
     * The first call constructs the instance, which runs the whole InitLife database read and
     * analysis before returning.
     */
    public static LifeInfo getInstance() {
        if (instance == null) {
            instance = new LifeInfo();
        }

        return instance;
    }

    // 家的活动范围数据
    public ActiveAreaInfo activeHome = new ActiveAreaInfo();

    // 生活中不可或缺的重要地点
    public ArrayList<ActiveAreaInfo> activeHabit = new ArrayList<>();

    private LifeInfo() {
        InitLife();
    }

    /**
     * Walks the four most recent stored locations and sets state_place to HOME when activeHome
     * contains one, otherwise to HABIT when any habit area does; state_place carries over from one
     * location to the next.
     */
    public StatusInfo analyStatus() {
        StatusInfo statusInfo = new StatusInfo();// TODO

        List<MLocation> locationList = PlaceDao.getInstance(App.getInstance()).getLastLocation(4);
        for (int iLoc = 0; iLoc < locationList.size(); iLoc++) {
            MLocation location = locationList.get(iLoc);

            if (iLoc < locationList.size() - 1) {
                MLocation uLocation = locationList.get(iLoc + 1);
                // Distance between neighbouring fixes is divided by the elapsed hours: 2 over half
                // an hour gives a speed of 4.
                float distance = (float) (GeoUtils.DistanceOfTwoPoints(uLocation.Longitude, uLocation.Latitude,
                        location.Longitude, location.Latitude, GeoUtils.GaussSphere.Beijing54) / 1000f);
                // abs makes the elapsed time positive whichever fix is newer.
                float time = (Math.abs(location.time - uLocation.time) / 1000f / 3600f);
                float v = distance / time;


            }

            if (activeHome.isInclude(location)) statusInfo.state_place = StatusInfo.STATE_PLACE_HOME;
            else {
                for (ActiveAreaInfo activeArea : activeHabit) {
                    if (activeArea.isInclude(location)) statusInfo.state_place = StatusInfo.STATE_PLACE_HABIT;
                }
            }

            // If nothing has matched yet, the place becomes STRANGE when a home area exists or a
            // habit area includes the location; otherwise it stays UK.
            if (statusInfo.state_place == StatusInfo.STATE_PLACE_UK) {
                boolean isKnown = false;
                if (activeHome.isAvailable()) isKnown = true;

                for (ActiveAreaInfo activeArea : activeHabit) {
                    if (activeArea.isInclude(location)) isKnown = true;
                }

                if (isKnown) statusInfo.state_place = StatusInfo.STATE_PLACE_STRANGE;
            }

        }

        return null;
    }

    /**
     * True when the home area or any habit area includes the location, checking home first.
     */
    public boolean isAtHabitArea(MLocation location) {
        // 在家中了？
        if ((activeHome != null && activeHome.isInclude(location))) return true;

        // 找到习惯区域
        for (ActiveAreaInfo activeArea : activeHabit) {
            if (activeArea.isInclude(location)) return true;
        }

        return false;
    }

    /**
     * 开始分析生活数据
     * 产生：习惯区域（以此来判断人的动向）
     */
    public void analyzeActiveArea(ArrayList<ActiveAreaInfo> activeList) {
        // 创建家
        activeHome = new ActiveAreaInfo();
        // Both results are rebuilt from scratch, so earlier areas are discarded on every call;
        // activeHome starts as an empty area with number 0 and isAvailable false, and stays so if
        // no area qualifies.
        activeHabit.clear();

        // Total visits over all areas, including the one chosen as home; used for the habit
        // threshold below.
        int number = 0;
        for (ActiveAreaInfo activeArea : activeList) {
            number += activeArea.number;

            // An area qualifies for home when its lastTime is past 4 hours and, unless startTime
            // is later than lastTime, its startTime is before 4 hours; among qualifying areas the
            // one with the most visits wins, and ties keep the earlier one.
            if (activeArea.startTime > activeArea.lastTime) {
                if ((activeArea.lastTime / 1000f / 3600f) > 4) {
                    if (activeHome != null) {
                        if (activeHome.number < activeArea.number) activeHome = activeArea;
                    } else activeHome = activeArea;
                }
            } else if ((activeArea.lastTime / 1000f / 3600f) > 4 && (activeArea.startTime / 1000f / 3600f) < 4) {
                if (activeHome != null) {
                    if (activeHome.number < activeArea.number) activeHome = activeArea;
                } else activeHome = activeArea;
            }
        }

        for (ActiveAreaInfo activeArea : activeList) {
            if (activeArea != activeHome) {
                // An area other than home becomes a habit when it has more than a fifth of all
                // visits: with a total of 50, it needs at least 11.
                if (activeArea.number * 5 > number) {
                    activeHabit.add(activeArea);
                }
            }
        }
    }

    /**
     * 初始化生活数据
     */
    public void InitLife() {
        long currentTimeMillis = System.currentTimeMillis();

        // At least 50 stored fixes are needed, otherwise the areas stay as first initialised.
        List<MLocation> locationList = PlaceDao.getInstance(App.getInstance()).getLastLocation(1000);
        if (locationList.size() >= 50) {
            // 现在的位置
            MLocation currentLocation = locationList.get(0);
            // 259,200,000 ms is 72 hours; if the newest fix (index 0, taken as the current
            // position) is older than that, the analysis stops.
            if (System.currentTimeMillis() - currentLocation.time > 259200000L)
                return; // 定位时间间隔太长过

            // 取在现在的位置附近一天的数据分析
            List<MLocation> nowLocationList = new ArrayList<MLocation>();
            HashSet<Integer> unDays = new HashSet<Integer>();
            Calendar calendar = Calendar.getInstance();
            for (int iLoc = 0; iLoc < locationList.size(); iLoc++) {
                MLocation location = locationList.get(iLoc);
                float distance = (float) (GeoUtils.DistanceOfTwoPoints(currentLocation.Longitude, currentLocation.Latitude,
                        location.Longitude, location.Latitude, GeoUtils.GaussSphere.Beijing54) / 1000f);
                // Fixes within 200 of the current fix are kept, in the same units the clustering
                // radius uses; for each farther fix its day of year is recorded.
                if (distance < 200) nowLocationList.add(location);
                else {
                    calendar.setTime(new Date(location.time));
                    unDays.add(calendar.get(Calendar.DAY_OF_YEAR));
                }
            }

            // Kept fixes from any day that also has a far fix are dropped, leaving only days spent
            // entirely near the current position; the key is the day of year alone, so the same
            // date in different years counts as one day.
            if (!unDays.isEmpty()) {
                for (Iterator<MLocation> iter = nowLocationList.iterator(); iter.hasNext(); ) {
                    MLocation location = iter.next();
                    calendar.setTime(new Date(location.time));
                    int day = calendar.get(Calendar.DAY_OF_YEAR);
                    if (unDays.contains(day)) {
                        iter.remove();
                    }
                }
            }

            // Clustering runs only if at least 50 fixes survive the day filter.
            if (nowLocationList.size() >= 50) {
                ArrayList<ActiveAreaInfo> activeList = new ArrayList<ActiveAreaInfo>();

                for (int iLoc = 0; iLoc < nowLocationList.size(); iLoc++) {
                    MLocation location = nowLocationList.get(iLoc);

                    boolean newActive = true;
                    // Each fix joins the first existing area whose centre lies within the clamped
                    // radius (Radius / 500, kept in 0.3..1), so the result depends on list order.
                    for (ActiveAreaInfo activeArea : activeList) {
                        float distance = (float) (GeoUtils.DistanceOfTwoPoints(activeArea.lon, activeArea.lat,
                                location.Longitude, location.Latitude, GeoUtils.GaussSphere.Beijing54) / 1000f);
                        float radius = location.Radius / 500f;
                        if (radius < 0.3) radius = 0.3f;
                        else if (radius > 1f) radius = 1f;
                        if (distance < radius) { // 活动范围 千米
                            activeArea.points.add(location);

                            float lengthPoints = activeArea.points.size();
                            // The centre is a running mean: with the third point added, lat
                            // becomes old lat × 2/3 + new lat × 1/3.
                            activeArea.lat = activeArea.lat * (lengthPoints - 1) / lengthPoints + location.Latitude / lengthPoints;
                            activeArea.lon = activeArea.lon * (lengthPoints - 1) / lengthPoints + location.Longitude / lengthPoints;

                            newActive = false;
                            break;
                        }
                    }

                    // A fix near no existing area starts a new area centred on itself.
                    if (newActive) {
                        ActiveAreaInfo activeArea = new ActiveAreaInfo();
                        activeArea.points.add(location);
                        activeArea.lat = location.Latitude;
                        activeArea.lon = location.Longitude;
                        activeList.add(activeArea);
                    }
                }

                // 在活动区域的坐标点删除没到规定的地方
                for (Iterator<ActiveAreaInfo> iter = activeList.iterator(); iter.hasNext(); ) {
                    ActiveAreaInfo activeArea = iter.next();
                    // Areas with fewer than 5 points are dropped.
                    if (activeArea.points.size() < 5) iter.remove();
                }

                // 过滤在活动范围内的点
                for (ActiveAreaInfo activeArea : activeList) {
                    // Points are scanned in list order and split into runs wherever the gap
                    // exceeds 3 hours; each run of at least 2 points contributes a time-of-day
                    // start and end, blended into the area's values weighted by visit count.
                    long startTime = 0;
                    long lastTime = 0;
                    long number = 0;
                    for (int iPoint = 0; iPoint < activeArea.points.size(); iPoint++) {
                        MLocation location = activeArea.points.get(iPoint);
                        if (iPoint > 0) {
                            MLocation uLocation = activeArea.points.get(iPoint - 1);

                            // The gap is the previous point's time minus this one's, which relies
                            // on points being ordered newest first; 1000 × 3600 × 3 is 10,800,000
                            // ms.
                            if (uLocation.time - location.time > (long) (1000 * 3600 * 3)) { //  停留3个小时算一次
                                if (number >= 2) {
                                    // startTime is the run's oldest point and lastTime its newest,
                                    // each reduced by Utils.getStartTime of itself before
                                    // averaging.
                                    startTime = startTime - Utils.getStartTime(startTime);
                                    lastTime = lastTime - Utils.getStartTime(lastTime);
                                    if (activeArea.startTime > 0) {
                                        // Weighted mean in long arithmetic, with each term
                                        // truncated: an area with number 2 at 8 h merged with a
                                        // run of 4 at 11 h gives (8×2 + 11×4)/6 = 10 h.
                                        activeArea.startTime = activeArea.startTime * activeArea.number / (activeArea.number + number)
                                                + startTime * number / (activeArea.number + number);
                                    } else activeArea.startTime = startTime;

                                    if (activeArea.lastTime > 0) {
                                        activeArea.lastTime = activeArea.lastTime * activeArea.number / (activeArea.number + number)
                                                + lastTime * number / (activeArea.number + number);
                                    } else activeArea.lastTime = lastTime;
                                    activeArea.number += number;
                                }

                                // The point after a gap opens a new run as its newest time,
                                // counted as 1.
                                lastTime = location.time;
                                number = 1;
                            } else {
                                // The final point closes the last run after being counted, so a
                                // trailing run is folded in without a later gap.
                                if (iPoint == activeArea.points.size() - 1) {
                                    startTime = location.time;
                                    number++;

                                    if (number >= 2) {
                                        startTime = startTime - Utils.getStartTime(startTime);
                                        lastTime = lastTime - Utils.getStartTime(lastTime);
                                        if (activeArea.startTime > 0) {
                                            activeArea.startTime = activeArea.startTime * activeArea.number / (activeArea.number + number)
                                                    + startTime * number / (activeArea.number + number);
                                        } else activeArea.startTime = startTime;

                                        if (activeArea.lastTime > 0) {
                                            activeArea.lastTime = activeArea.lastTime * activeArea.number / (activeArea.number + number)
                                                    + lastTime * number / (activeArea.number + number);
                                        } else activeArea.lastTime = lastTime;
                                        activeArea.number += number;
                                    }
                                } else {
                                    startTime = location.time;
                                    number++;
                                }
                            }
                        } else {
                            // The first point opens the first run.
                            lastTime = location.time;
                            number = 1;
                        }
                    }
                }

                // Once times are aggregated the points are cleared, so the areas keep only their
                // centre, times and visit count.
                for (ActiveAreaInfo activeArea : activeList) {
                    activeArea.points.clear();
                }

                // 分析日常出动的范围
                analyzeActiveArea(activeList);
            }
        }
    }

    /**
     * 获取分析生活的时间
     */
    public long getInitLifeTime(Context context) {
        SharedPreferences mPrefs = context.getSharedPreferences("melvonix", Context.MODE_PRIVATE);

        // Returns 0 when no analysis time has been stored.
        long initLifeTime = mPrefs.getLong("InitLife", 0);
        return initLifeTime;
    }

    /**
     * 设置分析生活的时间
     */
    public void setInitLifeTime(Context context) {
        SharedPreferences mPrefs = context.getSharedPreferences("melvonix", Context.MODE_PRIVATE);
        SharedPreferences.Editor e = mPrefs.edit();
        // Stores the current time; commit writes synchronously.
        e.putLong("InitLife", System.currentTimeMillis());
        e.commit();
    }
}
