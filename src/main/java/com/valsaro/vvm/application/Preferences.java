package com.valsaro.vvm.application;

import android.content.Context;
import android.content.SharedPreferences;

public class Preferences {
    private static Preferences sPreferences;
    SharedPreferences mSharedPreferences;

    private Preferences(Context context) {
        mSharedPreferences = context.getSharedPreferences("preferences", Context.MODE_PRIVATE);
    }

    public static synchronized Preferences getPreferences(Context context) {
        if (sPreferences == null) {
            sPreferences = new Preferences(context.getApplicationContext());
        }
        return sPreferences;
    }

    public Account[] getAccounts() { return new Account[0]; }
    public void setDefaultAccount(Account account) {}
    public AccountManager.AccountRequestType getAccountRequestType() { return null; }
}
