/*
 * Decides from stored values whether a user counts as migrated. Any one of three independent
 * checks is enough. Here rc holds recipientCount, srv holds the uri argument and st holds the
 * serialType argument.
 */
package com.valsaro.vvm.application;

class MigrationData {
    public static final String LOG_TAG = "MigrationData";
    private static final String DEFAULT_SRV = "vvm.tmomail.net";

    final String st;
    final String srv;
    final int rc;
    private int lastDeviceType = -1;

    MigrationData(String uri, int recipientCount, String serialType, int lastDeviceType) {
        srv = uri;
        rc = recipientCount;
        st = serialType;
        this.lastDeviceType = lastDeviceType;
    }

    boolean isMigratedByRc() {
        // Threshold of 3: an rc of 2 gives false, and 3 or more gives true.
        return rc >= 3;
    }

    boolean isMigratedBySrv() {
        // A null srv counts as not migrated, and so does any srv that contains DEFAULT_SRV.
        return srv != null && !srv.contains(DEFAULT_SRV);
    }

    boolean isMigratedBySt() {
        int preMigrationDeviceType = SmsController.DeviceType.PVM_AMR_FALLBACK.getDeviceTypeNotMocked();
        VVMLog.d("VVM","lastDeviceType= " + lastDeviceType + ", st= " + st);
        // st is consulted only when lastDeviceType equals the PVM_AMR_FALLBACK value. In that case
        // "R" or "N" means migrated.
        if (preMigrationDeviceType == lastDeviceType){
            VVMLog.d("VVM","user migrated by st");
            return "R".equals(st) || "N".equals(st);
        } else {
            VVMLog.d("VVM","user not migrated by st");
            return false;
        }
    }

    boolean isMigrated() {
        // Evaluated left to right with short-circuiting, so isMigratedBySt and its logging run
        // only when the first two checks fail.
        return isMigratedByRc() || isMigratedBySrv() || isMigratedBySt();
    }
}
