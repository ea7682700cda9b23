package com.mopub.mobileads;

/**
 * Stand-in for the MoPub SDK's error codes (an ad service that can't be had): the stand-in never fails.
 */
public enum MoPubErrorCode {
}
