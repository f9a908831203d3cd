package com.android.vending.licensing;

/**
 * Stand-in for the store's licence checker: the app declares one but calls none of its members.
 */
public class LicenseChecker {
}
