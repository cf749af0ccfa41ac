/*
 * Callback delivering a result of type T, or a failure's exception.
 */
package com.valsaro.vvm.application.permissions;

public interface ResultListener<T> {
    public void onResult(T result);

    public void onException(Exception e);
}
