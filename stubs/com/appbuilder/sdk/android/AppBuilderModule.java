// Stand-in for the app builder's SDK, which no registry serves: just what TableDetails calls.
package com.appbuilder.sdk.android;

import android.app.Activity;
import android.os.Bundle;
import java.io.Serializable;

public abstract class AppBuilderModule extends Activity {

    private Serializable session;

    public abstract void create();

    public abstract void pause();

    public abstract void destroy();

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        if (state != null) {
            session = state.getSerializable("session");
        }
        create();
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putSerializable("session", session);
    }

    @Override
    protected void onPause() {
        super.onPause();
        pause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        destroy();
    }

    public Object getSession() {
        return session;
    }

    public void setSession(Serializable session) {
        this.session = session;
    }
}
