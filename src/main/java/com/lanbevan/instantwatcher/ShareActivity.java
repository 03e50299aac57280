package com.lanbevan.instantwatcher;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Sends the title that WebViewer.share() hands over to another app as one line of text, e.g.
 * "Heat (1995)  R  NF:3.9  RT:87%"; a negative score, as for a title with none, is left out.
 */
public class ShareActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        String sText = extras.getString("title") + "  " + extras.getString("mpaa") + "  NF:" + extras.getString("average_rating");
        String sRT = extras.getString("rt_score");
        if (sRT != null && !sRT.startsWith("-")) {
            sText += "  RT:" + sRT + "%";
        }

        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");
        i.putExtra(Intent.EXTRA_TEXT, sText);
        startActivity(Intent.createChooser(i, "Share"));
        finish();
    }
}
