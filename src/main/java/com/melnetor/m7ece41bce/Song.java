/*
 * A plain holder for one history row; the constructor takes time last, after both image URLs.
 */
package com.melnetor.m7ece41bce;

public class Song {
    String title;
    String artist;
    String time;
    String imageUrl;
    String bigImageUrl;

    Song(String title, String artist, String imageUrl,String bigImageUrl, String time) {
        this.title = title;
        this.artist = artist;
        this.time = time;
        this.imageUrl = imageUrl;
        this.bigImageUrl = bigImageUrl;
    }
}
