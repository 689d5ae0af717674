/*
 * Robolectric tests for the whole note flow: configuring a widget, drawing and tapping it,
 * removing it, the recording list, the player and the record button. Helpers build each activity
 * through setup() and seed the note preferences directly. A microphone take is faked by creating
 * the output file while the button is held. Widget broadcasts go to RecWidgetProvider, and the
 * main looper is idled so they are handled before the asserts. The counts assume each test starts
 * with no files and no preferences.
 */
package com.gallalio.android.desktopnotes;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NotesTest {
    final Application app = RuntimeEnvironment.getApplication();
    final AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(app);
    /**
     * Creates widgets bound to RecWidgetProvider and returns the views the provider last drew for
     * an id.
     */
    final ShadowAppWidgetManager widgets = shadowOf(appWidgetManager);

    SharedPreferences notes() {
        // The same file RecActivity.preferences opens; mode 0 is MODE_PRIVATE.
        return app.getSharedPreferences("com.gallalio.android.desktopnotes.RecActivity", 0);
    }

    File recording(String name) throws Exception {
        // An empty file suits the list and sharing, but MediaPlayer opens it only when play has
        // registered media info for it.
        final File file = new File(app.getFilesDir(), name);
        file.createNewFile();
        return file;
    }

    static void touch(View view, int action) {
        // Both events carry time 0, so a take's length must come from the real sleep between down
        // and up, as the duration asserts show.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    /** Holds the button for ms, writing the take's file as the microphone would. */
    static void hold(RecordButton button, long ms) throws Exception {
        touch(button, MotionEvent.ACTION_DOWN);
        // Created after the down event, while the take is open.
        new File(button.getOutputPath()).createNewFile();
        Thread.sleep(ms);
        touch(button, MotionEvent.ACTION_UP);
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    static Bitmap bitmap(View parent, int id) {
        // Reads the pixels the provider set on an ImageView; the cast assumes its drawable is a
        // BitmapDrawable.
        return ((BitmapDrawable) ((ImageView) parent.findViewById(id)).getDrawable()).getBitmap();
    }

    static RecActivity configure(int appWidgetId) {
        // setup() runs create through resume, so onPostCreate has started the banner load before
        // the test touches the screen.
        return Robolectric.buildActivity(RecActivity.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)).setup().get();
    }

    RecPlayer play(Intent intent) {
        // Registers a 2000 ms length for this URI so ShadowMediaPlayer can create a player;
        // without it, create gives null, as aFileThatCannotBePlayedEndsThePlayer shows.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, intent.getData()), new ShadowMediaPlayer.MediaInfo(2000, 0));
        return Robolectric.buildActivity(RecPlayer.class, intent).setup().get();
    }

    ListView list() {
        // A new list activity on each call, so it lists the files present right now.
        return Robolectric.buildActivity(RecordingListActivity.class).setup().get().findViewById(R.id.list);
    }

    void broadcast(Intent intent) {
        // setClass targets the provider explicitly; the broadcast waits in the queue until the
        // looper is idled.
        app.sendBroadcast(intent.setClass(app, RecWidgetProvider.class));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void configuringANoteSavesItAndDrawsTheWidget() throws Exception {
        // createWidget gives an id the provider can draw into, unlike the bare ids other tests
        // pass.
        final int id = widgets.createWidget(RecWidgetProvider.class, R.layout.rec_appwidget);
        final RecActivity activity = configure(id);
        // 1100 ms passes one second, so the title shows 0:01.
        hold((RecordButton) activity.findViewById(R.id.record), 1100);
        ((EditText) activity.findViewById(R.id.comment)).setText("buy milk");
        ((Spinner) activity.findViewById(R.id.text_color)).setSelection(2);
        activity.findViewById(R.id.save).performClick();

        assertTrue(activity.isFinishing());
        // The host needs RESULT_OK together with the same id to keep the widget.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(id, shadowOf(activity).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        final View widget = widgets.getViewFor(id);
        // The title holds the formatted duration, not the comment.
        assertEquals("0:01", text(widget, R.id.title));
        assertEquals("buy milk", text(widget, R.id.comment));
        // Spinner entry 2 must be yellow in the colors array; this assert depends on that order.
        assertEquals(Color.YELLOW, ((TextView) widget.findViewById(R.id.comment)).getCurrentTextColor());
    }

    @Test
    public void aHeldTakeOfASecondShowsItsDuration() throws Exception {
        // A bare id works because save is never pressed.
        final RecActivity activity = configure(3);
        final RecordButton button = activity.findViewById(R.id.record);
        hold(button, 1100);
        // >= because the sleep can overrun; anything up to 1999 ms still shows 0:01.
        assertTrue(button.getDuration() >= 1000);
        assertEquals("0:01", text(activity, R.id.duration));
        assertTrue(button.outputExists());
    }

    @Test
    public void theWidgetDrawsItsStoredNote() {
        final int id = widgets.createWidget(RecWidgetProvider.class, R.layout.rec_appwidget);
        notes().edit().putLong("duration_" + id, 65000).putString("comment_" + id, "call Ann")
                .putInt("textColor_" + id, Color.BLACK).putInt("backgroundColor_" + id, 0x80FFFF00).commit();
        // An update broadcast makes the provider redraw the listed ids from stored values.
        broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{id}));

        final View widget = widgets.getViewFor(id);
        // 65000 ms gives 65 s, which is 1 min 5 s, so "1:05".
        assertEquals("1:05", text(widget, R.id.title));
        assertEquals("call Ann", text(widget, R.id.comment));
        assertEquals(Color.BLACK, ((TextView) widget.findViewById(R.id.title)).getCurrentTextColor());
        // 0x80FFFF00 is half-transparent yellow; pixel (0,0) shows that the background bitmap
        // keeps its alpha.
        assertEquals(0x80FFFF00, bitmap(widget, R.id.widget_bg).getPixel(0, 0));
    }

    @Test
    public void tappingTheWidgetPlaysItsNote() throws Exception {
        final int id = widgets.createWidget(RecWidgetProvider.class, R.layout.rec_appwidget);
        // Named by the VoiceNote_<id>.amr pattern that RecActivity uses.
        final File file = recording("VoiceNote_" + id + ".amr");
        notes().edit().putString("path_" + id, file.getPath()).putString("comment_" + id, "keys").commit();
        RecWidgetProvider.updateWidget(app, appWidgetManager, id);
        // Clicking the drawn icon fires its pending intent, which the shadow records as a started
        // activity.
        widgets.getViewFor(id).findViewById(R.id.widget_icon).performClick();

        final Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(RecPlayer.class.getName(), intent.getComponent().getClassName());
        assertEquals(id, intent.getIntExtra("NoteId", 0));
        assertEquals(Uri.fromFile(file), intent.getData());
        // play registers media info, so the empty file opens and the comment is looked up by
        // NoteId.
        assertEquals("keys", text(play(intent), R.id.comment));
    }

    @Test
    public void removingTheWidgetDropsItsNoteAndFreesItsFile() throws Exception {
        // path_15 checks that removing widget 5 leaves keys that merely end in 5.
        notes().edit().putString("path_5", recording("VoiceNote_5.amr").getPath()).putString("comment_5", "x")
                .putString("path_15", "y").commit();
        // VoiceNote_6.amr has no widget key, so it counts as free.
        recording("VoiceNote_6.amr");
        final ListView list = list();
        final View row = list.getAdapter().getView(0, null, list);
        // Row 0 is VoiceNote_5.amr, which path_5 marks as in use, so its delete button is off.
        assertFalse(row.findViewById(R.id.delete).isEnabled());
        // Passes the first row back as convertView, checking that the adapter resets the delete
        // state when rebinding.
        assertTrue(list.getAdapter().getView(1, row, list).findViewById(R.id.delete).isEnabled());
        // The provider's handling of DELETED must clear widget 5's keys, as the next asserts
        // check.
        broadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 5));

        assertEquals("", RecActivity.getComment(app, 5));
        assertTrue(RecActivity.isNoteInUse(app, "15"));
        // Same adapter, row built again: with path_5 gone, the file is free.
        assertTrue(list.getAdapter().getView(0, null, list).findViewById(R.id.delete).isEnabled());
    }

    @Test
    public void theListPlaysAndDeletesRecordings() throws Exception {
        // Created out of name order to show that the list sorts.
        recording("VoiceNote_2.amr");
        final File first = recording("VoiceNote_1.amr");
        // other.txt fails the VoiceNote_ filter, hence a count of 2.
        recording("other.txt");
        final ListView list = list();
        assertEquals(2, list.getAdapter().getCount());
        final View row = list.getAdapter().getView(0, null, list);
        assertEquals("VoiceNote_1.amr", text(row, R.id.file_name));

        row.findViewById(R.id.play).performClick();
        final Intent intent = shadowOf(app).getNextStartedActivity();
        // The default of -1 shows that the list sends NoteId 0 explicitly.
        assertEquals(0, intent.getIntExtra("NoteId", -1));
        assertEquals(Uri.fromFile(first), intent.getData());

        row.findViewById(R.id.delete).performClick();
        // Delete only asks first; the file stays until the dialog's positive button is pressed.
        assertTrue(first.exists());
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs any work the confirm posted before the file and count are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(first.exists());
        // The existing adapter drops the row in place.
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void thePlayerPlaysAndSharesTheFile() throws Exception {
        final RecPlayer player = play(new Intent().setData(Uri.fromFile(recording("VoiceNote_1.amr"))));
        // player is private, so it is read by reflection to show that playback began in onCreate.
        assertTrue(((MediaPlayer) ReflectionHelpers.getField(player, "player")).isPlaying());
        assertEquals("VoiceNote_1.amr", text(player, R.id.comment));

        player.findViewById(R.id.share).performClick();
        // The chooser wraps the send intent in EXTRA_INTENT.
        final Intent send = shadowOf(player).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("audio/amr", send.getType());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        final Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        try (InputStream in = app.getContentResolver().openInputStream(stream)) {
            // The file is empty, so -1 comes at once; the read shows the provider serves the
            // shared URI.
            assertEquals(-1, in.read());
        }
    }

    @Test
    public void theBannerShowsInItsContainer() {
        // After setup, the banner flow has added exactly one view to ad_banner_container.
        final ViewGroup container = Robolectric.buildActivity(RecordingListActivity.class).setup().get()
                .findViewById(R.id.ad_banner_container);
        assertEquals(1, container.getChildCount());
    }

    @Test
    public void aShortOrCancelledTakeIsDeleted() throws Exception {
        final RecordButton button = configure(3).findViewById(R.id.record);
        // 300 ms is under the button's minimum length, so the take is deleted, the tooshort toast
        // shows and the duration resets to 0.
        hold(button, 300);
        assertEquals(app.getString(R.string.tooshort), ShadowToast.getTextOfLatestToast());
        assertFalse(button.outputExists());
        assertEquals(0, button.getDuration());

        touch(button, MotionEvent.ACTION_DOWN);
        new File(button.getOutputPath()).createNewFile();
        // A cancelled gesture also deletes the take, with its own toast.
        touch(button, MotionEvent.ACTION_CANCEL);
        assertEquals(app.getString(R.string.cancelled), ShadowToast.getTextOfLatestToast());
        assertFalse(button.outputExists());
    }

    @Test
    public void theConfigureScreenNeedsAWidgetAndARecording() {
        // No extra means an invalid id, so the screen closes as cancelled.
        final RecActivity withoutWidget = Robolectric.buildActivity(RecActivity.class).setup().get();
        assertTrue(withoutWidget.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(withoutWidget).getResultCode());

        final RecActivity activity = configure(4);
        // Id 4 has no take, so save only shows a toast and stores nothing.
        activity.findViewById(R.id.save).performClick();
        assertFalse(activity.isFinishing());
        assertEquals(app.getString(R.string.no_recording), ShadowToast.getTextOfLatestToast());
        assertFalse(RecActivity.isNoteInUse(app, "4"));
    }

    @Test
    public void theIconTakesTheTextColorAndAHiddenCommentKeepsItsPlace() {
        final int id = widgets.createWidget(RecWidgetProvider.class, R.layout.rec_appwidget);
        notes().edit().putInt("textColor_" + id, Color.RED).putBoolean("commentVisible_" + id, false).commit();
        RecWidgetProvider.updateWidget(app, appWidgetManager, id);

        final View widget = widgets.getViewFor(id);
        // INVISIBLE rather than GONE keeps the comment's space in the layout.
        assertEquals(View.INVISIBLE, widget.findViewById(R.id.comment).getVisibility());
        final Bitmap icon = bitmap(widget, R.id.widget_icon);
        // small_note: a light fill inside a dark outline, edged by half-transparent light pixels.
        assertEquals(Color.RED, icon.getPixel(24, 24));
        // The dark outline at x=9 keeps its color, so only the light pixels take the text color.
        assertEquals(0xFF202020, icon.getPixel(9, 24));
        // The edge keeps its 0x80 alpha but takes the red.
        assertEquals(0x80FF0000, icon.getPixel(8, 24));
        // The transparent corner stays transparent.
        assertEquals(Color.TRANSPARENT, icon.getPixel(0, 0));
    }

    @Test
    public void aFileThatCannotBePlayedEndsThePlayer() throws Exception {
        // Built without play, so no media info exists for the empty file and MediaPlayer.create
        // gives null.
        final RecPlayer player = Robolectric.buildActivity(RecPlayer.class,
                new Intent().setData(Uri.fromFile(recording("VoiceNote_1.amr")))).setup().get();
        assertTrue(player.isFinishing());
        assertEquals(app.getString(R.string.cannot_play), ShadowToast.getTextOfLatestToast());
    }
}
