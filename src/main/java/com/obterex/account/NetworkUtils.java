package com.obterex.account;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The one Volley queue of the account's requests, made on first use from FPAController's activity.
 */
public class NetworkUtils {
    private static RequestQueue queue;

    public static synchronized void add(Request<?> request) {
        if (queue == null) {
            queue = Volley.newRequestQueue(FPAController.INSTANCE.getActivity().getApplicationContext());
        }
        queue.add(request);
    }
}
