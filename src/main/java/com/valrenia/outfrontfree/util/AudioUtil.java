/*
 * Plays a short sound once: tone 0 picks the low clip and any other value the high one. The player
 * releases itself when playback completes. Any exception, including one from a player that could
 * not be created, is swallowed, so a failed beep is silent.
 */
package com.valrenia.outfrontfree.util;

import android.content.Context;
import android.media.MediaPlayer;

import com.valrenia.outfrontfree.R;

/**
 * Util class for interacting with audio
 */

public class AudioUtil
{


    public static void beep(int tone, Context context)
    {

        try
        {
            MediaPlayer mediaPlayer;

            if (tone == 0)
                mediaPlayer = MediaPlayer.create(context, R.raw.low);
            else
                mediaPlayer = MediaPlayer.create(context, R.raw.high);

            mediaPlayer.setLooping(false);
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
            {
                @Override
                public void onCompletion(MediaPlayer mp)
                {
                    mp.release();
                }
            });
            mediaPlayer.start();

        } catch (Exception e)
        {
            // Playback failures are ignored
        }

    }


}
