/*
 * Link span that writes a debug log and records a "Click transcript link" analytics event, then
 * lets URLSpan open the URL as usual.
 */
package com.gardeza.service.vvm.activity;

import android.text.style.URLSpan;
import android.view.View;

import com.flurry.android.FlurryAgent;
import com.gardeza.service.vvm.Log;

public class ReportURLSpan extends URLSpan {
    public ReportURLSpan(String url) {

        super(url);
    }

    @Override
    public void onClick(View widget) {

        Log.d("VVM_Analytics", "ReportLinkify.java: reportEvent Click transcript link");
        FlurryAgent.logEvent("Click transcript link");
        super.onClick(widget);
    }
}
