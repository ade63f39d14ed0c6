package com.millennialmedia.android;

/**
 * Stand-in for the Millennial Media ad handed to request listeners; the stand-in's ad view is one.
 */
public interface MMAd {
}
