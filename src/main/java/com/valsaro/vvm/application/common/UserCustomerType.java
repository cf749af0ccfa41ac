/*
 * The customer types a user can be classified as, with NOT_AVAILABLE as the unknown value.
 */
package com.valsaro.vvm.application.common;

public enum UserCustomerType {
    NOT_AVAILABLE,
    T_MOBILE,
    SPRINT_XP
}
