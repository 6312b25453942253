/*
 * Declares one boolean check on an object and a string, with the test left to implementers.
 */
package com.ralneza.autoregistration.Util;

public interface IncrementalDataBackupRestoreChecker {
    boolean checkObjectTypeValid(Object obj, String str);
}
