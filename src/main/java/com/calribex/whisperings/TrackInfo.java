package com.calribex.whisperings;

/**
 * Plain holder for a track's title and URL; both start as null.
 */
class TrackInfo {
    String title;
    String url;
}
