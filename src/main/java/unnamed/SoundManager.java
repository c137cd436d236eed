/*
 * Keeps one prefetched MMAPI Player per resource name in the players table and plays, stops and
 * frees them by name. One clip can be marked as currentSound. playSound and stopAll leave that
 * clip running while they stop and rewind the others, and it plays at the lower volume. stopSound
 * and resumeSound pause and restart that clip. The enabled flag is static, so it is shared by
 * every instance; GameCanvas sets it from the saved settings before any sound is played.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Sound utility supporting one-shot and background clips.
 */
public final class SoundManager
{

    private static String WAV_MIME = "audio/x-wav";
    private static String MP3_MIME = "audio/mp3";
    private static String MIDI_MIME = "audio/midi";
    private static int VOLUME_HIGH = 25;
    private static int VOLUME_LOW = 20;
    private Hashtable players;
    private String currentSound;
    private static boolean enabled = true;
    private boolean currentlyPlaying;

    public SoundManager()
    {
        currentSound = null;
        currentlyPlaying = false;
        players = new Hashtable();
    }

    /**
     * A null or already-loaded name does nothing. Without a payload the clip is read from the
     * classpath, and a leading slash is added, so "hit.wav" becomes "/hit.wav". A missing resource
     * or any exception leaves nothing stored.
     */
    public final void loadSound(String resourceName, byte[] payload, boolean asCurrent)
    {
        if (resourceName == null || players.containsKey(resourceName))
        {
            return;
        }
        InputStream inputStream = null;
        ByteArrayInputStream byteStream = null;
        try
        {
            if (payload == null)
            {
                String path = resourceName.charAt(0) != '/' ? (new StringBuffer().append("/").append(resourceName)).toString() : resourceName;
                inputStream = getClass().getResourceAsStream(path);
                if (inputStream == null)
                {
                    return;
                }
            } else
            {
                byteStream = new ByteArrayInputStream(payload);
            }
            Player player = Manager.createPlayer(payload == null ? inputStream : byteStream, mimeTypeFor(resourceName));
            player.prefetch();
            player.realize();
            players.put(resourceName, player);
            if (asCurrent)
            {
                currentSound = currentSound == null ? new String(resourceName) : resourceName;
            }
        }
        catch (Exception _ex)
        {
            return;
        }
    }

    /**
     * Infer MIME type from filename extension.
     */
    private String mimeTypeFor(String name)
    {
        if (name == null)
        {
            return null;
        }
        // The extension is the text after the last dot, so "theme.midi" gives "midi". A name with
        // no dot is used whole, and an unknown extension passes null as the type to createPlayer.
        String extension = name.substring(name.lastIndexOf('.') + 1);
        if (extension.equals("wav"))
        {
            return WAV_MIME;
        }
        if (extension.equals("mp3"))
        {
            return MP3_MIME;
        }
        if (extension.equals("mid"))
        {
            return MIDI_MIME;
        }
        if (extension.equals("midi"))
        {
            return MIDI_MIME;
        }
        return null;
    }

    /**
     * Disabled sound or a null name does nothing. Naming the current clip sets currentlyPlaying so
     * resumeSound can restart it later. Other clips are stopped and rewound first, and the start
     * runs on a new thread.
     */
    public final void playSound(final String name, final int loops)
    {
        if (!enabled || name == null)
        {
            return;
        }
        if (name.equals(currentSound))
        {
            currentlyPlaying = true;
        }
        stopAll(false);
        (new Thread()
        {

            private final SoundManager owner;
            private final String soundName;
            private final int loopCount;

            public final void run()
            {
                try
                {
                    // An unknown name gives no player, and the exception that follows is swallowed
                    // here, so nothing plays.
                    Player player = (Player) SoundManager.getPlayers(owner).get(soundName);
                    VolumeControl volumeControl = (VolumeControl) player.getControl("VolumeControl");
                    if (volumeControl != null)
                    {
                        if (SoundManager.getCurrentSound(owner) == null)
                        {
                            volumeControl.setLevel(SoundManager.getVolumeHigh());
                        } else
                        {
                            // The current clip plays at VOLUME_LOW (20) and every other clip at
                            // VOLUME_HIGH (25). When no clip is current, the level is 25.
                            volumeControl.setLevel(SoundManager.getCurrentSound(owner).equals(soundName) ? SoundManager.getVolumeLow() : SoundManager.getVolumeHigh());
                        }
                    }
                    player.setLoopCount(loopCount);
                    player.start();
                }
                catch (Exception _ex) { }
            }

            {
                owner = SoundManager.this;
                soundName = name;
                loopCount = loops;
            }
        }).start();
    }

    /**
     * The other clips are rewound, but the current clip is only stopped and keeps its position, so
     * resumeSound continues it from there.
     */
    public final void stopSound()
    {
        stopAll(false);
        if (currentSound == null)
        {
            return;
        }
        try
        {
            ((Player) players.get(currentSound)).stop();
        }
        catch (Exception _ex)
        {
            return;
        }
    }

    /**
     * Restarts the current clip only if sound is enabled and playSound had started that clip.
     */
    public final void resumeSound()
    {
        if (currentSound == null || !enabled || !currentlyPlaying)
        {
            return;
        }
        try
        {
            Player player = (Player) players.get(currentSound);
            if (player == null)
            {
                return;
            }
            player.start();
        }
        catch (Exception _ex)
        {
            return;
        }
    }

    /**
     * @param resourceName
     */
    public final void releaseSound(String resourceName)
    {
        if (resourceName == null)
        {
            return;
        }
        // Closes and removes the player. If it was the current clip, the current marker and
        // playing flag are cleared too.
        try
        {
            Player player = (Player) players.get(resourceName);
            player.deallocate();
            player.close();
            players.remove(resourceName);
            if (resourceName.equals(currentSound))
            {
                currentSound = null;
                currentlyPlaying = false;
            }
        }
        catch (Exception _ex)
        {
            return;
        }
    }

    public final void releaseAll()
    {
        stopAll(true);
        // The keys are copied before any are released, because releaseSound removes entries from
        // the table.
        String keys[] = new String[players.size()];
        int index = 0;
        Enumeration keyEnumeration = players.keys();
        do
        {
            if (!keyEnumeration.hasMoreElements())
            {
                break;
            }
            keys[index] = (String) keyEnumeration.nextElement();
            index++;
        } while (true);
        int keyIndex = 0;
        do
        {
            if (keyIndex >= keys.length)
            {
                break;
            }
            releaseSound(keys[keyIndex]);
            keyIndex++;
        } while (true);
        players.clear();
    }

    public static final void setSoundEnabled(boolean state)
    {
        enabled = state;
    }

    public final boolean isSoundEnabled()
    {
        return enabled;
    }

    /**
     * With stopCurrent false the current clip is skipped; with true every clip, the current one
     * included, is stopped and rewound to time 0. Errors for a single player are ignored, so the
     * loop goes on.
     */
    public final void stopAll(boolean stopCurrent)
    {
        if (stopCurrent)
        {
            currentlyPlaying = false;
        }
        Enumeration keyEnumeration = players.keys();
        do
        {
            if (!keyEnumeration.hasMoreElements())
            {
                break;
            }
            String resourceName = (String) keyEnumeration.nextElement();
            try
            {
                if (stopCurrent || currentSound == null || !resourceName.equals(currentSound))
                {
                    Player player = (Player) players.get(resourceName);
                    player.stop();
                    player.setMediaTime(0L);
                }
            }
            catch (Exception _ex) { }
        } while (true);
    }

    /**
     * Static accessors through which the anonymous thread in playSound reads the table and the
     * current name.
     */
    public static final Hashtable getPlayers(SoundManager soundManager)
    {
        return soundManager.players;
    }

    public static final String getCurrentSound(SoundManager soundManager)
    {
        return soundManager.currentSound;
    }

    public static final int getVolumeHigh()
    {
        return VOLUME_HIGH;
    }

    public static final int getVolumeLow()
    {
        return VOLUME_LOW;
    }
}
