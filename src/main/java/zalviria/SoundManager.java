/*
 * Finds out which audio formats the device can play and, when MIDI is supported, builds a looping
 * background-music player and a one-shot effect player from MIDI files bundled with the
 * application. The support flags and both players are static, so every instance shares them and a
 * second construction replaces the players. The play methods do nothing until MIDI support has
 * been found, and a player that failed to build is null and is skipped when played. stopAndRelease
 * only ever touches the background player.
 */
package zalviria;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public class SoundManager {
    public static SoundManager instance;
    public static boolean midiSupported;
    String[] contentTypes;

    public static Player bgmPlayer;
    public static Player sfxPlayer;
    public static boolean wavSupported;
    
    
    static {
        SoundManager.midiSupported = false;
        SoundManager.wavSupported = false;
    }
    
    public SoundManager() {
        
         try {
            // Passing null asks the media Manager for every content type it supports under any
            // protocol. Any exception here is swallowed and leaves both flags as set so far, so
            // sound is then silently off.
            this.contentTypes = Manager.getSupportedContentTypes(null);
            for (int i = 0; i < this.contentTypes.length; ++i) {
                if (this.contentTypes[i].equals("audio/midi")) {
                    SoundManager.midiSupported = true;
                }
                if (this.contentTypes[i].equals("audio/x-wav")) {
                    SoundManager.wavSupported = true;
                }
            }
        }
        catch (Exception ex) {}
        // Players are built only for MIDI. wavSupported is recorded but nothing in this class
        // reads it.
        if (SoundManager.midiSupported) {
            SoundManager.bgmPlayer = this.createPlayer("/zalviria/soundtrack.mid", "audio/midi");
            SoundManager.sfxPlayer = this.createPlayer("/zalviria/sound1.mid", "audio/midi");
        }
    }
    
    /**
     * Returns null when the resource cannot be read or the media type is refused; both failures
     * are only logged.
     */
    private Player createPlayer(final String url, final String mimeType) {
        Player player = null;
        try {
            final InputStream st = this.getClass().getResourceAsStream(url);
            player = Manager.createPlayer(st, mimeType);
            
        }
        catch (IOException e) {
            System.out.println("create player io exception   " + e.getMessage());
            e.printStackTrace();
        }
        catch (MediaException e2) {
            System.out.println("create player media exception:  " + url + ":" + e2.getMessage());
            e2.printStackTrace();
        }
        return player;
    }
    
   
    
    public void playSfx() {
        if (!SoundManager.midiSupported) {
            return;
        }
        this.startPlayer(SoundManager.sfxPlayer, 1);
    }
    
    public void playBgm() {
        if (!SoundManager.midiSupported) {
            return;
        }
        this.startPlayer(SoundManager.bgmPlayer, 3);
    }
    
    /**
     * The player is stopped before setLoopCount because the media API rejects a loop count on a
     * started player. prefetch makes it ready again after a deallocate. Looping 1 plays the clip
     * once and 3 plays it three times in all.
     */
    private void startPlayer(final Player p, final int looping) {
        if (p != null) {
            try {                
                p.stop();
                p.prefetch();
                p.setLoopCount(looping);
                p.start();
            }
            catch (MediaException ex) {
            	System.out.println("sound exception  :" + ex); 
            }
        }
    }
    
    /**
     * Only the background player is stopped and deallocated. The effect player keeps its
     * resources, and a later playBgm re-acquires them through prefetch.
     */
    public void stopAndRelease() {
        if (!SoundManager.midiSupported) {
            return;
        }
        try {
            SoundManager.bgmPlayer.stop();
            SoundManager.bgmPlayer.deallocate();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
