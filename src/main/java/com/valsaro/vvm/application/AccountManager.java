package com.valsaro.vvm.application;

import android.content.Context;
import java.util.ArrayList;

public abstract class AccountManager {
    public enum AccountRequestType { None, Create, Activate, TurnOnOffTranscript }
    protected Context mAppContext;
    protected boolean mIsLastAccountRequestCompleted;
    protected AccountRequestType mRequestType;
    protected AccountManager(Context context) { mAppContext = context.getApplicationContext(); }
    public static AccountManager getInstance(Context context) { return null; }
    protected void activate() {}
    protected void deactivate() {}
    protected void doActivate() {}
    protected void doDeactivate() {}
    public abstract boolean putVM2EmailStatus(boolean b, ArrayList<String> l);
    public abstract void requestGetVM2EmailStatus(boolean b);
}
