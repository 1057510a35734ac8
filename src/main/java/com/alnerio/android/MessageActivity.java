/*
 * Displays the message screen layout; onCreate stores the shared application object and looks up
 * the title and message text views, whose text stays as the layout defines it.
 */
package com.alnerio.android;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class MessageActivity extends Activity {
    private static final String TAG = MessageActivity.class.getSimpleName();

    private EkoAndroid applicationBase;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        applicationBase = (EkoAndroid)getApplicationContext();

        // load view
        setContentView(R.layout.message_screen);

        // get TextViews
        TextView title = (TextView)findViewById(R.id.message_screen_title);
        TextView message = (TextView)findViewById(R.id.message_screen_message);
    }

}
