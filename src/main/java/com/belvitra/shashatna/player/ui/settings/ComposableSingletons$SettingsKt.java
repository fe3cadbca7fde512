package com.belvitra.shashatna.player.ui.settings;

import androidx.compose.runtime.internal.ComposableLambdaImpl;

// Compose singleton lambdas for the settings screens.
public abstract class ComposableSingletons$SettingsKt {
    public static final ComposableLambdaImpl lambda_1;

    public static final ComposableLambdaImpl lambda_2;

    static {
        // Both lambdas are built once at class load and reused, each under its own integer key.
        ComposableSingletons$SettingsKt$lambda_1$1 settingsKt$lambda_1$1 = ComposableSingletons$SettingsKt$lambda_1$1.INSTANCE;
        lambda_1 = new ComposableLambdaImpl(1390550396, settingsKt$lambda_1$1, false);
        // INSTANCE$1 is a second instance of the same lambda class and backs lambda_2.
        ComposableSingletons$SettingsKt$lambda_1$1 settingsKt$lambda_1$12 = ComposableSingletons$SettingsKt$lambda_1$1.INSTANCE$1;
        lambda_2 = new ComposableLambdaImpl(1084915867, settingsKt$lambda_1$12, false);
    }
}
