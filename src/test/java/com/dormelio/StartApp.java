/*
 * Renders the soundboard offscreen with Robolectric's native graphics once its list has content
 * and reports what it shows on standard output.
 */
package com.dormelio;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The start command (see README): opens the soundboard as the launcher would, prints its title
 * bar and every row of its list, and writes a screenshot of its window to target/soundboard.png.
 * Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws IOException {
        Host host = new Host();
        Audioplayer_1605877251_619a831663 activity = host.launch();
        RecyclerView list = activity.findViewById(R.id.recycler);
        // The result of await is not checked, so if the list never fills the run goes on and
        // prints whatever rows exist.
        host.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        View window = activity.getWindow().getDecorView();
        // EXACTLY specs fix the window at 720 by 1280, the same size as the bitmap below, so the
        // drawing fills the image.
        window.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        window.layout(0, 0, 720, 1280);
        System.out.println("Title bar: " + activity.getSupportActionBar().getTitle());
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println("Row " + (i + 1) + ": " + ((TextView) row.findViewById(R.id.row_title)).getText()
                    + " - " + ((TextView) row.findViewById(R.id.row_description)).getText());
        }
        // ARGB_8888 keeps full colour and alpha; PNG output is lossless, so the quality of 100 has
        // no effect on it.
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/soundboard.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/soundboard.png");
        host.close();
    }
}
