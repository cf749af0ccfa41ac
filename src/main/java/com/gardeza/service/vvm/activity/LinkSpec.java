package com.gardeza.service.vvm.activity;

/**
 * Spec information for a linkified span
 *
 */
class LinkSpec {
    String url;
    int start;
    int end;
}
