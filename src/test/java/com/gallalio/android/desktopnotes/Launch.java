/*
 * A Robolectric run that renders the launcher screen with native graphics and writes it to a PNG,
 * to look at rather than to assert. It seeds one recording and builds the activity through its
 * full lifecycle. It then prints each row's file name and draws the decor view into a bitmap of
 * its laid-out size.
 */
package com.gallalio.android.desktopnotes;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as the launcher does, prints the recordings listed and saves the screen to
 * target/launch.png: mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    @Test
    public void start() throws Exception {
        // An empty VoiceNote_1.amr is enough for one row, since the list filters by name only.
        new File(RuntimeEnvironment.getApplication().getFilesDir(), "VoiceNote_1.amr").createNewFile();
        final RecordingListActivity activity = Robolectric.buildActivity(RecordingListActivity.class).setup().get();
        final ListView list = activity.findViewById(R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            // Builds each row through the adapter rather than reading the ListView's children.
            System.out.println(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.file_name)).getText());
        }
        final View screen = activity.getWindow().getDecorView();
        final Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory, so target/ must already exist,
        // as it does under Maven.
        try (FileOutputStream out = new FileOutputStream("target/launch.png")) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
