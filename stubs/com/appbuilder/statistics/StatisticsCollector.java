// Stand-in for the app builder's error-report service: it only logs the error.
package com.appbuilder.statistics;

import android.util.Log;

public class StatisticsCollector {

    public static void newError(Exception e, String methodName) {
        Log.e("StatisticsCollector", methodName, e);
    }
}
