package com.priberio.rsmit;

import android.content.Context;

import com.priberio.mit2globaldemo.Mit2GlobalDemo;
import com.priberio.settings.Static_Var;

/**
 * The receiver under the app's name: launches the SDK with the app's context.
 */
public class RSMIT2 extends Mit2GlobalDemo {

    public RSMIT2(Context context) {
        Static_Var.initLaunch(context);
    }
}
