/*
 * A process-wide set of integer status codes recorded as received. add records a code, isReceived
 * tests for it and clearStatuses forgets them all.
 */
package com.valsaro.vvm.application;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class ReceivedSmsStatusManager {

	private static ReceivedSmsStatusManager sInstance;

	/**
	 * A set, so adding the same code twice changes nothing.
	 */
	private Set<Integer> mReceivedStatuses = Collections.synchronizedSet(new HashSet<Integer>());

	public static ReceivedSmsStatusManager getInstance(){
		if (sInstance == null){
			synchronized (ReceivedSmsStatusManager.class) {
				if (sInstance == null){
					sInstance = new ReceivedSmsStatusManager();
				}
			}
		}

		return sInstance;
	}

	public void add(int statusCode){
		mReceivedStatuses.add(statusCode);
	}

	public boolean isReceived(int statusCode){
		return mReceivedStatuses.contains(statusCode);
	}

	public void clearStatuses(){
		mReceivedStatuses.clear();
	}
}
