/*
 * Keeps four backlight profiles and the index of the active one, saves them to a text file, and
 * sets the display through Platform. One lazily created instance loads the file when it is built,
 * and again on init, which also applies the active profile's maximum. Editing the active profile
 * or switching profiles sets the new max or min, chosen by comparing the current backlight with
 * the old max. The whole set is then saved.
 */
package com.evroto.can;

import android.util.Log;

import com.evroto.platform.Platform;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Scanner;

public class CanBacklightController {
    private static final String TAG = "CanBacklightController";

    private static CanBacklightController instance;

    /**
     * Holds four entries after any load; null before the first.
     */
    private CanBacklightProfile[] profiles = null;
    /**
     * Index into profiles, 0 to 3. A load from an empty file leaves it unchanged.
     */
    private int active = 0;

    private CanBacklightController() {
        load();
    }

    public static CanBacklightController getInstance() {
        if (instance != null) return instance;

        return instance = new CanBacklightController();
    }

    /**
     * Reloads from disk so the file overrides in-memory state, then sets the backlight to the
     * active profile's maximum.
     */
    public void init() {
        load();

        Platform.setBacklight(profiles[active].getMaxIntensity());
    }

    public void updateProfile(int id, int maxIntensity, int minIntensity, int fadedIntensity, int fadeTime) {
        int oldMaxIntensity = profiles[id].getMaxIntensity();

        profiles[id] = new CanBacklightProfile(maxIntensity, minIntensity, fadedIntensity, fadeTime);

        if (id == active) {
            // A backlight at or above the old max counts as bright. With old max 200 and backlight
            // 200, a new max of 180 sets 180. With backlight 50 instead, the new min is set.
            if (Platform.getBacklight() >= oldMaxIntensity) {
                Platform.setBacklight(profiles[id].getMaxIntensity());
            } else {
                Platform.setBacklight(profiles[id].getMinIntensity());
            }
        }

        save();
    }

    public CanBacklightProfile getProfile(int id) {
        if (profiles == null) load();

        // Guards against an array that exists but whose first slot is still empty.
        if (profiles[0] == null) throw new RuntimeException("profiles not loaded");

        return profiles[id];
    }

    public CanBacklightProfile getActiveProfile() {
        if (profiles == null) load();

        return profiles[active];
    }

    public void setActiveProfile(int id) {
        // The old max must come from the profile being left, so it is read before active changes.
        int oldMaxIntensity = profiles[active].getMaxIntensity();

        active = id;

        if (Platform.getBacklight() >= oldMaxIntensity) {
            Platform.setBacklight(profiles[active].getMaxIntensity());
        } else {
            Platform.setBacklight(profiles[active].getMinIntensity());
        }

        save();
    }

    private void load() {
        try {
            Log.d(TAG, "> loading profiles");

            // File layout: the first line is the active index, then one CSV line per profile in
            // index order, as written by save.
            File f = new File("/storage/emulated/0/Documents/can_backlight_profiles.dat");
            Scanner reader = new Scanner(f);

            String data = "";

            while (reader.hasNextLine()) {
                data += reader.nextLine() + "\n";
            }
            reader.close();

            // An empty file falls back to defaults without touching active.
            if (data.trim().equals("")) {
                initialiseDefaultProfiles();
                return;
            }

            Log.d(TAG, "> backlight profiles read as: \n" + data.trim());

            // Lines after the fifth are ignored.
            String[] data_split = data.split("\n");

            active = Integer.parseInt(data_split[0]);

            profiles = new CanBacklightProfile[4];

            profiles[0] = new CanBacklightProfile(data_split[1]);
            profiles[1] = new CanBacklightProfile(data_split[2]);
            profiles[2] = new CanBacklightProfile(data_split[3]);
            profiles[3] = new CanBacklightProfile(data_split[4]);

        } catch (FileNotFoundException ex) {
            initialiseDefaultProfiles();
        }
    }

    private void save() {
        // Nothing is written until profiles exist, so the file is left as it is.
        if (profiles == null) return;

        String data = active + "\n";

        for (int i = 0; i < 4; i++) {
            data += profiles[i].toCsv() + "\n";
        }

        try {
            File f = new File("/storage/emulated/0/Documents/can_backlight_profiles.dat");
            f.createNewFile();
            FileWriter writer = new FileWriter(f, false);
            writer.write(data);
            writer.close();

            Log.d(TAG, "> backlight profiles saved");

        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Defaults are not saved here. The file is written only on the next updateProfile or
     * setActiveProfile.
     */
    private void initialiseDefaultProfiles() {
        profiles = new CanBacklightProfile[4];

        profiles[0] = new CanBacklightProfile(255, 0, 0, 0);
        profiles[1] = new CanBacklightProfile(255, 0, 0, 0);
        profiles[2] = new CanBacklightProfile(255, 0, 0, 0);
        profiles[3] = new CanBacklightProfile(255, 0, 0, 0);
    }
}
