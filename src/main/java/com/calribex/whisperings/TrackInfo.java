package com.calribex.whisperings;

/**
 * Plain holder for an artwork search result's artwork URL and artist name; both start as null.
 */
class TrackInfo {
    String artworkUrl;
    String artistName;
}
