package com.galberia.wizkidnyimbozotempya;

/**
 * One entry of an audio cache: where its file is, whether it is downloaded, its status, and the
 * status of each of its parts.
 */
final class CacheItem {
    enum CacheItemStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    String path = "";
    boolean downloaded;
    CacheItemStatus status = CacheItemStatus.READY;
    CacheItemStatus[] parts = new CacheItemStatus[0];

    /**
     * The item of an unknown entry.
     */
    static CacheItem empty() {
        return new CacheItem();
    }
}
