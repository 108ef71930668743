package com.galberia.wizkidnyimbozotempya;

/**
 * One track of a playlist.
 */
final class AudioItem {
    final String title;
    final String description;
    /**
     * The track's audio source.
     */
    final String path;
    final String trackType;

    /**
     * The path comes first here, unlike the field order. All four arguments are strings, so
     * swapped arguments still compile.
     */
    AudioItem(String path, String title, String description, String trackType) {
        this.path = path;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }
}
