package com.belvitra.shashatna.player.service;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Process;

import com.belvitra.shashatna.player.ui.MainActivity;

// Kills the process whose pid was passed in the intent, starts the player on a
// fresh task (NEW_TASK + CLEAR_TASK), then kills its own process.
public final class RestartActivity extends Activity {
    @Override public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int pid = getIntent().getIntExtra("pid", -1);
        // The -1 default means no pid was passed, and only positive pids are killed.
        if (pid > 0) {
            Process.killProcess(pid);
        }
        // CLEAR_TASK only works together with NEW_TASK; the old task is dropped before the player
        // starts.
        Intent launch = new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(launch);
        // Finish first, because nothing after killing our own pid runs.
        finish();
        // Our own pid, now that the previous process is down.
        Process.killProcess(Process.myPid());
    }
}
