package com.velsatia.asura;

import android.app.Application;

import com.velsatia.asura.project.ProjectConfig;
import com.velsatia.asura.urbanairship.AsuraUrbanAirship;

/**
 * The manifest's application: it makes the project's configuration, loads the engine, registers
 * the APK assets once per process and sets up push before any activity starts.
 */
public class AsuraApplication extends Application
{
    @Override
    public void onCreate()
    {
        super.onCreate();
        Asura.setApplication( this );
        ProjectConfig.create();
        AsuraLib.loadSystemLibrary();
        AsuraLib.onApplicationCreate();
        Asura.getAPKAssets();
        AsuraUrbanAirship.onCreate( !AsuraLib.isSubmissionBuild() );
    }
}
