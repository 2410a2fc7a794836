/*
 * Plays full screen the URI given in the "path" extra, starting at once. Taps on the overlay view
 * switch between pause and play and show the play button only while paused.
 */
package com.lansarex.chongwu.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;
import android.widget.VideoView;

import com.lansarex.chongwu.R;
import com.lansarex.chongwu.base.BaseActivity;

public class VideoActivity extends BaseActivity {

    VideoView videoView;

    /**
     * The path string goes into the "path" extra, which onCreate parses as a URI.
     */
    public static void start(Context context, String path)
    {
        Intent intent = new Intent(context, VideoActivity.class);
        intent.putExtra("path", path);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set before setContentView so the video opens without the status bar.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN ,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_video);

        videoView = findViewById(R.id.video_view);

        final View playButton = findViewById(R.id.play);

        // Any Throwable while parsing the extra, setting the URI or starting playback shows a
        // toast and closes the screen.
        try{
            Uri uri = Uri.parse(getIntent().getStringExtra("path"));
            videoView.setVideoURI(uri);
            videoView.start();
        }
        catch (Throwable ex)
        {
            ex.printStackTrace();
            Toast.makeText(this, "请稍后", Toast.LENGTH_SHORT).show();
            finish();
        }


        findViewById(R.id.empty_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Pausing shows the play button and resuming hides it, so the button is visible
                // only while playback is paused.
                if (videoView.isPlaying())
                {
                    videoView.pause();
                    playButton.setVisibility(View.VISIBLE);
                }
                else
                {
                    videoView.start();
                    playButton.setVisibility(View.GONE);
                }
            }
        });
    }

    public void clickBack(View v)
    {
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }
}
