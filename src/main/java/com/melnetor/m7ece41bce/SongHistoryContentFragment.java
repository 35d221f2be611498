/*
 * Shows recently played tracks in a list that is fetched again from the History endpoint each time
 * the fragment resumes. The fetch and JSON parsing run on a plain background thread. The parsed
 * rows are then swapped into the songs list on the UI thread, and the adapter, which holds that
 * same list, is told to redraw.
 */
package com.melnetor.m7ece41bce;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SongHistoryContentFragment extends Fragment{
    View v;
    Activity activity;
    ArrayList<Song> songs = new ArrayList<Song>();
    SongHistoryListAdapter songHistoryListAdapter;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // activity is needed later for runOnUiThread, and it stays null if the host context is not
        // an Activity.
        if (context instanceof Activity){
            this.activity = (Activity) context;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        v = inflater.inflate(R.layout.song_history, container, false);

        initListView();

        return v;
    }

    @Override
    public void onResume() {
        Log.d("RESUMING", "RESUMING");
        // This runs on every resume, not only the first, so coming back to the screen refreshes
        // the list; each call starts a new thread.
        getHistory();
        super.onResume();
    }

    private void initListView() {
        // The adapter is given the songs list itself, so changing that list and then calling
        // notifyDataSetChanged is how new rows appear.
        songHistoryListAdapter = new SongHistoryListAdapter(v.getContext(), songs);
        ((ListView)v.findViewById(R.id.lvMain)).setAdapter(songHistoryListAdapter);
    }

    private void getHistory() {
        (new Thread() {
            public void run() {
                JSONObject history = APIManager.getDataFromServer("History");
                ConfigSingleton config = ConfigSingleton.getInstance();

                if (history != null) {
                    try {
                        JSONArray tracks = history.getJSONArray("tracks");
                        // The rows are read into a list of their own and swapped in on the UI
                        // thread, so a failed fetch or missing key keeps the previous rows.
                        final ArrayList<Song> fetched = new ArrayList<Song>();
                        for (int i = 0; i < tracks.length(); i++) {

                            JSONObject track = tracks.getJSONObject(i);

                            String title = "";
                            String artist = "";
                            // Same split as the now-playing poller.
                            if (!track.getString("title").contains(" - ")) {
                                title = track.getString("title");
                            } else {
                                String[] info = track.getString("title").split(" - ");
                                title = info[1];
                                artist = info[0];
                            }

                        // The thumbnail artwork URL is kept only when live; otherwise the row has
                        // no image URL. The big image URL and the time are always left empty here.
                        if(config.getLive()){
                            fetched.add(new Song(
                                    title,
                                    artist,
                                    track.getString("artwork_url"),
                                    "",
                                    ""
                            ));
                        }else{
                            fetched.add(new Song(
                                    title,
                                    artist,
                                    "",
                                    "",
                                    ""
                            ));
                        }
                        }

                        // ListView data has to change on the UI thread, so the clear, refill and
                        // notify are done together inside this Runnable.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                songs.clear();
                                songs.addAll(fetched);
                                songHistoryListAdapter.notifyDataSetChanged();
                            }
                        });
                    } catch (JSONException e) {
                        // The error is only printed; nothing retries until the next resume.
                        e.printStackTrace();
                    }


                }
            }
        }).start();
    }
}
