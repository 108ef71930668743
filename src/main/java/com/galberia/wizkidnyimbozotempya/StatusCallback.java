package com.galberia.wizkidnyimbozotempya;

/**
 * Implemented by what keeps an audio cache; its listener hears of each status change of an entry.
 */
interface StatusCallback {
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheItemStatus status);
    }
}
