/*
 * Opens the recording at the intent's data URI in a MediaPlayer and starts it at once, showing a
 * comment above a share button. The player is created before the layout, so an unplayable file
 * ends the screen with only a toast. The share button wraps the same file in a FileProvider
 * content URI for other apps, and onDestroy releases the player.
 */
package com.gallalio.android.desktopnotes;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

/**
 * Plays the recording in the intent's data. NoteId names the widget whose comment is shown, and 0
 * shows the file's name instead.
 */
public class RecPlayer extends Activity {
    /**
     * Null when creation failed; onDestroy checks for that.
     */
    private MediaPlayer player;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Uri uri = getIntent().getData();
        player = MediaPlayer.create(this, uri);
        // create returns null when the file can't be opened.
        if (player == null) {
            Toast.makeText(this, R.string.cannot_play, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        setContentView(R.layout.rec_player);
        final int noteId = getIntent().getIntExtra("NoteId", 0);
        ((TextView) findViewById(R.id.comment)).setText(noteId != 0 ? RecActivity.getComment(this, noteId) : uri.getLastPathSegment());
        findViewById(R.id.share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("audio/amr");
                // uri.getPath() treats the data as a file: URI; the file must lie under a path the
                // "<package>.fileprovider" authority exposes, or getUriForFile throws
                // IllegalArgumentException.
                sendIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(RecPlayer.this,
                        getPackageName() + ".fileprovider", new File(uri.getPath())));
                // Lets the chosen app read the content URI without a storage permission of its
                // own.
                sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(Intent.createChooser(sendIntent, getString(R.string.share)));
            }
        });
        player.start();
    }

    @Override
    protected void onDestroy() {
        // Null here when onCreate ended early.
        if (player != null) {
            player.release();
        }
        super.onDestroy();
    }
}
