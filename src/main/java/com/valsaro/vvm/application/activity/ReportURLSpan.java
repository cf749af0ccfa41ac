/*
 * Wraps the platform URL span so that a click is first written to the debug log under an analytics
 * tag and sent as an external event, after which the inherited handler opens the link.
 */
package com.valsaro.vvm.application.activity;

import android.text.style.URLSpan;
import android.view.View;

import com.valsaro.vvm.application.ExternalLogger;
import com.valsaro.vvm.application.VVMLog;

/**
 * Logs a click on a transcript link before opening it.
 */
public class ReportURLSpan extends URLSpan {
     public ReportURLSpan(String url) {
          super(url);
     }
     
     public void onClick(View view) {
          VVMLog.d("VVM_Analytics", "ReportLinkify.java: reportEvent Click transcript link");
          ExternalLogger.logEvent("Click transcript link");	
          super.onClick(view);
     }
}
