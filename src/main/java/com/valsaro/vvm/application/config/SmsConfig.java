/*
 * Holds mocked st, rc and srv values taken from JSON keys of the same names; each has-method
 * treats null and empty strings alike as not mocked.
 */
package com.valsaro.vvm.application.config;

import android.text.TextUtils;

/**
 * Mocked values of the notification SMS fields st, rc and srv.
 */
public class SmsConfig {

    private String st;
    private String rc;
    private String srv;

    public String getSt() {
        return st;
    }

    public String getRc() {
        return rc;
    }

    public String getSrv() {
        return srv;
    }

    public boolean hasSt(){
        return !TextUtils.isEmpty(st);
    }

    public boolean hasRc(){
        return !TextUtils.isEmpty(rc);
    }

    public boolean hasSrv(){
        return !TextUtils.isEmpty(srv);
    }
}
