/*
 * Static getters and setters over the app's default SharedPreferences, reached through the shared
 * applicationContext from Utils, so that context must be set before any method here runs. Session
 * values, script snippets, timestamps, counters, and ad and update settings each live under a key
 * string declared beside the methods that use it. Reads return a fixed default when a key is
 * absent: null, an empty string, zero, false or a named default string. Writes use apply, which
 * returns before the disk write ends, or commit, which writes before returning. Counters and the
 * click list are read, changed in memory and written back.
 */
package easy.facebook.downloader.utils;

import android.content.SharedPreferences;
import android.facebook.downloader.apidownload.models.Friend;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Calendar;

import static easy.facebook.downloader.utils.Utils.NEW_CHROME_WEBVIEW;
import static easy.facebook.downloader.utils.Utils.applicationContext;
import static easy.facebook.downloader.utils.Utils.isEmpty;
import static easy.facebook.downloader.utils.Utils.isOnMainThread;

public class AppPreferences {
    /**
     * Public key strings, so other classes can reach the same entries; the string value, not the
     * field name, is the stored key.
     */
    public static final String userAgent_key = "userAgent_key";
    public static final String ajax_key = "ajax_key";
    public static final String fb_dtsg_key = "fb_dtsg_key";
    public static final String fb_dtsg_ag_key = "fb_dtsg_ag_key";
    public static final String privacy_key = "privacy_key";
    public static final String rev_key = "rev_key";
    public static final String cookie_key = "cookie_key";
    /**
     * The stored key text is lastTimeAccessAppParams, which differs from the field name;
     * getLastTimeAccessAppParams and setLastTimeAccessAppParams both go through this field.
     */
    public static final String lastTimeAccessApp = "lastTimeAccessAppParams";

    private static final String USER_ID_KEY = "downloader.user_id_key";
    private static final String LAST_TIME_SHARE_INVITE_KEY = "last_time_share_invite";
    /**
     * Used as a prefix, not a whole key: increaseOpenApps and getCountOpenApps append the package
     * name with no separator, so a package "a.b" gives the key "download.count.open.appsa.b".
     */
    private static final String OPEN_APP = "download.count.open.apps";
    public static final String THEME_KEY = "theme_pref";
    private static final String FIRST_TIME_TIME_KEY = "this_is_when_the_first_time" ;// this is the first time open app by user
    private static final String PROFILE_PHOTO_KEY = "downloader.profile_photo";

    private static final String LAST_TIME_SYNC_REMOTE_CFG = "last_time_sync_remote_cfg";
    private static final String USER_RATED_KEY = "user_already_rate";
    private static final String NUMBER_BACK_COUNT = "number_user_back";
    private static final String USER_GLOBAL_ID_KEY = "global_user_id_key" ;
    public static final String LAST_TIME_CACHE_FRIENDS_KEY = "last_time_cache_friends";

    /**
     * Holds a Gson JSON array of Friend objects, built and rewritten by increaseUserClickCount.
     */
    public static final String USER_CLICK_COUNT_KEY = "USER_CLICK_COUNT_KEY" ;

    public static final String lastTimeGetUploadParams = "lastTimeGetUploadParams";
    public static final String HANDLE_VIDEO_JS_KEY = "handle_videos";
    public static final String REFRESHING_JS_KEY = "refreshing_js";
    public static final String PHOTO_COLLECTION_EXPAND_JS_KEY = "photo_collection_expand";
    public static final String PHTO_COLLECTION_ONCLICK_JS_KEY = "photo_collections_onclick";
    public static final String PHOTO_SINGLE_EXPAND_JS_KEY = "single_photo_expand";

    public static final String USERPROFILE = ".userprofile" ;
    public static final String MAIN = ".main";
    public static final String PAGE = ".page" ;
    public static final String SEARCH = ".search";
    public static final String WEBVIEW = ".webview";
    public static final String PLAY_VIDEO = ".playvideo" ;
    public static final String VIEWER_PHOTO = ".viewerphoto";
    public static final String FRIEND = ".friends" ;
    public static final String SPLASH = ".splash" ;
    public static final String ALBUMFOLDER = ".albumfolder" ;

    public static final String JS_OBSERVER = "JS_OBSERVER";
    public static final String DOWNLOAD_PRIVACY_POLICY = "download_privacy_policy";

    /**
     * Returns null until setUserId has stored a value.
     */
    public static String getUSerID(){
        return PreferenceManager.getDefaultSharedPreferences(applicationContext).getString(USER_ID_KEY,null);
    }

    /**
     * On the main thread apply is used, so the call never waits on disk; on other threads commit
     * writes before returning, so the id is on disk once this method ends.
     */
    public static void setUserId(String id){
        if (isOnMainThread()){
            PreferenceManager.getDefaultSharedPreferences(applicationContext).edit().putString(USER_ID_KEY,id).apply();
        }else {
            PreferenceManager.getDefaultSharedPreferences(applicationContext).edit().putString(USER_ID_KEY,id).commit();
        }
    }

    /**
     * Null until setGlobalUserId runs.
     */
    public static String getGlobalId(){
        return PreferenceManager.getDefaultSharedPreferences(applicationContext).getString(USER_GLOBAL_ID_KEY,null);
    }

    /**
     * Always uses apply, whatever the thread, unlike setUserId and setCookie.
     */
    public static void setGlobalUserId(String id){
        PreferenceManager.getDefaultSharedPreferences(applicationContext).edit().putString(USER_GLOBAL_ID_KEY,id).apply();
    }

    /**
     * Same thread choice as setUserId: apply on the main thread, blocking commit elsewhere.
     */
    public static void setCookie(String cookie){
        if (isOnMainThread()){
            PreferenceManager.getDefaultSharedPreferences(applicationContext).edit().putString(cookie_key,cookie).apply();
        }else {
            PreferenceManager.getDefaultSharedPreferences(applicationContext).edit().putString(cookie_key,cookie).commit();
        }
    }

    /**
     * Null when no cookie has been stored.
     */
    public static String getCookie(){
        return PreferenceManager.getDefaultSharedPreferences(applicationContext).getString(cookie_key,null);
    }

    public static void setFbdtsg(String fbdtsg){
        PreferenceManager.getDefaultSharedPreferences(applicationContext).edit().putString(fb_dtsg_key,fbdtsg).apply();
    }

    /**
     * Falls back to an empty string rather than null, so callers always get a non-null string;
     * getFbdtsg_ag below does the same.
     */
    public static String getFbdtsg(){
        return PreferenceManager.getDefaultSharedPreferences(applicationContext).getString(fb_dtsg_key,"");
    }

    public static void setFbdtsg_ag(String fb_dtsg_ag){
        PreferenceManager.getDefaultSharedPreferences(applicationContext).edit().putString(fb_dtsg_ag_key,fb_dtsg_ag).apply();
    }

    public static String getFbdtsg_ag(){
        return PreferenceManager.getDefaultSharedPreferences(applicationContext).getString(fb_dtsg_ag_key,"");
    }

    /**
     * Writes privacy_key; getPrivacy reads it back, with null as the default.
     */
    public static void setPrvacy(String privacy){
        PreferenceManager.getDefaultSharedPreferences(applicationContext).edit().putString(privacy_key,privacy).apply();
    }

    public static String getPrivacy(){
        return PreferenceManager.getDefaultSharedPreferences(applicationContext).getString(privacy_key,null);
    }

    public static void setAjax(String ajax){
        PreferenceManager.getDefaultSharedPreferences(applicationContext).edit().putString(ajax_key,ajax).apply();
    }

    public static String getAjax(){
        return PreferenceManager.getDefaultSharedPreferences(applicationContext).getString(ajax_key,null);
    }

    /**
     * When isEmpty reports the value empty, nothing is written and the earlier rev stays, so a
     * blank value never erases a stored one.
     */
    public static void setRev(String rev){
        if (!isEmpty(rev)){
            PreferenceManager.getDefaultSharedPreferences(applicationContext).edit().putString(rev_key,rev).apply();
        }
    }

    public static String getRev(){
        return PreferenceManager.getDefaultSharedPreferences(applicationContext).getString(rev_key,null);
    }

    /**
     * Uses commit, so the new agent is on disk before the method returns.
     */
    public static void setUserAgent(String userAgent){
        PreferenceManager.getDefaultSharedPreferences(applicationContext).edit().putString(userAgent_key, userAgent).commit();
    }

    public static String getUserAgent(){
        // With nothing stored, the NEW_CHROME_WEBVIEW constant from Utils is returned instead of
        // null.
        return PreferenceManager.getDefaultSharedPreferences(applicationContext).getString(userAgent_key, NEW_CHROME_WEBVIEW);
    }

    /**
     * Zero means never set. A caller that subtracts this from the current time in milliseconds
     * gets the full time since the epoch, for example 1,700,000,000,000 minus 0, so any age
     * threshold is passed.
     */
    public static long getLastTimeGetUploadParams(){
        return PreferenceManager.getDefaultSharedPreferences(applicationContext).getLong(lastTimeGetUploadParams,0);
    }

    public static void setLastTimeGetUploadParams(long lastTime){
        PreferenceManager.getDefaultSharedPreferences(applicationContext).edit().putLong(lastTimeGetUploadParams,lastTime).apply();
    }

    /**
     * Stores a caller-supplied time; getLastTimeCacheFriends returns 0 until this has run.
     */
    public static void setLastTimeCacheFriends(long time){
        PreferenceManager.getDefaultSharedPreferences(applicationContext).edit().putLong(LAST_TIME_CACHE_FRIENDS_KEY,time).apply();
    }

    public static long getLastTimeCacheFriends(){
        return PreferenceManager.getDefaultSharedPreferences(applicationContext).getLong(LAST_TIME_CACHE_FRIENDS_KEY,0);
    }

    /**
     * The script setters here use commit, and their getters return null when no script is stored,
     * so callers must handle null.
     */
    public static void setRefreshingJs(String js){
        PreferenceManager.getDefaultSharedPreferences(applicationContext).edit().putString(REFRESHING_JS_KEY, js).commit();
    }

    public static String getRefreshingJs(){
        return PreferenceManager.getDefaultSharedPreferences(applicationContext).getString(REFRESHING_JS_KEY, null);
    }

    public static void setHandleVideoJs(String js){
        PreferenceManager.getDefaultSharedPreferences(applicationContext).edit().putString(HANDLE_VIDEO_JS_KEY, js).commit();
    }

    public static String getHandleVideoJs(){
        return PreferenceManager.getDefaultSharedPreferences(applicationContext).getString(HANDLE_VIDEO_JS_KEY, null);
    }

    /**
     * Reads PHOTO_COLLECTION_EXPAND_JS_KEY; the method names keep the "Phto" spelling as they
     * stand.
     */
    public static String getPhtoCollectionExpandJs(){
        return PreferenceManager.getDefaultSharedPreferences(applicationContext).getString(PHOTO_COLLECTION_EXPAND_JS_KEY, null);
    }

    public static void setPhtoCollectionExpandJs(String js){
        PreferenceManager.getDefaultSharedPreferences(applicationContext).edit().putString(PHOTO_COLLECTION_EXPAND_JS_KEY, js).commit();
    }

    /**
     * Reads the key held in PHTO_COLLECTION_ONCLICK_JS_KEY, whose string is
     * "photo_collections_onclick".
     */
    public static String getPhtoCollectionOnclickJs(){
        return PreferenceManager.getDefaultSharedPreferences(applicationContext).getString(PHTO_COLLECTION_ONCLICK_JS_KEY, null);
    }

    public static void setPhtoCollectionOnclickJs(String js){
        PreferenceManager.getDefaultSharedPreferences(applicationContext).edit().putString(PHTO_COLLECTION_ONCLICK_JS_KEY, js).commit();
    }

    public static void setPhotoSingleExpandJs(String js){
        PreferenceManager.getDefaultSharedPreferences(applicationContext).edit().putString(PHOTO_SINGLE_EXPAND_JS_KEY, js).commit();
    }

    public static String getPhotoSingleExpandJs(){
        return PreferenceManager.getDefaultSharedPreferences(applicationContext).getString(PHOTO_SINGLE_EXPAND_JS_KEY, null);
    }

    /**
     * Reads the current count through getNumberBackCount and writes it plus one, so the first call
     * stores 1 because the missing key reads as 0.
     */
    public static void increaseBackCount(){
        PreferenceManager.getDefaultSharedPreferences(applicationContext).edit().putInt(NUMBER_BACK_COUNT,getNumberBackCount() + 1).apply();
    }

    public static int getNumberBackCount(){
        return PreferenceManager.getDefaultSharedPreferences(applicationContext).getInt(NUMBER_BACK_COUNT,0);
    }

    /**
     * False until setUserAlreadyRated runs; no method in this class sets it back to false.
     */
    public static boolean isRated(){
        return PreferenceManager.getDefaultSharedPreferences(applicationContext).getBoolean(USER_RATED_KEY,false);
    }

    public static void setUserAlreadyRated(){
        PreferenceManager.getDefaultSharedPreferences(applicationContext).edit().putBoolean(USER_RATED_KEY,true).apply();
    }

    /**
     * Uses a literal key instead of a constant; isUpgraded must use the same literal text or it
     * will always read false.
     */
    public static void setUpgradedRemovedAds(){
        PreferenceManager.getDefaultSharedPreferences(applicationContext).edit().putBoolean("hfast.facebook.download.upgrade",true).apply();
    }

    public static boolean isUpgraded(){
        return PreferenceManager.getDefaultSharedPreferences(applicationContext).getBoolean("hfast.facebook.download.upgrade",false);
    }

    /**
     * Written with commit; getPrivacyPolicy returns a fixed default string until a value is
     * stored.
     */
    public static void setPrivacyPolicy(String privacyPolicy){
        PreferenceManager.getDefaultSharedPreferences(applicationContext).edit().putString(DOWNLOAD_PRIVACY_POLICY,privacyPolicy).commit();
    }

    public static String getPrivacyPolicy(){
        return PreferenceManager.getDefaultSharedPreferences(applicationContext).getString(DOWNLOAD_PRIVACY_POLICY,"https://files.example/privacy_policy.html?alt=media");
    }

    /**
     * Takes no argument and stamps the current time, in milliseconds since the epoch, from
     * Calendar.
     */
    public static void setLastTimeSyncRemoteCfg(){
        long now = Calendar.getInstance().getTimeInMillis();
        PreferenceManager.getDefaultSharedPreferences(applicationContext).edit().putLong(LAST_TIME_SYNC_REMOTE_CFG,now).apply();
    }

    /**
     * Zero when no sync has been stamped yet.
     */
    public static long getLastTimeSyncRemoteCfg(){
        return PreferenceManager.getDefaultSharedPreferences(applicationContext).getLong(LAST_TIME_SYNC_REMOTE_CFG,0);
    }

    public static void setJsObserver(String jsObserver){
        PreferenceManager.getDefaultSharedPreferences(applicationContext).edit().putString(JS_OBSERVER,jsObserver).apply();
    }

    public static String getJsObserver(){
        return PreferenceManager.getDefaultSharedPreferences(applicationContext).getString(JS_OBSERVER,null);
    }

    /**
     * Stores whatever timestamp the caller passes, unchanged; getWhenFirstTime returns 0 while
     * nothing is stored.
     */
    public static void setWhenFirstTime(long unixTimeStampFirstTIme){
        PreferenceManager.getDefaultSharedPreferences(applicationContext).edit().putLong(FIRST_TIME_TIME_KEY,unixTimeStampFirstTIme).apply();
    }

    public static long getWhenFirstTime(){
        return PreferenceManager.getDefaultSharedPreferences(applicationContext).getLong(FIRST_TIME_TIME_KEY,0);
    }

    /**
     * Stores the caller's time under LAST_TIME_SHARE_INVITE_KEY; getLastTimeShareApp reads it with
     * a default of 0.
     */
    public static void setShareAppUnixTimeStamp(long unixTime){
        PreferenceManager.getDefaultSharedPreferences(applicationContext).edit().putLong(LAST_TIME_SHARE_INVITE_KEY, unixTime).apply();
    }

    public static long getLastTimeShareApp(){
        return PreferenceManager.getDefaultSharedPreferences(applicationContext).getLong(LAST_TIME_SHARE_INVITE_KEY,0);
    }

    /**
     * Same read-then-add-one pattern as increaseBackCount, but with a literal key and commit.
     */
    public static void increaseShareCount(){
        PreferenceManager.getDefaultSharedPreferences(applicationContext).edit().putInt("down.share_count",getShareCount() + 1).commit();
    }

    public static int getShareCount(){
        return PreferenceManager.getDefaultSharedPreferences(applicationContext).getInt("down.share_count",0);
    }

    /**
     * Each package name keeps its own counter, built from the OPEN_APP prefix, and the new value
     * is written with commit.
     */
    public static void increaseOpenApps(String packageName){
        PreferenceManager.getDefaultSharedPreferences(applicationContext).edit().putInt(OPEN_APP + packageName,getCountOpenApps(packageName) + 1).commit();
    }

    public static int getCountOpenApps(String packageName){
        return PreferenceManager.getDefaultSharedPreferences(applicationContext).getInt(OPEN_APP + packageName,0);
    }

    /**
     * The theme is kept as a string, with "0" when none is set.
     */
    public static String getTheme(){
        return PreferenceManager.getDefaultSharedPreferences(applicationContext).getString(THEME_KEY,"0");
    }

    public static void setTheme(String theme){
        PreferenceManager.getDefaultSharedPreferences(applicationContext).edit().putString(THEME_KEY,theme).apply();
    }

    /**
     * Keeps a per-id click tally as JSON: the list is read, changed in memory and written back
     * whole on each call.
     */
    public static void increaseUserClickCount(String id,String name,String urlProfile){

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(applicationContext);
        String listFriendsString = prefs.getString(USER_CLICK_COUNT_KEY, null);

        Gson gson = new Gson();
        ArrayList<Friend> listClickMost;
        // TextUtils.isEmpty covers both a missing key, which reads as null, and an empty string,
        // so either starts a fresh list with one entry at count 1.
        if (TextUtils.isEmpty(listFriendsString)){
            listClickMost = new ArrayList<>();
            listClickMost.add(new Friend(name,urlProfile,id,1));
        }else {
            // The anonymous TypeToken subclass keeps the element type ArrayList<Friend> at
            // runtime; without it Gson could not know the list holds Friend objects.
            listClickMost = gson.fromJson(listFriendsString,new TypeToken<ArrayList<Friend>>(){}.getType());
            boolean isNewUser= true;
            // There is no break, so every entry with a matching id is incremented; the name and
            // urlProfile of existing entries are not updated.
            for (Friend user : listClickMost){
                if (user.id.equals(id)){
                    isNewUser = false;
                    user.clickCount++;
                }
            }

            // New ids are appended at the end with a count of 1, so the list stays in insertion
            // order rather than being sorted by count.
            if (isNewUser){
                listClickMost.add(new Friend(name,urlProfile,id,1));
            }
        }

        // save again
        String json = gson.toJson(listClickMost);
        // Written with apply, so the call returns before the JSON reaches disk.
        prefs.edit().putString(USER_CLICK_COUNT_KEY,json).apply();
    }

    /**
     * Key for a CSS selector string; the getter falls back to a built-in selector when none has
     * been stored.
     */
    public static final String PROFILE_PHOTO_CSS_SELECTOR = "downloader.PROFILE_PHOTO_CSS_SELECTOR" ;
    public static String getProfilePhotoCssSelector(){
        return PreferenceManager.getDefaultSharedPreferences(applicationContext).getString(PROFILE_PHOTO_CSS_SELECTOR,"#m-timeline-cover-section [data-sigil=timeline-cover] a[href*=photo] i.profpic");
    }

    public static void setProfilePhotoCssSelector(String selector){
        PreferenceManager.getDefaultSharedPreferences(applicationContext).edit().putString(PROFILE_PHOTO_CSS_SELECTOR,selector).commit();
    }

    public static void setProfilePhoto(String photoUrl){
        PreferenceManager.getDefaultSharedPreferences(applicationContext).edit().putString(PROFILE_PHOTO_KEY,photoUrl).apply();
    }

    public static String getProfilePhoto(){
        return PreferenceManager.getDefaultSharedPreferences(applicationContext).getString(PROFILE_PHOTO_KEY,null);
    }

    /**
     * The setter writes with commit; the getter returns 0 when nothing is stored.
     */
    public static final String LAST_TIME_SET_PROFILE_PHOTO = "downloader.last_time_profile" ;
    public static void setLastTimeProfilePhoto(long timestamp){
        PreferenceManager.getDefaultSharedPreferences(applicationContext).edit().putLong(LAST_TIME_SET_PROFILE_PHOTO,timestamp).commit();
    }
    public static long getLastTimeProfilePhoto(){
        return PreferenceManager.getDefaultSharedPreferences(applicationContext).getLong(LAST_TIME_SET_PROFILE_PHOTO,0);
    }

    /**
     * Reads the key held in lastTimeAccessApp, with 0 meaning never stored.
     */
    public static long getLastTimeAccessAppParams(){
        return PreferenceManager.getDefaultSharedPreferences(applicationContext).getLong(lastTimeAccessApp,0);
    }

    public static void setLastTimeAccessAppParams(long timestamp){
        PreferenceManager.getDefaultSharedPreferences(applicationContext).edit().putLong(lastTimeAccessApp,timestamp).apply();
    }

    /**
     * The stored key text is "old_show_ads"; getShowAds returns false until setShowAds stores a
     * value.
     */
    public static final String SHOW_ADS = "old_show_ads";
    public static void setShowAds(boolean isShow){
        PreferenceManager.getDefaultSharedPreferences(applicationContext).edit().putBoolean(SHOW_ADS,isShow).apply();
    }

    public static boolean getShowAds(){
        return PreferenceManager.getDefaultSharedPreferences(applicationContext).getBoolean(SHOW_ADS,false);
    }

    /**
     * getZoneBanner returns a fixed default string until setZoneBanner stores an id; ZONE_INTERS
     * below works the same way.
     */
    public static final String ZONE_BANNER = "zones_banner";
    public static void setZoneBanner(String zoneBanner){
        PreferenceManager.getDefaultSharedPreferences(applicationContext).edit().putString(ZONE_BANNER,zoneBanner).apply();
    }
    public static String getZoneBanner(){
        return PreferenceManager.getDefaultSharedPreferences(applicationContext).getString(ZONE_BANNER,"YOUR_BANNER_ZONE_ID");
    }

    public static final String ZONE_INTERS = "zones_inters";
    public static void setZoneInters(String zoneInters){
        PreferenceManager.getDefaultSharedPreferences(applicationContext).edit().putString(ZONE_INTERS,zoneInters).apply();
    }

    public static String getZoneInters(){
        return PreferenceManager.getDefaultSharedPreferences(applicationContext).getString(ZONE_INTERS,"YOUR_INTERS_ZONE_ID");
    }

    public static final String HAS_PROMOTION = "promotion";
    public static void setHasPromotion(boolean has){
        PreferenceManager.getDefaultSharedPreferences(applicationContext).edit().putBoolean(HAS_PROMOTION,has).apply();
    }

    public static boolean getHasPromotion(){
        return PreferenceManager.getDefaultSharedPreferences(applicationContext).getBoolean(HAS_PROMOTION,false);
    }

    /**
     * Stored as a long named in days; 0 when unset, and no unit conversion is applied here.
     */
    public static final String EXPIRE_PROMOTION = "expire_promotion_days";
    public static void setExpirePromotion(long days){
        PreferenceManager.getDefaultSharedPreferences(applicationContext).edit().putLong(EXPIRE_PROMOTION,days).apply();
    }
    public static long getExpirePromotion(){
        return PreferenceManager.getDefaultSharedPreferences(applicationContext).getLong(EXPIRE_PROMOTION,0);
    }

    /**
     * A long value with 0 as the default when nothing has been stored.
     */
    public static final String FORCE_UPDATE = "old_version_code_force_update";
    public static void setForceUpdate(long forceUpdate){
        PreferenceManager.getDefaultSharedPreferences(applicationContext).edit().putLong(FORCE_UPDATE,forceUpdate).apply();
    }
    public static long getForceUpdate(){
        return PreferenceManager.getDefaultSharedPreferences(applicationContext).getLong(FORCE_UPDATE,0);
    }

    /**
     * Stored under "old_version_code_update", a different key from FORCE_UPDATE, so the two values
     * change independently.
     */
    public static final String VERSION_CODE = "old_version_code_update";
    public static void setVersionCode(long version){
        PreferenceManager.getDefaultSharedPreferences(applicationContext).edit().putLong(VERSION_CODE,version).apply();
    }
    public static long getVersionCode(){
        return PreferenceManager.getDefaultSharedPreferences(applicationContext).getLong(VERSION_CODE,0);
    }
}
