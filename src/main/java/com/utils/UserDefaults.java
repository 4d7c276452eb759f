/*
 * Typed accessors over the private SharedPreferences file "UserDefaults". Getters read the file
 * directly, while setters only stage changes on one editor. Nothing is written, or visible to
 * getters, until save() commits. Missing strings read as "", missing ints as 0 and missing
 * booleans as false.
 */
package com.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class UserDefaults {
    private final SharedPreferences preferences;
    private final SharedPreferences.Editor editor;

    public UserDefaults(Context context) {
        preferences = context.getSharedPreferences("UserDefaults", Context.MODE_PRIVATE);
        // One editor per instance, so changes staged here are neither seen nor saved by another
        // UserDefaults object.
        editor = preferences.edit();
    }

    public void save() {
        // commit writes synchronously on the calling thread, and its boolean result is ignored.
        editor.commit();
    }

    private String get(String key) {
        // Returns an empty string, never null, for an absent key; for example, parsing an unset
        // server list as a JSONArray throws instead of meeting null.
        return preferences.getString(key, "");
    }

    public String getConfigURL() { return get("configURL"); }
    public void setConfigURL(String value) { editor.putString("configURL", value); }

    public String getPushUrl() { return get("pushUrl"); }
    public void setPushUrl(String value) { editor.putString("pushUrl", value); }

    public void setEtisalatServerList(String value) { editor.putString("etisalatServerList", value); }
    public void setDuServerList(String value) { editor.putString("duServerList", value); }

    public String getServerList() { return get("serverList"); }
    public void setServerList(String value) { editor.putString("serverList", value); }

    public String getUserName() { return get("userName"); }
    public void setUserName(String value) { editor.putString("userName", value); }

    public String getPassword() { return get("password"); }
    public void setPassword(String value) { editor.putString("password", value); }

    public String getUdid() { return get("udid"); }
    public void setUdid(String value) { editor.putString("udid", value); }

    public String getOneSignalID() { return get("oneSignalID"); }

    public String getRemainingDays() { return get("remainingDays"); }
    public void setRemainingDays(String value) { editor.putString("remainingDays", value); }

    public String getValidity() { return get("validity"); }
    public void setValidity(String value) { editor.putString("validity", value); }

    public String getAnyConnectServer() { return get("anyConnectServer"); }
    public void setAnyConnectServer(String value) { editor.putString("anyConnectServer", value); }

    public void setNextRefreshTime(long value) { editor.putLong("nextRefreshTime", value); }

    /**
     * Defaults to the first server when none was chosen.
     */
    public int getSelectedServerPos() { return preferences.getInt("selectedServerPos", 0); }
    public void setSelectedServerPos(int value) { editor.putInt("selectedServerPos", value); }

    public boolean isTos() { return preferences.getBoolean("tos", false); }
    public void setTos(boolean value) { editor.putBoolean("tos", value); }

    public boolean isLoggedIn() { return preferences.getBoolean("loggedIn", false); }
    public void setLoggedIn(boolean value) { editor.putBoolean("loggedIn", value); }

    /**
     * Set by the AutoLogout worker; the tests expect it to be cleared again after logout.
     */
    public boolean shouldAutoLogout() { return preferences.getBoolean("shouldAutoLogout", false); }
    public void setShouldAutoLogout(boolean value) { editor.putBoolean("shouldAutoLogout", value); }
}
