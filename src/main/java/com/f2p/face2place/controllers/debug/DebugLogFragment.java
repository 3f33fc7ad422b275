/*
 * Shows DebugLogsManager's entries last-to-first and refreshes them about once a second. Each
 * load() schedules a one-shot Timer, which posts the next load() to the main-thread Handler. The
 * chain stops while the fragment is inactive or when AutoUpdate.isStarted is false, and
 * active(true) restarts it. Share writes every entry to a file under filesDir/debug and sends it
 * through a chooser. Delete clears the manager.
 */
package com.f2p.face2place.controllers.debug;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.f2p.face2place.R;
import com.f2p.face2place.classes.AutoUpdate;
import com.f2p.face2place.classes.Components;
import com.f2p.face2place.classes.FileProvider;
import com.f2p.face2place.classes.UniversalFragment;
import com.f2p.face2place.handlers.adapters.debug.DebugLogsAdapter;
import com.f2p.face2place.managers.debug.DebugLogsManager;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

public class DebugLogFragment extends UniversalFragment {

    private DebugLogsAdapter debugLogsAdapter;
    private RecyclerView recyclerView;
    private View view;
    private Toolbar toolbar;
    private ImageView delete_button;
    private ImageView share_button;
    /**
     * Created with the fragment, so Timer callbacks, which run on the timer's own thread, can post
     * load() back to this handler's thread for adapter updates.
     */
    final Handler handler = new Handler();
    /**
     * A new one-shot Timer is created by each add_timer call; active(false) cancels the current
     * one.
     */
    public Timer timer;
    Boolean isInBackground = false;
    /**
     * Despite the name, this becomes true on the first deactivation. From then on, active(true)
     * reloads, while the very first load comes from initRecyclerView.
     */
    Boolean isLoaded = false;

    ArrayList<DebugLogsManager.DebugLogs> logs = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_debug_log, null);

        toolbar = view.findViewById(R.id.toolbar);
        navigation_controller.setSupportActionBar(toolbar);
        Objects.requireNonNull(navigation_controller.getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        Objects.requireNonNull(navigation_controller.getSupportActionBar()).setDisplayShowTitleEnabled(false);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                navigation_controller.onBackPressed();
            }
        });

        toolbar.setPadding(0, Components.getTopInset(navigation_controller), 0, 0);

        initRecyclerView();

        share_button = view.findViewById(R.id.share_button);
        share_button.setOnClickListener(this::share);

        delete_button = view.findViewById(R.id.delete_button);
        delete_button.setOnClickListener(this::delete);

        // Any earlier export is removed when the screen opens, along with the directory itself;
        // share recreates it.
        File dir = new File(requireContext().getFilesDir(), "debug");
        deleteRecursive(dir);

        return view;
    }

    void deleteRecursive(File fileOrDirectory) {
        // Children are deleted first because File.delete fails on a non-empty directory.
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles())
                deleteRecursive(child);

        fileOrDirectory.delete();
    }

    private void delete(View view) {
        DebugLogsManager.removeAll();
    }

    private void share(View view) {
        // With no entries, nothing is written and no chooser opens.
        if (DebugLogsManager.size() == 0) return;

        String shares = "Всего: " + DebugLogsManager.size() + "\n" + "\n" + "\n";

        List<DebugLogsManager.DebugLogs> logs = DebugLogsManager.get();

        for (DebugLogsManager.DebugLogs log : logs) {
            Calendar calendar = Calendar.getInstance();
            // Each entry's millisecond date is shown in the default time zone as a 19-character
            // "yyyy-MM-dd HH:mm:ss" stamp, followed by its link on the same line.
            SimpleDateFormat dateFormatLocal = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", new Locale("ru", "RU"));
            calendar.setTimeInMillis(log.getDate());

            shares += String.format("%s %s\n", dateFormatLocal.format(calendar.getTime()), log.getLink());
            shares += log.getContent() + "\n";
            shares += "Params: " + log.getParams() + "\n" + "\n";
        }

        File dir = new File(requireContext().getFilesDir(), "debug");
        if (!dir.exists()) {
            // A single mkdir is enough because filesDir already exists.
            dir.mkdir();
        }

        try {

            File logFile = new File(dir, "debug_logs.log");
            // FileWriter without the append flag truncates, so the same file name is overwritten
            // on every share.
            FileWriter fileWriter = new FileWriter(logFile);
            fileWriter.append(shares);
            fileWriter.flush();
            fileWriter.close();

            // The file is handed over as a content URI instead of a file path. The read-grant flag
            // below lets the receiving app open it.
            Uri path = FileProvider.getUriForFile(requireContext(), "com.f2p.face2place.FileProvider", logFile);
            Intent fileIntent = new Intent(Intent.ACTION_SEND);
            fileIntent.setType("text/*");
            fileIntent.putExtra(Intent.EXTRA_STREAM, path);
            fileIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(fileIntent, "Поделиться логом"));

        } catch (Exception ex) {

        }
    }

    /**
     * Returns a new list and leaves the input unchanged; for example, [a, b, c] gives [c, b, a].
     */
    public static <T> ArrayList<T> reverse(final ArrayList<T> list) {
        final int length = list.size();
        final ArrayList<T> result = new ArrayList<T>(length);
        for (int i = length - 1; i >= 0; --i) {
            result.add(list.get(i));
        }
        return result;
    }

    public void load() {
        logs = DebugLogsManager.get();
        // The last entry of the manager's list ends up at adapter position 0.
        debugLogsAdapter.setItems(reverse(logs));
        add_timer();
    }

    public void add_timer() {
        // With either condition true, no timer is created, so the list stays a snapshot until
        // load() is called again.
        if ((isInBackground) || (!AutoUpdate.isStarted)) return;
        timer = new Timer(false);

        TimerTask doAsyncTask = new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {

                    @Override
                    public void run() {
                        load();
                    }
                });
            }
        };

        // Runs once after 1000 ms. Because load() calls add_timer again, the chain repeats as
        // load, then 1 s, then the handler, then load.
        timer.schedule(doAsyncTask,1000);
    }

    public void up() {
        // Position 0 holds the manager's last entry, because of the reversal in load().
        if ((recyclerView != null) && (recyclerView.getLayoutManager() != null)) recyclerView.getLayoutManager().smoothScrollToPosition(recyclerView, new RecyclerView.State(), 0);
    }

    private void initRecyclerView() {
        recyclerView = view.findViewById(R.id.recyclerView);
        // The fixed size, a cache of 20 item views and drawing cache are view performance settings
        // and do not affect what is shown.
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemViewCacheSize(20);
        recyclerView.setDrawingCacheEnabled(true);

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        debugLogsAdapter = new DebugLogsAdapter();
        recyclerView.setAdapter(debugLogsAdapter);

        // The first fetch happens at view creation and also starts the polling chain.
        load();
    }


    @Override
    public void active(Boolean bool) {
        if (bool) {
            isInBackground = false;
            if (isLoaded) {
                load();
            }
        } else {
            isInBackground = true;
            isLoaded = true;
            // The null check covers the case where add_timer returned early and no timer was ever
            // created.
            if (timer != null) timer.cancel();
        }
    }

}
