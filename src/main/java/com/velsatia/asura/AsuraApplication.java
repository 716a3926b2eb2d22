package com.velsatia.asura;

import android.app.Application;

import com.velsatia.asura.project.ProjectConfig;

/**
 * The manifest's application: it makes the project's configuration and loads the engine before any
 * activity starts.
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
    }
}
