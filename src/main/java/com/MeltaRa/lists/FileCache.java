package com.MeltaRa.lists;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileCache
{
    private static final int BUFFER_SIZE = 1024;
    /**
     * Five days in milliseconds: 5*24*60*60*1000 = 432,000,000, which still fits in an int.
     */
    private static final long CACHE_FILE_LIFE = 5 * 24 * 60 * 60 * 1000; // 5
																			// day
    private File cacheDir;
    /**
     * Static and shared by every instance; each new FileCache replaces it with a fresh sweep.
     */
    private static Thread clearOldCacheThread;


    public FileCache(Context context)
    {
    	// Find the dir to save cached images
        cacheDir = context.getCacheDir();
        if (!cacheDir.exists())
        {
            cacheDir.mkdirs();
        }
        clearOldCache();
    }


    /**
     * Waits up to 3 s for the age sweep so that a file just returned is not deleted under the
     * caller.
     */
    public File getFile(String url)
    {
        waitClearCacheThread();
        return new File(cacheDir, escape(url));
    }

    // A utility method to cache the input stream into the file
	public static void cacheToFile(InputStream is, File f)
	{
		// Null input or target does nothing; a failed copy deletes its partial file.
		if (is == null || f == null)
		{
			return;
		}

		waitClearCacheThread();

		OutputStream os = null;
		try
		{
			os = new FileOutputStream(f);
			byte[] bytes = new byte[BUFFER_SIZE];
			int length = 0;
			// read returns -1 at the end of the stream; 0 also stops the loop.
			while ((length = is.read(bytes)) > 0)
			{
				os.write(bytes, 0, length);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			f.delete();
		}
		finally
		{
			if (os != null)
			{
				try
				{
					os.close();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
		}
	}
	

    /**
     * Each escaped character becomes '-' and a letter, and '-' itself "--", so different URLs get
     * different names: "a/b" becomes "a-sb" and "a.b" becomes "a-db".
     */
    private String escape(String url)
    {
    	// Escape the URLs.
        return url.replace("-", "--")
        		  .replace("/", "-s")
        		  .replace(".", "-d")
        		  .replace("?", "-q")
        		  .replace("=", "-e")
        		  .replace("&", "-a");
    }

    // Clear old cached file.
    public void clearOldCache()
    {
        clearOldCacheThread = new Thread(new Runnable()
        {
            public void run()
            {
                // Deletes cache files last changed more than CACHE_FILE_LIFE ago; this runs on a
                // background thread.
                File[] files = cacheDir.listFiles();
                if (files != null)
                {
                    long now = System.currentTimeMillis();
                    for (File f : files)
                    {
                        if (now - f.lastModified() > CACHE_FILE_LIFE)
                        {
                            f.delete();
                        }
                    }
                }
            }
        });
        clearOldCacheThread.start();
    }

    /**
     * After waiting, the thread reference is dropped even if the sweep is still running.
     */
    private static void waitClearCacheThread()
    {
        if (clearOldCacheThread != null)
        {
            try
            {
                clearOldCacheThread.join(3000);
            }
            catch (InterruptedException e1)
            {
                e1.printStackTrace();
            }

            clearOldCacheThread = null;
        }
    }
}
