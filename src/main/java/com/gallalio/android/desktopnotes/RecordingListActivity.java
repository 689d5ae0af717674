/*
 * Shows the files dir's voice-note recordings in a list. It rebuilds the adapter in onResume, so
 * files recorded or deleted elsewhere appear on return.
 */
package com.gallalio.android.desktopnotes;

import android.os.Bundle;
import android.widget.ListView;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Launcher screen. Lists every recording in the files dir, in name order, refreshed on each resume.
 */
public class RecordingListActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recording_list);
    }

    @Override
    protected void onResume() {
        super.onResume();
        final File[] files = getFilesDir().listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                // Only names starting with VoiceNote_ pass, so other files stay out of the list.
                return name.startsWith("VoiceNote_");
            }
        });
        final List<File> list = new ArrayList<>(Arrays.asList(files));
        // File compares by path text, so VoiceNote_10.amr sorts before VoiceNote_2.amr.
        Collections.sort(list);
        ((ListView) findViewById(R.id.list)).setAdapter(new RecordingListAdapter(this, list));
    }
}
