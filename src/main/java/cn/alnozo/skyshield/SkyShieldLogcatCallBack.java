/*
 * Receives the manager's log messages, each with an integer type.
 */
package cn.alnozo.skyshield;

/** The app's logger; told why each domain failed. */
public interface SkyShieldLogcatCallBack {
    void callbackLogsStr(int type, String msg);
}
