/*
 * Loads audio files into a fixed table of up to twelve realized players and plays one of them at a
 * time. load claims slots in order and returns the slot index, play stops the current sound before
 * starting the chosen slot, and checkFinished clears the current index once that player is no
 * longer started. The tables are static but created by the private constructor, so getInstance
 * must run before load or stop touch them.
 */
package game.screen;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {
    private static SoundPlayer instance;
    
    /* Can sound be played at all */
    private boolean enabled = true;
    /**
     * Passed unchanged to VolumeControl.setLevel, whose scale runs from 0 to 100.
     */
    public static int volume = 100;

    /************************* Internal Variables ************************/
    /* Sound handle */
    private static Player[] players;
    /**
     * A value of 2 marks a slot holding a realized player; any other value, including the default
     * 0 of a failed load, makes play and stop skip the slot.
     */
    private static int[] types;
    /**
     * Index of the last slot claimed by load; starting at -1 makes the first load use slot 0.
     */
    private static int count;
    /**
     * -1 means no sound is known to be playing.
     */
    private static int currentIndex = -1;

    private SoundPlayer() {
        players = new Player[12];
        types = new int[12];
        count = -1;
    }

	public static SoundPlayer getInstance() {
		if (instance == null) instance = new SoundPlayer();
		return instance;
	}

    public final void play(int index, boolean wait) {
        if (index >= 12 || index == -1) {
            return;
        }

        if (!enabled) {
            // can't play sound at all
            return;
        }
        if (wait) {
            // With wait, a lower index cannot interrupt a higher one still playing: while slot 5
            // plays, play(3, true) returns but play(7, true) or play(5, true) restarts.
            if (checkFinished() > index) {
                return;
            }
        }
        stop(currentIndex);

        switch (types[index]) {

            case 2: {
                VolumeControl volumeControl;
                if ((volumeControl = (VolumeControl) players[index]
                        .getControl("VolumeControl")) != null)
                    volumeControl.setLevel(volume);
                // up to five attempts to start the player
                boolean started = false;
                int attempts = 0;
                // If all five starts fail, currentIndex stays -1 because stop already reset it.
                while (!started && attempts < 5) {
                    try {
                        
                        players[index].start();
                        currentIndex = index;

                        started = true;

                    } catch (MediaException err) {
                        err.printStackTrace();
                        attempts++;
                    }
                }
            }
        }
    }

    public static void stop(int index) {
        if (index >= 12 || index == -1) {
            return;
        }
        switch (types[index]) {
            case 2: {
                boolean completed = false;
                // Retries with no limit until stop returns without an exception.
                while (!completed) {
                    try {
                        players[index].stop();

                        completed = true;
                    } catch (Exception err) {
                        err.printStackTrace();
                    }
                }
            }
        }
        currentIndex = -1;
    }

    public static int load(String file) {
        // Incremented before the checks, so even a null, unsupported or failing file uses up a
        // slot.
        count++;
        if (file == null) {
            return -1;
        }

        if (count >= 12) {
            return -1;
        }

        // Takes the text from the last dot; a name with no dot keeps the whole name and matches no
        // type.
        String extension = file.substring(Math.max(0, file.lastIndexOf('.'))).toLowerCase();
        if (extension.equals(".wav") || extension.equals(".amr") || extension.equals(".mid")) {
            byte[] rawData;
            if ((rawData = ResourceManager.getInstance().loadData(file)) == null) {
                return -1;
            } else {
                Player p = null;
                try {
                    // Gives "audio/wav" or "audio/amr" from the extension; ".mid" maps to
                    // "audio/midi".
                    p = Manager.createPlayer(new ByteArrayInputStream(rawData), extension.equals(".mid")
                            ? "audio/midi" : "audio/" + extension.substring(1));

                    p.realize();

                    players[count] = p;

                    types[count] = 2;

                    return count;

                } catch (Exception e) {
                    e.printStackTrace();
                    if (p != null) {
                        p.close();
                    }
                    return -1;

                }

            }

        }
        return -1;
    }

    private static int checkFinished() {
        if (currentIndex != -1) {
            switch (types[currentIndex]) {
                case 2: {
                    if (players[currentIndex].getState() != Player.STARTED) {
                        currentIndex = -1;
                    }
                }
            }
        }
        return currentIndex;
    }

    public final void stopAll() {
        // count may exceed the filled slots after failed loads; stop ignores indexes of 12 or more
        // and non-player types.
        for (int i = 0; i <= count; i++) {
            stop(i);
        }
    }
}
