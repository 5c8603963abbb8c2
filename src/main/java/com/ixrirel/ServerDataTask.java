package com.ixrirel;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import de.blinkt.openvpn.a;
import de.blinkt.openvpn.core.v;

/**
 * Loads OpenVPN profiles from the assets into the VPN core's profile manager, where
 * v.g(context).j(name) finds them by file name. Given a folder of the assets it loads every profile
 * in it; given a profile's file name it loads that one from PROFILE_FOLDER.
 */
public class ServerDataTask extends AsyncTask<String, Void, Integer> {

    public interface Callback {
        void onSuccess();

        void onError(String errorMessage);
    }

    /**
     * The assets folder that holds the profiles named in the server CSV.
     */
    static final String PROFILE_FOLDER = "DigitalOcean";

    private final Context context;
    private final Callback callback;
    private String name;

    public ServerDataTask(Context context, Callback callback) {
        this.context = context.getApplicationContext();
        this.callback = callback;
    }

    @Override
    protected Integer doInBackground(String... names) {
        name = names[0];
        AssetManager assets = context.getAssets();
        String folder = name;
        String[] files;
        try {
            files = assets.list(name);
        } catch (IOException e) {
            files = null;
        }
        if (files == null || files.length == 0) {
            folder = PROFILE_FOLDER;
            files = new String[]{name};
        }
        int loaded = 0;
        for (String file : files) {
            if (isCancelled()) {
                break;
            }
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(assets.open(folder + "/" + file)))) {
                v.g(context).addProfile(new a(file, reader));
                loaded++;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return loaded;
    }

    @Override
    protected void onPostExecute(Integer loaded) {
        if (loaded > 0) {
            callback.onSuccess();
        } else {
            callback.onError("No VPN profile could be loaded from " + name);
        }
    }
}
