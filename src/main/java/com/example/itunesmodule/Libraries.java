/*
 * Builds the library list screen: it inflates the shared list layout, turns its edit button into
 * Add, and starts a loop that merges stored libraries with those seen on the network once a
 * second. Rows map by position to the shown list, which is replaced only when the displayed titles
 * change. Picking a row looks up a pairing code and sends an unpaired library to the add screen.
 * Otherwise it logs in on ThreadExecutor, then switches to the control screen on success or shows
 * a toast on failure.
 */
package com.example.itunesmodule;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alterel.android.R;

import java.util.ArrayList;
import java.util.List;

import javax.jmdns.ServiceInfo;

/**
 * The module's first screen: the libraries zeroconf finds and those paired before, and "Add" to
 * pair another. A library with a pairing code (from this run's pairing, or saved under
 * "DemoPadiTunesLibraries" by BackendService) is logged into when picked; one without is paired
 * first.
 */
public class Libraries extends RelativeLayout {
    Global global = Global.getInstance();
    final Activity act;
    /**
     * Runs parallel to the adapter: row n shows title(shown.get(n)), so the two must always change
     * together.
     */
    final List<ServiceInfo> shown = new ArrayList<ServiceInfo>();
    final ArrayAdapter<String> names;

    public Libraries(final Activity act, final Context context) {
        super(context);
        this.act = act;
        View view = LayoutInflater.from(context).inflate(R.layout.generic_list, null);
        setBackgroundColor(Color.WHITE);
        ((TextView) view.findViewById(R.id.title)).setText("iTunes Libraries");
        // The shared layout's player bars are hidden, since this screen plays nothing.
        view.findViewById(R.id.bottom_player).setVisibility(GONE);
        view.findViewById(R.id.nowplaying).setVisibility(GONE);
        Button add = (Button) view.findViewById(R.id.edit);
        add.setText("Add");
        add.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                global.setView("addLibrary", null);
            }
        });
        names = new ArrayAdapter<String>(context, R.layout.media_list_layout, android.R.id.text1);
        ListView list = (ListView) view.findViewById(R.id.mediaChoice);
        list.setAdapter(names);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                pick(shown.get(position));
            }
        });
        addView(view);
        // Runs the first refresh at once; after that it reposts itself.
        refresh.run();
    }

    /** The list follows the libraries found, once a second while it shows. */
    final Runnable refresh = new Runnable() {
        public void run() {
            // Stored libraries come first. A live one is added only when no entry with the same
            // service name is already there, so a stored entry wins over its live copy.
            List<ServiceInfo> all = new ArrayList<ServiceInfo>(global.storedKnown);
            // known is iterated under its own lock, so the copy is taken while any writer using
            // the same lock is held off.
            synchronized (global.known) {
                for (ServiceInfo si : global.known) {
                    if (find(all, si.getName()) == null) {
                        all.add(si);
                    }
                }
            }
            // Lists are compared by displayed titles rather than by object, so an unchanged set
            // leaves the adapter untouched each second; a changed CtlN alone does trigger a
            // rebuild.
            if (!names(all).equals(names(shown))) {
                shown.clear();
                shown.addAll(all);
                names.clear();
                names.addAll(names(all));
            }
            // Reposting through the view keeps each refresh on the UI thread.
            postDelayed(this, 1000);
        }
    };

    static ServiceInfo find(List<ServiceInfo> list, String name) {
        for (ServiceInfo si : list) {
            if (si.getName().equals(name)) {
                return si;
            }
        }
        return null;
    }

    /**
     * When CtlN is advertised it is shown; otherwise the zeroconf service name is shown.
     */
    static String title(ServiceInfo si) {
        String name = si.getPropertyString("CtlN");
        return name == null ? si.getName() : name;
    }

    static List<String> names(List<ServiceInfo> list) {
        List<String> names = new ArrayList<String>();
        for (ServiceInfo si : list) {
            names.add(title(si));
        }
        return names;
    }

    void pick(ServiceInfo si) {
        String code = null;
        // A code from this run's pairing takes precedence over a saved one; with several matches,
        // the last one wins.
        for (ITunesHost paired : global.pairedLibraries) {
            if (paired.info.getName().equals(si.getName())) {
                code = paired.code;
            }
        }
        if (code == null) {
            // Saved codes are keyed by service name.
            SharedPreferences saved = global.context.getSharedPreferences(Global.preferencesName, Context.MODE_PRIVATE);
            code = saved.getString(si.getName(), null);
        }
        if (code == null) {
            global.setView("addLibrary", null);
            return;
        }
        // Without a server host name, the service name is used instead. The last argument turns,
        // for example, "My-Mac.local." into "My Mac".
        String server = si.getServer() == null ? si.getName() : si.getServer();
        final ITunesHost host = new ITunesHost(title(si), title(si), server, si.getHostAddresses()[0] + " - " + si.getPropertyString("DbId"),
                si.getHostAddresses()[0], server.replace("-", " ").replace(".local.", ""));
        host.info = si;
        host.code = code;
        ThreadExecutor.runTask(new Runnable() {
            public void run() {
                // The flag is cleared before setLibrary so that only a login during this call can
                // leave it true; it is read back afterwards on the UI thread.
                global.loggedInSuccessfully = false;
                global.backend.setLibrary(host);
                act.runOnUiThread(new Runnable() {
                    public void run() {
                        if (global.loggedInSuccessfully) {
                            global.library = host;
                            // The new Library reads through the session the backend holds after
                            // this login.
                            global.currentLibrary = new Library(global.backend.session);
                            global.setView("control", null);
                        } else {
                            Toast.makeText(global.context, "Could not connect to " + host.title, Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        });
    }
}
