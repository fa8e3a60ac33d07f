/*
 * Builds the screen shown while pairing with an iTunes library: it inflates the addlib layout,
 * tells the user which device name to pick in iTunes, and shows a random four-digit code.
 * Construction also starts the pairing work. The cancel button pops this screen off Global's view
 * stack and tears that work down; if the teardown throws, it falls back to unregistering Global's
 * pairing service from zeroconf.
 */
package com.example.itunesmodule;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alterel.android.R;

import java.security.SecureRandom;

public class AddLib extends RelativeLayout {
    public static final String TAG = AddLib.class.toString();

    Global global = Global.getInstance();

    Button cancel;
    Context context;

    private volatile PairingThread pairingThread;

    AddLib thisClass = this;

    private static final SecureRandom PIN_RANDOM = new SecureRandom();

    /**
     * Each call gives one digit from 0 to 9, so the displayed code is four independent digits such
     * as "3 0 7 1".
     */
    private int getRandomPin() {
        return PIN_RANDOM.nextInt(10);
    }

    public AddLib(Context context) {
        super(context);

        this.context = context;

        View layout = LayoutInflater.from(context).inflate(R.layout.addlib,
                null);

        setBackgroundColor(Color.WHITE);

        TextView pairing_code = (TextView) layout.findViewById(R.id.pairing_code);
        TextView pair_message = (TextView) layout.findViewById(R.id.pair_message);
        
        String str = "To add an iTunes Library, open iTunes on your computer and select 'EvroTo - " + global.getDeviceName();
        str += "' from the Devices list.";
        
        pair_message.setText(str);
        
        str = "";
        
        // four single digits separated by spaces
        for (int i = 0; i < 4; i++) {
            if (i > 0) str += " ";
            str += getRandomPin();
        }
        
        cancel = (Button)layout.findViewById(R.id.cancel);
        
        pairing_code.setText(str);

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                global.back();
                try {
                    if (pairingThread != null) {
                        pairingThread.destroy();
                        pairingThread = null;
                    }
                } catch (Exception e) {
                    // Only reached when teardown throws; the pairing advertisement is then
                    // withdrawn directly through the shared JmDNS instance.
                    Global.getZeroConf()
                            .unregisterService(global.pairservice);
                    e.printStackTrace();
                }
            }
        });
        
        addView(layout);
        
        pairingThread = new PairingThread();  
        // run() is called directly rather than started, so the pairing work executes synchronously
        // on the constructing thread before the constructor returns.
        pairingThread.run();
    }
}
