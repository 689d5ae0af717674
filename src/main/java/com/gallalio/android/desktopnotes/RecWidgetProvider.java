/*
 * Home-screen widget provider for voice notes. updateWidget gets a widget's comment, colors,
 * duration and comment visibility from RecActivity's static helpers. It builds RemoteViews with a
 * flat background bitmap and a note icon tinted to the text color. Tapping the icon or title opens
 * RecPlayer on the recording path stored under "path_<id>". onUpdate runs updateWidget for each
 * id, and onDeleted has RecActivity remove each deleted widget's note; the other overrides only
 * call the superclass.
 */
package com.gallalio.android.desktopnotes;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;

import java.io.File;

public class RecWidgetProvider extends AppWidgetProvider {
    public static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        String content = RecActivity.getComment(context, appWidgetId);
        int textColor = RecActivity.getTextColor(context, appWidgetId);
        int bgColor = RecActivity.getBackgroundColor(context, appWidgetId);
        final RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.rec_appwidget);

        final long duration = RecActivity.getDuration(context, appWidgetId);
        views.setTextViewText(R.id.title, RecActivity.formatDuration(duration));
        views.setTextViewText(R.id.comment, content);
        views.setViewVisibility(R.id.comment, RecActivity.isCommentVisible(context, appWidgetId) ? View.VISIBLE : View.INVISIBLE);

        views.setTextColor(R.id.title, textColor);
        views.setTextColor(R.id.comment, textColor);

        // The background is sent as a 72x72 bitmap filled with bgColor, alpha included.
        final Bitmap bitmap = Bitmap.createBitmap(72, 72, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(bgColor);
        views.setImageViewBitmap(R.id.widget_bg, bitmap);

        final Bitmap iconNote = BitmapFactory.decodeResource(context.getResources(), R.drawable.small_note);
        // Bitmaps from decodeResource are usually immutable, so setPixel works on a mutable
        // ARGB_8888 copy and the decoded original is recycled.
        final Bitmap icon = iconNote.copy(Bitmap.Config.ARGB_8888, true);
        iconNote.recycle();
        final int width = icon.getWidth();
        final int height = icon.getHeight();
        // Tint the light pixels of the icon with the text color, keeping their alpha
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int color = icon.getPixel(x, y);
                // Only pixels whose red, green and blue all exceed 40 are tinted, so dark pixels
                // keep their own color.
                if(Color.red(color) > 40 && Color.green(color) > 40 && Color.blue(color) > 40) {
                    final int a = Color.alpha(color);
                    // Opaque pixels become textColor. Partly transparent pixels keep their alpha
                    // and take textColor's RGB, since (textColor << 8) >>> 8 clears its top byte:
                    // a = 0x80 with textColor 0xFF112233 gives 0x80112233. Fully transparent
                    // pixels are left alone.
                    if (a == 255) icon.setPixel(x, y, textColor);
                    else if(a > 0) icon.setPixel(x, y, (a << 24) + ((textColor << 8) >>> 8));
                }
            }
        }

        views.setImageViewBitmap(R.id.widget_icon, icon);

        final Intent viewIntent = new Intent(context, RecPlayer.class);
        viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // NoteId passes the widget id to RecPlayer. The data URI is the file saved under
        // path_<id>, or an empty path if none was stored.
        viewIntent.putExtra("NoteId", appWidgetId);
        viewIntent.setDataAndType(
                Uri.fromFile(new File(RecActivity.preferences(context).getString("path_" + appWidgetId, ""))),
                "audio");
        // The widget id as request code gives each widget its own PendingIntent.
        // FLAG_CANCEL_CURRENT replaces an older one so the new extras and data take effect.
        final PendingIntent pendingIntent = PendingIntent.getActivity(context,
                appWidgetId, viewIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        views.setOnClickPendingIntent(R.id.widget_icon, pendingIntent);
        views.setOnClickPendingIntent(R.id.title, pendingIntent);

        // Nothing is cached between calls; every update rebuilds the whole view set.
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }


    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        for (int appWidgetId : appWidgetIds) {
            RecActivity.removeNote(context, appWidgetId);
        }
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId);
        }
    }
}
