/*
 * Stand-in for the expansion zip-file library's reader: the entries of a zip file, with their
 * names, CRCs and sizes, and a stream of each; java.util.zip does the zip work.
 */
package com.android.vending.expansion.zipfile;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipResourceFile
{
    public static final class ZipEntryRO
    {
        public final String mFileName;
        public final long mCRC32;
        public final long mUncompressedLength;

        ZipEntryRO(ZipEntry entry)
        {
            mFileName = entry.getName();
            mCRC32 = entry.getCrc();
            mUncompressedLength = entry.getSize();
        }
    }

    private final ZipFile m_xZip;

    public ZipResourceFile(String zipFileName) throws IOException
    {
        m_xZip = new ZipFile(zipFileName);
    }

    public ZipEntryRO[] getAllEntries()
    {
        List<ZipEntryRO> entries = new ArrayList<>();
        for (Enumeration<? extends ZipEntry> e = m_xZip.entries(); e.hasMoreElements();)
        {
            entries.add(new ZipEntryRO(e.nextElement()));
        }
        return entries.toArray(new ZipEntryRO[0]);
    }

    public InputStream getInputStream(String assetPath) throws IOException
    {
        ZipEntry entry = m_xZip.getEntry(assetPath);
        return entry == null ? null : m_xZip.getInputStream(entry);
    }
}
