/*
 * Shows the about screen: puts the app's version name into the first text, fills two more texts,
 * and makes two views open links kept as string resources in an app that handles a view intent, or
 * shows a short toast when no app can.
 */
package ru.torvalix.torvalix;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

public class AboutActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_activity);

        // Stays empty when the package lookup fails, so the about text is still shown, only
        // without a version.
        String version = "";
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        ((TextView) findViewById(R.id.about_text)).setText(getString(R.string.aboutText, version));
        ((TextView) findViewById(R.id.about_text1)).setText(R.string.aboutText1);
        ((TextView) findViewById(R.id.about_text2)).setText(R.string.aboutText2);

        findViewById(R.id.about_for_copyright).setOnClickListener(v -> openLink(R.string.forCopyrightLink));
        findViewById(R.id.about_privacy_policy).setOnClickListener(v -> openLink(R.string.privacyPolicyLink));
    }

    /**
     * link is a string resource id; it is turned into the URL text here and parsed.
     */
    private void openLink(int link) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(link))));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.openActivityError, Toast.LENGTH_SHORT).show();
        }
    }
}
