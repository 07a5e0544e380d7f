/*
 * Smoke test of the app's start: once the service and Dashboard are up it walks the window's view
 * tree, printing every visible text and the texts of asset pages shown in web views, then lays the
 * window out at 1080 by 1920 and saves it as a PNG. Native graphics mode makes the Canvas draw
 * real pixels for the image. The only assertion is that some text was found.
 */
package com.valrenia.outfrontfree;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.valrenia.outfrontfree.view.dashboard.Dashboard;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start (README): OutFrontApp is created, the host starts its service, Dashboard is
 * launched against the server stand-in; the texts on screen are printed and the window is
 * written to target/start/dashboard.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        AppHost.startService();
        Dashboard dashboard = AppHost.launch(new Intent(RuntimeEnvironment.getApplication(), Dashboard.class));
        // The condition already holds, so this just drains the main looper once.
        AppHost.waitFor(() -> true);

        View root = dashboard.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        System.out.println("On screen:");
        texts.forEach(t -> System.out.println("  " + t));

        // The decor view is measured and laid out by hand at a fixed phone-sized frame, since no
        // real window sizes it here.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start/dashboard.png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window: " + png.getPath());
        assertTrue(!texts.isEmpty());
    }

    static void collect(View view, List<String> texts) throws Exception {
        // A hidden or gone view skips its whole subtree, children included.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) texts.add(((TextView) view).getText().toString());
        String url = view instanceof WebView ? ((WebView) view).getUrl() : null;
        if (url != null) {
            texts.add("[page " + url + "]");
            // Robolectric's WebView draws nothing: the texts of a page from the app's assets are read here
            if (url.startsWith("file:///android_asset/")) {
                // 22 is the length of the asset-URL prefix, leaving the path inside assets.
                try (InputStream in = view.getContext().getAssets().open(url.substring(22))) {
                    // The backreference makes each script or style block end at its own closing
                    // tag; (?s) lets the match span lines.
                    String html = new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceAll("(?s)<(script|style).*?</\\1>", "");
                    // Splitting on tags leaves the text between them; whitespace-only pieces are
                    // dropped.
                    for (String text : html.split("<[^>]*>")) if (!text.isBlank()) texts.add("  " + text.trim());
                }
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
