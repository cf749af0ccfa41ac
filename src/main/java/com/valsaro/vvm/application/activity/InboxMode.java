/*
 * Two inbox kinds as enum constants: main and restored.
 */
package com.valsaro.vvm.application.activity;

public enum InboxMode {
	INBOX_TYPE_MAIN,
	INBOX_TYPE_RESTORED
}
