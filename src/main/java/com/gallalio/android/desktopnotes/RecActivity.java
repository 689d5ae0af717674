/*
 * Lets the user record a voice note for a widget being placed and pick its comment and colors. On
 * Save, it writes everything to one SharedPreferences file and redraws the widget through
 * RecWidgetProvider. The RecordButton records into VoiceNote_<id>.amr in the files dir and reports
 * each take's length, which the duration label shows. The static methods read and drop that stored
 * note for the provider, the player and the list. isNoteInUse ties a recording to a widget by its
 * path_ key.
 */
package com.gallalio.android.desktopnotes;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.Locale;

/**
 * Configure screen of a note widget. Records the note and stores its comment, colors and comment
 * visibility under "<name>_<widget id>" keys, which the static getters read back.
 */
public class RecActivity extends BaseActivity {
    /**
     * Name of the preferences file shared by all widgets; NotesTest opens the same name directly.
     */
    private static final String PREFS_NAME = "com.gallalio.android.desktopnotes.RecActivity";
    /**
     * Id from the host's configure intent; it is part of every key and of the recording's file
     * name.
     */
    private int appWidgetId;
    private RecordButton recordButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Leaving before Save cancels the widget.
        setResult(RESULT_CANCELED);
        setContentView(R.layout.rec_activity);
        // A launch without the extra gets INVALID_APPWIDGET_ID and ends at once, still carrying
        // RESULT_CANCELED.
        appWidgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
            return;
        }
        final TextView durationView = findViewById(R.id.duration);
        recordButton = findViewById(R.id.record);
        // One file per widget id, so recording again for the same widget writes to the same file.
        recordButton.setOutputPath(new File(getFilesDir(), "VoiceNote_" + appWidgetId + ".amr").getPath());
        // Receives a take's length in ms; for example 1100 ms shows as 0:01.
        recordButton.setDurationListener(new RecordButton.DurationListener() {
            @Override
            public void onDurationOK(long duration) {
                durationView.setText(formatDuration(duration));
            }
        });
        // One adapter feeds both spinners, so each entry must be text Color.parseColor accepts,
        // since selectedColor parses the shown item.
        final ArrayAdapter<CharSequence> colors = ArrayAdapter.createFromResource(this, R.array.colors, android.R.layout.simple_spinner_item);
        ((Spinner) findViewById(R.id.text_color)).setAdapter(colors);
        final Spinner backgroundColor = (Spinner) findViewById(R.id.background_color);
        backgroundColor.setAdapter(colors);
        // The last color is translucent.
        backgroundColor.setSelection(colors.getCount() - 1);
        findViewById(R.id.save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    private void save() {
        // Without a file there is nothing to play, so the screen stays open and keeps its CANCELED
        // result.
        if (!recordButton.outputExists()) {
            Toast.makeText(this, R.string.no_recording, Toast.LENGTH_SHORT).show();
            return;
        }
        // Keys are name_<id>; removeNote depends on this suffix.
        final String id = Integer.toString(appWidgetId);
        // commit writes synchronously, so updateWidget below already reads the new values.
        preferences(this).edit()
                .putString("path_" + id, recordButton.getOutputPath())
                .putLong("duration_" + id, recordButton.getDuration())
                .putString("comment_" + id, ((EditText) findViewById(R.id.comment)).getText().toString())
                .putInt("textColor_" + id, selectedColor(R.id.text_color))
                .putInt("backgroundColor_" + id, selectedColor(R.id.background_color))
                .putBoolean("commentVisible_" + id, ((CheckBox) findViewById(R.id.comment_visible)).isChecked())
                .commit();
        // The provider draws the widget from the values just committed.
        RecWidgetProvider.updateWidget(this, AppWidgetManager.getInstance(this), appWidgetId);
        // RESULT_OK with the same id tells the host to keep the widget.
        setResult(RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId));
        finish();
    }

    private int selectedColor(int spinnerId) {
        // Parses the spinner's shown text, a color name or #RRGGBB/#AARRGGBB; text parseColor does
        // not know throws IllegalArgumentException.
        return Color.parseColor(((Spinner) findViewById(spinnerId)).getSelectedItem().toString());
    }

    /**
     * Every getter and removeNote reopen this file; MODE_PRIVATE keeps it to this app.
     */
    static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    public static String getComment(Context context, int appWidgetId) {
        // An unset or removed note gives an empty comment.
        return preferences(context).getString("comment_" + appWidgetId, "");
    }

    public static int getTextColor(Context context, int appWidgetId) {
        // Defaults cover a widget with no stored note: white text here.
        return preferences(context).getInt("textColor_" + appWidgetId, Color.WHITE);
    }

    public static int getBackgroundColor(Context context, int appWidgetId) {
        // A transparent background.
        return preferences(context).getInt("backgroundColor_" + appWidgetId, Color.TRANSPARENT);
    }

    public static long getDuration(Context context, int appWidgetId) {
        // 0 ms, which formatDuration shows as 0:00.
        return preferences(context).getLong("duration_" + appWidgetId, 0);
    }

    public static boolean isCommentVisible(Context context, int appWidgetId) {
        // And a visible comment.
        return preferences(context).getBoolean("commentVisible_" + appWidgetId, true);
    }

    /**
     * Minutes and zero-padded seconds. For example, 65000 ms gives "1:05".
     */
    public static String formatDuration(long duration) {
        // Integer division drops the milliseconds, so 1999 ms still gives 0:01; Locale.US keeps
        // ASCII digits.
        final long seconds = duration / 1000;
        // Minutes are not capped: 3600000 ms gives "60:00".
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * Drops every setting of this widget id. The recording file stays, so the list can delete it.
     */
    public static void removeNote(Context context, int appWidgetId) {
        // One editor gathers all removals; they take effect only at apply, so the loop below reads
        // the map unchanged.
        final SharedPreferences.Editor editor = preferences(context).edit();
        for (String key : preferences(context).getAll().keySet()) {
            // Id 5 matches "comment_5" but not "path_15", because the underscore is part of the
            // suffix.
            if (key.endsWith("_" + appWidgetId)) {
                editor.remove(key);
            }
        }
        // apply writes to disk in the background, while reads through the preferences see the
        // removal at once.
        editor.apply();
    }

    public static boolean isNoteInUse(Context context, String noteId) {
        // Takes the id as text, so it must match Integer.toString exactly: "15", not "015".
        return preferences(context).contains("path_" + noteId);
    }
}
