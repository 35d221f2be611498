/*
 * Binds a list of Song objects to song_row views, reusing a recycled row when one is given.
 * Artwork comes from a MemoryCache kept per adapter and keyed by image URL. On a cache miss with a
 * non-empty URL, a new thread downloads and decodes the image, caches it and posts it back to the
 * ImageView. The URL is stored as the view's tag, so a late download is applied only if the row
 * still shows that song.
 */
package com.melnetor.m7ece41bce;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

/**
 * One row a Song: its title, its artist, and its artwork when it has an image URL.
 */
public class SongHistoryListAdapter extends ArrayAdapter<Song> {
    /**
     * Lives as long as the adapter, so artwork downloaded once is reused when rows come back into
     * view.
     */
    private final MemoryCache cache = new MemoryCache();

    public SongHistoryListAdapter(Context context, ArrayList<Song> songs) {
        super(context, R.layout.song_row, songs);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(R.layout.song_row, parent, false);
        Song song = getItem(position);

        ((TextView) row.findViewById(R.id.songTitle)).setText(song.title);
        ((TextView) row.findViewById(R.id.songArtist)).setText(song.artist);
        ImageView artwork = row.findViewById(R.id.songArtwork);
        Bitmap cached = cache.get(song.imageUrl);
        // Setting the cached value, which is null on a miss, clears any bitmap left from the song
        // a recycled row showed before.
        artwork.setImageBitmap(cached);
        artwork.setTag(song.imageUrl);
        // An empty URL never starts a download. A miss starts a new download each time getView
        // runs for that row, until the bitmap is cached.
        if (!song.imageUrl.isEmpty() && cached == null) {
            loadArtwork(artwork, song.imageUrl);
        }
        return row;
    }

    private void loadArtwork(final ImageView artwork, final String imageUrl) {
        new Thread() {
            public void run() {
                try {
                    InputStream input = new URL(imageUrl).openStream();
                    // decodeStream returns null for data it cannot decode, and that null is cached
                    // too, so later lookups see a miss and download again.
                    final Bitmap bitmap = BitmapFactory.decodeStream(input);
                    input.close();
                    cache.put(imageUrl, bitmap);
                    // post runs the update on the main thread, where views may be touched.
                    artwork.post(new Runnable() {
                        @Override
                        public void run() {
                            // The row may show another song by now.
                            if (imageUrl.equals(artwork.getTag())) {
                                artwork.setImageBitmap(bitmap);
                            }
                        }
                    });
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }
}
