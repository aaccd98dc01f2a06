/*
 * Keeps a window's system bars hidden by reacting to them reappearing. A single lazily created
 * instance owns a Handler; setDecorView stores the view and installs a listener. Whenever the
 * system UI becomes fully visible, the listener posts a message with a three-second delay. The
 * handler then reapplies flags that hide the status and navigation bars while keeping the layout
 * stable. Messages are only queued by that listener, so the view is always stored before the
 * handler reads it.
 */
package com.s2t.tf.autohide;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

public class AutoHideHelper{
    
    private View decorView;
    private Handler mHandler;
    
    private static AutoHideHelper mInstance;
    private AutoHideHelper(){
        
        Log.e("googleTest", "AutoHideHelper");
        
        // Created without a Looper argument, so it binds to the Looper of the thread that first
        // calls getInstnce, and that thread must have one.
        mHandler = new Handler(){

            @Override
            public void handleMessage(Message msg) {
                switch(msg.what){
                case 1:
                    Log.e("googleTest", "get handler call");
                    decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE|View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_FULLSCREEN|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
                    break;
                }
                super.handleMessage(msg);
            }
            
        };
        
    }
    
    public static AutoHideHelper getInstnce(){
        if (mInstance == null)
            mInstance = new AutoHideHelper();
        return mInstance;
    }
    
    public void setDecorView(View view){
        this.decorView = view;
        this.decorView.setOnSystemUiVisibilityChangeListener
        (new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility){
             Log.e("googleTest", "visibility == " + visibility);
             // Only an exact SYSTEM_UI_FLAG_VISIBLE value (zero) reschedules hiding. Each visible
             // event queues its own delayed message, and each message reapplies the same flags.
             if (visibility == View.SYSTEM_UI_FLAG_VISIBLE)
                mHandler.sendEmptyMessageDelayed(1, 3000);
           }
         });
    }

}
