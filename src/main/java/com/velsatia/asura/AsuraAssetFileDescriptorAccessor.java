package com.velsatia.asura;

import android.content.res.AssetFileDescriptor;

/**
 * A place that assets can be read from, registered with Asura.registerAssetFileDescriptorAccess.
 * Returns null when it does not hold the file.
 */
public abstract class AsuraAssetFileDescriptorAccessor
{
    public abstract AssetFileDescriptor getAssetFileDescriptor( String xFilename );
}
