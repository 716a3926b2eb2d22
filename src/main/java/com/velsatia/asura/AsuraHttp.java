/*
 * Downloads one remote file to a local path on a background thread, and lets callers poll progress
 * or override hook methods. get() builds a DownloadTask and starts a new Thread on it. The task
 * streams the response body to disk in 1024-byte chunks, updating volatile counters that the outer
 * getters read. It calls onBeginDownload, onDownloadProgressChanged and onDownloadCompletion on
 * that download thread. Before the first get(), the getters report zero progress, and both
 * isFinished() and hasErrorOccurred() report true; getLastModifiedTime() is a separate blocking
 * HEAD request.
 */
package com.velsatia.asura;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/*
 * Asynchronous Http Connection to Download a Remote File
 * 
 * Example usage:
 * 
 * class Downloader extends AsuraHttp {
 *   protected void onDownloadCompletion(long plBytes, long plSize, boolean pbSucceeded);
 *   protected void onDownloadProgressChanged(long plBytes, long plSize);
 * };
 * 
 * Downloader xDownloader = new Downloader();
 * xDownloader.get(szURL, szDestination, iTimeout);
 * 
 * polling the following methods is possible to find out what's going on
 * 1) isFinished()
 * 2) hasErrorOccurred()
 * 3) getPercentComplete()
 */

public class AsuraHttp
{
	/**
	 * Task of the most recent get(); each call replaces it, so the polling methods follow only the
	 * newest download.
	 */
	private DownloadTask m_xDownloadTask = null;
	
	
	/*
	 * Get Methods
	 */

	public void get(String pszURL, String pszDestination)
	{
		get(pszURL, pszDestination, DownloadTask.iDEFAULT_TIMEOUT);
	}
	
	public void get(String pszURL, String pszDestination, int piTimeoutMs)
	{
		m_xDownloadTask = new DownloadTask(pszURL, pszDestination, piTimeoutMs);
		// The thread is neither kept nor joined; the outcome is seen only by polling or through
		// the overridden hooks.
		final Thread xThread = new Thread(m_xDownloadTask);
		xThread.start();
	}

	
	/*
	 * Public Methods
	 */

	public int getBytesDownloaded()
	{
		return m_xDownloadTask != null ? m_xDownloadTask.getBytesDownloaded() : 0;
	}

	public long getDataSize()
	{
		return m_xDownloadTask != null ? m_xDownloadTask.getDataSize() : 0;
	}
	
	/**
	 * Runs on the calling thread and returns the Last-Modified value from
	 * HttpURLConnection.getLastModified(), in milliseconds since the epoch, or 0 when the header
	 * is absent. On IOException it returns 0 and also fires onDownloadCompletion(0, 0, false).
	 */
	public long getLastModifiedTime(String pszURL)
	{
		long lLastModification = 0;
		
		try
		{
		    URL xURL = new URL(pszURL);
			HttpURLConnection xHttpURLConnection = (HttpURLConnection) xURL.openConnection();
			xHttpURLConnection.setUseCaches(false);
			xHttpURLConnection.setAllowUserInteraction(false);
			xHttpURLConnection.setRequestMethod("HEAD");
			// Only a 2000 ms read timeout is set; the connect step keeps the connection's default
			// timeout.
			xHttpURLConnection.setReadTimeout(2000);
			xHttpURLConnection.connect();

		    lLastModification = xHttpURLConnection.getLastModified();
		    
		    xHttpURLConnection.disconnect();
		}
		catch (IOException e)
		{
			Asura.OutputToDebugger.error("IO Error occurred when attempting to download '" + pszURL + "'", e);				
			onDownloadCompletion(0, 0, false);			
		}
	    
	    return lLastModification;
	}

	/**
	 * Returns a fraction from 0 to 1, not a percentage; for example, 512 of 2048 bytes gives 0.25.
	 */
	public float getPercentComplete()
	{
		return m_xDownloadTask != null ? m_xDownloadTask.getPercentComplete() : 0.0f;
	}

	public boolean hasErrorOccurred()
	{
		// With no task, both this and isFinished() report true, so a loop polling isFinished()
		// ends at once.
		return m_xDownloadTask != null ? m_xDownloadTask.hasErrorOccurred() : true;
	}

	public boolean isFinished()
	{
		return m_xDownloadTask != null ? m_xDownloadTask.isFinished() : true;
	}


	/*
	 * Event Handlers
	 */

	protected void onBeginDownload(long plBytes)
	{
		/* stub */
	}

	/**
	 * Called from run() on the download thread, and from getLastModifiedTime() on the caller's
	 * thread when its request fails.
	 */
	protected void onDownloadCompletion(long plBytes, long plSize, boolean pbSucceeded)
	{
		/* stub */
	}

	protected void onDownloadProgressChanged(long plBytes, long plSize)
	{
		/* stub */
	}
	
	
	/*
	 * Inner Classes
	 */
	
	private class DownloadTask implements Runnable
	{
		/*
		 * Constructor
		 */

		public DownloadTask(String pszDownloadURL, String pszDestination, int piTimeoutMs)
		{
			super();
			
			m_xURL = pszDownloadURL;
			m_xFilepath = pszDestination;
			
			m_iTimeoutMs = piTimeoutMs;
		}


		/*
		 * Variables
		 */
		public final static int iDEFAULT_TIMEOUT = 5 * 1000; // in ms
		
		
		private final static int iCHUNK_SIZE = 1024;
		
		// Written by the download thread and polled from others, so volatile.
		private volatile long m_lDataSize = 0;
		private volatile int m_iBytesDownloaded = 0;
		
		/**
		 * Applied only as the connection's read timeout.
		 */
		private int m_iTimeoutMs = iDEFAULT_TIMEOUT;
		
		private volatile boolean m_bFinished = false;
		private volatile boolean m_bError = false;
		
		private String m_xURL = null;
		private String m_xFilepath = null;
		
		
		/*
		 * Public Methods
		 */

		public final int getBytesDownloaded()
		{
			return m_iBytesDownloaded;
		}

		public final long getDataSize()
		{
			return m_lDataSize;
		}
		
		public final float getPercentComplete()
		{
			return m_lDataSize > 0 ? (float)m_iBytesDownloaded/(float)m_lDataSize : 0;
		}

		public final boolean hasErrorOccurred()
		{
			return m_bError;
		}

		public final boolean isFinished()
		{
			// True after success or failure; on success it turns true only after
			// onDownloadCompletion has returned.
			return m_bFinished || m_bError; 
		}

		public void run()
		{
				
			HttpURLConnection xHttpURLConnection = null;
			FileOutputStream xFileOutputStream = null;
			
			try
			{			
				/* i shall now connect to the server and obtain a file object */
				URL xURL = new URL(m_xURL);

				
				xHttpURLConnection = (HttpURLConnection)xURL.openConnection();
				xHttpURLConnection.setUseCaches(false);
				xHttpURLConnection.setAllowUserInteraction(false);
				xHttpURLConnection.setRequestMethod("GET");
				xHttpURLConnection.setReadTimeout(m_iTimeoutMs);
				xHttpURLConnection.connect();

				InputStream xInputStream = xHttpURLConnection.getInputStream();

				// getContentLength() gives -1 when the server sends no length; the fraction then
				// stays 0 until completion replaces the size with the file length.
				m_lDataSize = xHttpURLConnection.getContentLength();
				m_iBytesDownloaded = 0;

				/* I shall now start to save this data into a file based on the filepath supplied */		
				Asura.ensureDirectoryExists(m_xFilepath);
				File xFile = new File(m_xFilepath);
				// Creates the file, or truncates an existing one, before any data arrives.
				xFileOutputStream = new FileOutputStream(xFile);		
						
				byte[] axBuffer = new byte[iCHUNK_SIZE];
				int iBytesRead;
				
				onBeginDownload(m_lDataSize);
				      
				// read() returns -1 at end of stream, which ends the loop.
				while ((iBytesRead = xInputStream.read(axBuffer)) > 0)
				{
					xFileOutputStream.write(axBuffer, 0, iBytesRead);
					m_iBytesDownloaded += iBytesRead;
				
					// Fired once per chunk with running totals; a 3000-byte body gives calls with
					// 1024, 2048 and 3000.
					AsuraHttp.this.onDownloadProgressChanged(m_iBytesDownloaded, m_lDataSize);
				}

				// The finally block closes the stream again, which an already-closed
				// FileOutputStream ignores.
				xFileOutputStream.close();

				AsuraHttp.this.onDownloadCompletion(m_iBytesDownloaded, m_lDataSize, true);
				// After this flag is set, the size is overwritten with the file's length on disk,
				// so getDataSize() then reports the bytes actually written.
				m_bFinished  = true;
				//make sure the size we've got is the size of the file we've got
				m_lDataSize = xFile.length();
			}
			catch (MalformedURLException e)
			{
				Asura.OutputToDebugger.error("URL Error occurred when attempting to download '" + m_xURL + "'", e);							
				AsuraHttp.this.onDownloadCompletion(m_iBytesDownloaded, m_lDataSize, false);
	   			m_bError = true;
	   			
			}
			catch (IOException e)
			{
				Asura.OutputToDebugger.error("IO Error occurred when attempting to download '" + m_xURL + "'", e);				
				AsuraHttp.this.onDownloadCompletion(m_iBytesDownloaded, m_lDataSize, false);
				
				if(xHttpURLConnection != null)
				{	
					try 
					{
						// Diagnostics only: any IOException raised while reading the response
						// details is swallowed below.
						Asura.OutputToDebugger.info("Response: " + xHttpURLConnection.getResponseCode() + ": " + xHttpURLConnection.getResponseMessage());
						
						String szHeader = "Header";
						String szValue = "";
						// Each pass logs the pair fetched on the previous pass, so the first line
						// is the placeholder "Header: ". The loop stops once getHeaderField(n)
						// returns null, before that pair is printed.
						for (int n = 0; ; n++) 
						{
							Asura.OutputToDebugger.info( szHeader + ": " + szValue);
							szHeader = xHttpURLConnection.getHeaderFieldKey(n);
							szValue = xHttpURLConnection.getHeaderField(n);
							if (szValue == null) 
							{
								break;
							}
						}
						
						// The error body is logged line by line after its label line; null means
						// the server sent none.
						InputStream xErrorStream = xHttpURLConnection.getErrorStream();
						if(xErrorStream != null) 
						{ 
							BufferedReader xReader = new BufferedReader(new InputStreamReader(xErrorStream, "UTF-8"));
							String szLine = "Getting Error Stream:"; 
							while (szLine != null) 
							{ 
								Asura.OutputToDebugger.info(szLine); 
								szLine = xReader.readLine(); 
							} 
							xReader.close();
						} 
					} 
		            catch (IOException e1) 
		            {
					}
				}
				
				// The error flag is set last, after the hook and the logging, so pollers see
				// isFinished() only once both are done.
				m_bError = true;
			}
			finally
			{
				// The file and the connection are let go whether or not the transfer worked.
				try
				{
					// Runs on success and failure alike, releasing the file and the connection.
					if (xFileOutputStream != null)
					{
						xFileOutputStream.close();
					}
				}
				catch (IOException e)
				{
				}
				if (xHttpURLConnection != null)
				{
					xHttpURLConnection.disconnect();
				}
			}
		}
	};
}
