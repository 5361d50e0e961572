package m0;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;

/**
 * Plays the app's raw sounds with MediaPlayer. getInstance() gives the one player and
 * init(Context) must be called before any sound is played. Each play method returns null when the
 * sound cannot be played (MediaPlayer.create gives null, or any exception). The players of
 * playAlarmSound and playNotificationSound are stopped and released by their caller
 * (Common.stopSirenSound, Common.stopBeep).
 */
public class SoundPlayer {
    private static SoundPlayer instance;
    private Context context;

    private SoundPlayer() {
    }

    /**
     * synchronized so two first calls cannot create two instances.
     */
    public static synchronized SoundPlayer getInstance() {
        if (instance == null) {
            instance = new SoundPlayer();
        }
        return instance;
    }

    public void init(Context ctx) {
        // The application context is kept, so no activity is held alive by the singleton.
        context = ctx.getApplicationContext();
    }

    /**
     * The siren, on the alarm stream.
     */
    public MediaPlayer playAlarmSound(int rawId, boolean loop, boolean ignored) {
        return play(rawId, AudioAttributes.USAGE_ALARM, loop, false);
    }

    /**
     * A short sound on the notification stream.
     */
    public MediaPlayer playNotificationSound(int rawId, boolean loop, boolean ignored) {
        return play(rawId, AudioAttributes.USAGE_NOTIFICATION, loop, false);
    }

    /**
     * The same as playNotificationSound; the caller keeps no reference, so the player releases
     * itself when it ends.
     */
    public MediaPlayer playNotificationSoundAndRelease(int rawId, boolean loop, boolean ignored) {
        return play(rawId, AudioAttributes.USAGE_NOTIFICATION, loop, true);
    }

    private MediaPlayer play(int rawId, int usage, boolean loop, boolean releaseWhenDone) {
        try {
            AudioAttributes attributes = new AudioAttributes.Builder()
                    .setUsage(usage)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            // context is null before init; the resulting exception is caught and null is returned.
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            // Each player gets its own audio session.
            MediaPlayer player = MediaPlayer.create(context, rawId, attributes, audioManager.generateAudioSessionId());
            if (player == null) return null;
            player.setLooping(loop);
            // A looping player never completes, so it is never released here even with
            // releaseWhenDone; its caller must release it.
            if (releaseWhenDone && !loop) {
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.release();
                    }
                });
            }
            // Playback starts before returning, so callers get a player that is already playing.
            player.start();
            return player;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
