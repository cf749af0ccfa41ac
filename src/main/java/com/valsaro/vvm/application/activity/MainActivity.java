/*
 * Declares MainActivity as a BaseMainActivity subclass adding no members.
 */
package com.valsaro.vvm.application.activity;

public class MainActivity extends BaseMainActivity {

}
