/*
 * Stand-in for Urban Airship's configuration: the app's keys, read from the asset
 * airshipconfig.properties as the SDK reads them, and the switches the app sets.
 */
package com.urbanairship;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class AirshipConfigOptions
{
    public String developmentAppKey;
    public String developmentAppSecret;
    public String productionAppKey;
    public String productionAppSecret;
    public boolean inProduction = false;
    public boolean iapEnabled = true;

    public static AirshipConfigOptions loadDefaultOptions(Context context)
    {
        AirshipConfigOptions options = new AirshipConfigOptions();
        Properties properties = new Properties();
        try (InputStream in = context.getAssets().open("airshipconfig.properties"))
        {
            properties.load(in);
        }
        catch (IOException e)
        {
            Logger.error("airshipconfig.properties not found");
        }
        // Only these five keys are read in this stub; the SDK's loader also reads further settings
        // from this file.
        options.developmentAppKey = properties.getProperty("developmentAppKey");
        options.developmentAppSecret = properties.getProperty("developmentAppSecret");
        options.productionAppKey = properties.getProperty("productionAppKey");
        options.productionAppSecret = properties.getProperty("productionAppSecret");
        options.inProduction = Boolean.parseBoolean(properties.getProperty("inProduction", "false"));
        return options;
    }

    /** Whether the keys of the chosen environment are there. */
    boolean isValid()
    {
        String key = inProduction ? productionAppKey : developmentAppKey;
        String secret = inProduction ? productionAppSecret : developmentAppSecret;
        return key != null && !key.isEmpty() && secret != null && !secret.isEmpty();
    }
}
