package com.lanbevan.utils;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

/**
 * Saves a map of strings to the app's private file of the given name and loads it back.
 */
public class hashFile {

    /**
     * Returns null when nothing has been saved under that name, or the file can't be read.
     */
    @SuppressWarnings("unchecked")
    public HashMap<String, String> doLoad(String fileName, Context context) {
        try {
            ObjectInputStream in = new ObjectInputStream(context.openFileInput(fileName));
            try {
                return (HashMap<String, String>) in.readObject();
            } finally {
                in.close();
            }
        } catch (FileNotFoundException e) {
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public void doSave(HashMap<String, String> hash, String fileName, Context context) {
        try {
            ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE));
            try {
                out.writeObject(hash);
            } finally {
                out.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
