/*
 * Tests AsuraHttp downloads against a JDK HttpServer on loopback. serve() fills 3000 bytes with a
 * counting pattern and serves them at /game.dat with a fixed Last-Modified header; other paths get
 * 404. The Download subclass records the begin and end callbacks and counts progress calls. Its
 * await starts get, then polls isFinished every 10 ms for up to five seconds, since the transfer
 * does not finish inside get.
 */
package com.velsatia.asura;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class AsuraHttpTest extends AsuraTestCase
{
    /**
     * Milliseconds since the epoch for the Last-Modified date served below; getLastModifiedTime
     * must give it back.
     */
    private static final long liMODIFIED = 1700000000000L;
    private final byte[] m_abData = new byte[3000];
    private HttpServer m_xServer;
    private String m_szBase;

    /** A local HTTP server on the loopback address, at a port the system picks. */
    @Before
    public void serve() throws Exception
    {
        for (int i = 0; i < m_abData.length; i++)
        {
            // The cast wraps, so the bytes cycle every 256: byte 200 holds (byte) 200, which is
            // -56.
            m_abData[i] = (byte) i;
        }
        // Port 0 lets the system choose a free port; backlog 0 takes the default.
        m_xServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        m_xServer.createContext("/", xExchange ->
        {
            boolean bFound = xExchange.getRequestURI().getPath().equals("/game.dat");
            xExchange.getResponseHeaders().add("Last-Modified", "Tue, 14 Nov 2023 22:13:20 GMT");
            // A length of -1 sends no body, for HEAD. Length 0 on the 404 means a chunked body,
            // here left empty.
            xExchange.sendResponseHeaders(bFound ? 200 : 404, xExchange.getRequestMethod().equals("HEAD") ? -1 : bFound ? m_abData.length : 0);
            if (bFound && !xExchange.getRequestMethod().equals("HEAD"))
            {
                xExchange.getResponseBody().write(m_abData);
            }
            // Closing ends the exchange, which also ends the empty 404 body.
            xExchange.close();
        });
        m_xServer.start();
        m_szBase = "http://" + m_xServer.getAddress().getHostString() + ":" + m_xServer.getAddress().getPort();
    }

    @After
    public void stop()
    {
        m_xServer.stop(0);
    }

    private static class Download extends AsuraHttp
    {
        final List<String> m_xEvents = new ArrayList<String>();
        int m_iProgressCalls = 0;

        @Override
        protected void onBeginDownload(long plBytes)
        {
            m_xEvents.add("begin " + plBytes);
        }

        @Override
        protected void onDownloadProgressChanged(long plBytes, long plSize)
        {
            m_iProgressCalls++;
        }

        @Override
        protected void onDownloadCompletion(long plBytes, long plSize, boolean pbSucceeded)
        {
            m_xEvents.add("end " + plBytes + " " + plSize + " " + pbSucceeded);
        }

        Download await(String szURL, File xFile) throws InterruptedException
        {
            get(szURL, xFile.getPath());
            // 500 tries of 10 ms each is about five seconds.
            for (int i = 0; i < 500 && !isFinished(); i++)
            {
                Thread.sleep(10);
            }
            return this;
        }
    }

    @Test
    public void getSavesTheFileWithProgressAndCompletion() throws Exception
    {
        // Neither cache nor sub exists yet, so the download creates the parent folders.
        File xFile = new File(m_xActivity.getFilesDir(), "cache/sub/game.dat");
        Download xDownload = new Download().await(m_szBase + "/game.dat", xFile);
        assertFalse(xDownload.hasErrorOccurred());
        assertArrayEquals(m_abData, Files.readAllBytes(xFile.toPath()));
        // begin reports the full size, 3000, before any data. end repeats bytes and size and marks
        // success. Progress fires several times in between.
        assertEquals(List.of("begin 3000", "end 3000 3000 true"), xDownload.m_xEvents);
        assertTrue(xDownload.m_iProgressCalls >= 3);
        assertEquals(1.0f, xDownload.getPercentComplete(), 0);
        assertEquals(3000, xDownload.getBytesDownloaded());
        // The time read from the server's header must equal liMODIFIED.
        assertEquals(liMODIFIED, xDownload.getLastModifiedTime(m_szBase + "/game.dat"));
    }

    @Test
    public void aMissingFileOrABadURLReportsAnError() throws Exception
    {
        File xFile = new File(m_xActivity.getFilesDir(), "missing.dat");
        Download xMissing = new Download().await(m_szBase + "/missing.dat", xFile);
        assertTrue(xMissing.hasErrorOccurred());
        // A failure fires end only, with zero bytes, zero size and false, and never begin.
        assertEquals(List.of("end 0 0 false"), xMissing.m_xEvents);

        Download xBad = new Download().await("no such scheme", xFile);
        assertTrue(xBad.hasErrorOccurred());
        assertEquals(List.of("end 0 0 false"), xBad.m_xEvents);
        // Neither failure leaves a file behind.
        assertFalse(xFile.exists());

        // Nothing started yet counts as finished with an error.
        assertTrue(new AsuraHttp().hasErrorOccurred());
    }
}
