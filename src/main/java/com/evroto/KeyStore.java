/*
 * Stores string secrets under names, all encrypted with one symmetric key kept under a fixed
 * alias. put encrypts a value and overwrites that entry's file, and pull reads the file back and
 * decrypts it. Both find the key through getSymKey, which creates the key on first use, so no
 * setup call is needed before either.
 */
package com.evroto;

import android.content.Context;

import com.yakivmospan.scytale.Crypto;
import com.yakivmospan.scytale.Options;
import com.yakivmospan.scytale.Store;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Scanner;

import javax.crypto.SecretKey;

/**
 * Simple encrypted key/value store. Each value is encrypted with a symmetric
 * key (Scytale) and persisted to its own file in the app's files directory.
 */
public class KeyStore {
    private static final String SYM_KEY_ALIAS = "CC_SYM";

    public static void put(Context ctx, String key, String val) {
        String encrypted = encrypt(ctx, val);

        try {
            // The entry name becomes part of the file name, so name "pin" maps to secret_pin.dat
            // in the files directory. Opening with append false replaces any earlier value.
            File f = new File(ctx.getFilesDir() + "/secret_" + key + ".dat");
            f.createNewFile();
            FileWriter writer = new FileWriter(f, false);
            writer.write(encrypted);
            writer.close();

        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    public static String pull(Context ctx, String key) {
        try {
            File f = new File(ctx.getFilesDir() + "/secret_" + key + ".dat");

            Scanner reader = new Scanner(f);

            String encrypted = "";
            while (reader.hasNextLine()) {
                // Each line gets its newline back, so multi-line ciphertext reaches decrypt with
                // its line breaks, plus one trailing newline.
                encrypted += reader.nextLine() + "\n";
            }
            reader.close();

            // A blank file, like a missing one below, yields an empty string rather than an error.
            if (encrypted == null || encrypted.trim().equals("")) return "";

            return decrypt(ctx, encrypted);

        } catch (FileNotFoundException ex) {
            return "";
        }
    }

    private static String encrypt(Context ctx, String plainText) {
        SecretKey key = getSymKey(ctx);

        Crypto crypto = new Crypto(Options.TRANSFORMATION_SYMMETRIC);

        return crypto.encrypt(plainText, key);
    }

    private static String decrypt(Context ctx, String encryptedText) {
        SecretKey key = getSymKey(ctx);

        Crypto crypto = new Crypto(Options.TRANSFORMATION_SYMMETRIC);

        return crypto.decrypt(encryptedText, key);
    }

    /**
     * The alias is looked up on every call. The first call generates and stores the key, and later
     * calls load that same key, so values written earlier stay readable.
     */
    private static SecretKey getSymKey(Context ctx) {
        Store store = new Store(ctx.getApplicationContext());

        if (!store.hasKey(SYM_KEY_ALIAS)) {
            return store.generateSymmetricKey(SYM_KEY_ALIAS, null);
        }

        return store.getSymmetricKey(SYM_KEY_ALIAS, null);
    }
}
