/*
 * Checks the About and Help pages reached from the More menu. About is loaded into its WebView as
 * base64 HTML data and compared with the bundled asset after its version placeholder is filled in.
 * Help is loaded by asset URL, and a German tablet falls back to the English tablet pages.
 */
package com.obtera.ds.tytan;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.util.Base64;
import android.webkit.WebView;

import com.obtera.ds.tytangps.za.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

/**
 * Builds on the shared app test base, so each test starts from a fresh app and stored van and its
 * activity is closed afterwards.
 */
public class AboutHelpTest extends AppUserTestBase {

    @Test
    public void aboutAndHelpShowTheirPagesAndAboutShowsTheTermsOfUse() throws IOException {
        startWithVan();
        // The page is the asset with the %version_name% placeholder replaced by the app version
        // 1.0.0.
        assertEquals(asset("about-en/about.html").replace("%version_name%", "1.0.0"), openAbout());

        click(R.id.button_about_terms_of_use);
        AlertDialog terms = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(MainActivity.instance.getString(R.string.STR_TERMS_OF_USE_TITLE), shadowOf(terms).getTitle());
        assertEquals(MainActivity.instance.getString(R.string.STR_TERMS_OF_USE_INFO), shadowOf(terms).getMessage());
        // The negative button closes the terms dialog before the More menu is used again.
        terms.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        // Help is not loaded as data; only its asset URL is recorded.
        assertEquals("file:///android_asset/help-en/help.html", openHelp());
    }

    @Test
    public void aTabletInALanguageWithoutPagesGetsTheEnglishTabletPages() throws IOException {
        // The xlarge qualifier makes the device a tablet before the activity starts.
        RuntimeEnvironment.setQualifiers("xlarge");
        startWithVan();
        click(R.id.imageView_button5_More);
        // The language button is on the screen that this row opens.
        clickText(MainActivity.instance.getString(R.string.STR_BATTERY_OPTIMIZATIONS_SETTINGS_TITLE));
        click(R.id.button_language);
        clickText(MainActivity.instance.getString(R.string.STR_LANG_GERMAN));
        // Choosing German does not change which pages are shown; the English tablet variant is
        // loaded.
        assertEquals(asset("about-en/about_tablets.html").replace("%version_name%", "1.0.0"), openAbout());
        assertEquals("file:///android_asset/help-en/help_tablets.html", openHelp());
    }

    String openAbout() {
        click(R.id.imageView_button5_More);
        clickText(MainActivity.instance.getString(R.string.label_about));
        // Only the latest load counts, so this reads the page that the tap just opened.
        ShadowWebView.LoadData page = shadowOf((WebView) MainActivity.instance.findViewById(R.id.webView_about)).getLastLoadData();
        assertEquals("text/html", page.mimeType);
        assertEquals("base64", page.encoding);
        // The base64 data is decoded and read as UTF-8, the same charset asset() uses, so the two
        // texts compare byte for byte.
        return new String(Base64.decode(page.data, Base64.DEFAULT), StandardCharsets.UTF_8);
    }

    String openHelp() {
        click(R.id.imageView_button5_More);
        clickText(MainActivity.instance.getString(R.string.label_help));
        // Returns the URL of the help page rather than its contents.
        return shadowOf((WebView) MainActivity.instance.findViewById(R.id.webView_help)).getLastLoadedUrl();
    }

    static String asset(String path) throws IOException {
        // The try-with-resources block closes the asset stream even when a read fails.
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Copies the whole stream, so the returned string is the asset's full text.
            in.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        }
    }
}
