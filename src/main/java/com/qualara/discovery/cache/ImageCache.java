/*
 * Loads bitmaps by URL through three tiers and reports results through a callback: an in-memory
 * cache limited by item count, PNG files on external storage named from the URL's hash, and an
 * HTTP download. loadImage hands a pooled Worker to a two-thread pool. The Worker checks memory,
 * then disk, then downloads, decodes with subsampling, resizes, caches in memory and queues a
 * FileSaver to write the PNG. A single-thread file pool first measures the cache directory; the
 * resulting byte total, guarded by cacheOnDiskSizeLock, grows with each save and shrinks when a
 * cleaner removes the oldest files once it passes 15 MB. init must run before getInstance returns
 * an instance, and callers stop work through the returned controller, which the Worker polls
 * between steps.
 */
package com.qualara.discovery.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Environment;
import android.util.Log;

import com.qualara.discovery.DiscoveryApp;
import com.qualara.discovery.DiscoveryConstants;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Properties;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

import rhythm.android.cache.BaseCache;
import rhythm.android.cache.StrongCache;

/**
 * Normally reached through init and getInstance, but the public constructor lets a caller supply
 * its own memory cache and HTTP client.
 */
public class ImageCache
{
// ------------------------------ FIELDS ------------------------------

    public static final int CORRUPT_FILE_ERROR_CODE = 1006;

    /**
     * These codes go to imageLoadFailed, which also receives raw HTTP status codes; the four-digit
     * 100x values cannot collide with three-digit HTTP statuses such as 404.
     */
    public static final int FILE_READ_ERROR_CODE = 1002;

    public static final int HTTP_CONTENT_TOO_LARGE = 1005;

    public static final int HTTP_ERROR_CODE = 1004;

    /**
     * Used both as the item limit of the StrongCache built in init and as the eviction threshold
     * checked in addToCache.
     */
    private static final int MAX_CACHE_IMG_COUNT = 40;

    /**
     * 15 MiB, i.e. 15,728,640 bytes; a FileSaver starts a cleaner once the tracked total goes
     * above this, and the cleaner keeps deleting until the total drops below it.
     */
    private static final long MAX_FILE_CACHE_SIZE = 15 * 1024 * 1024;

    public static final int MALFORMED_URL_ERROR_CODE = 1001;
    /**
     * 1 MiB, i.e. 1,048,576 bytes; the Worker rejects a response whose declared length is larger
     * and also stops reading once this many bytes have arrived, which covers bodies of unknown
     * length.
     */
    public static final long MAX_CONTENT_LENGTH = 1024 * 1024;

    public static final int OUTOFMEMORY_ERROR_CODE = 1003;

    /**
     * Assigned only by init, so getInstance returns null before init has run.
     */
    private static ImageCache INSTANCE;
    private static final String LOGTAG = ImageCache.class.getSimpleName();
    /**
     * Downloads and background file saves share these two threads, while fileThread's single
     * thread runs directory measuring and cleaning one after another; all threads run at minimum
     * priority.
     */
    private static final ExecutorService threadPool = Executors.newFixedThreadPool(2, new ThreadFactoryImpl("imageCachePool"));
    private static final ExecutorService fileThread = Executors.newFixedThreadPool(1, new ThreadFactoryImpl("imageCacheFilePool"));
    /**
     * Holds URLs in the order addToCache offered them, not the order they were read, so the head
     * is the oldest insertion still queued; adding the same URL twice queues it twice.
     */
    private final ConcurrentLinkedQueue<String> accessQueue;
    private final BaseCache<Bitmap> imageCache;
    private final HttpClient httpClient;
    /**
     * Pools of reusable runnables; the put methods add while the size is at most 20, so a pool can
     * reach 21 entries.
     */
    private ConcurrentLinkedQueue<FileSaver> cacheOfFileSavers;
    private ConcurrentLinkedQueue<Worker> cacheOfWorkers;
    /**
     * Stays -1 until DirectorySizeMeasurer finishes, which keeps the cleaner idle because -1 is
     * below the limit; every read and write happens while holding cacheOnDiskSizeLock.
     */
    private long cacheOnDiskSize = -1;
    private Object cacheOnDiskSizeLock = new Object();

    private Context ctx;

// -------------------------- STATIC METHODS --------------------------

    private static File getCacheDir(final Context ctx)
    {
        // Stays null when external storage is not mounted, so callers get null both for that case
        // and for a directory that cannot be created.
        File cacheDir = null;
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        {
            cacheDir = new File(Environment.getExternalStorageDirectory(), "agilefusion");
            if (!cacheDir.exists() && !cacheDir.mkdirs())
            {
                Log.w(LOGTAG, "Unable to create root cache directory directory");
                return null;
            }
            // The thumbnails folder sits inside the root folder, so both levels have to exist
            // before files are stored.
            cacheDir = new File(cacheDir, DiscoveryConstants.THUMBS_DIR_NAME);
            if (!cacheDir.exists() && !cacheDir.mkdirs())
            {
                Log.w(LOGTAG, "Unable to create thumbsCache directory");
                return null;
            }
        }
        return cacheDir;
    }

    /**
     * Builds the HTTP client from the properties and a StrongCache limited to MAX_CACHE_IMG_COUNT
     * items, whose size estimate counts four bytes per pixel; replaces any earlier instance.
     */
    public static void init(final DiscoveryApp app, final Properties properties)
    {
        HttpClient hc = createHttpClient(properties);
        INSTANCE = new ImageCache(app, new StrongCache(MAX_CACHE_IMG_COUNT, new BaseCache.ItemSizeCalculater()
        {
            public
            @Override
            int getSize(final Object object)
            {
                Bitmap bitmap = (Bitmap) object;
                // For example, a 200x150 bitmap is counted as 200 * 150 * 4 = 120,000 bytes.
                return bitmap.getWidth() * bitmap.getHeight() * 4;
            }
        }, 100), hc);
    }

// --------------------------- CONSTRUCTORS ---------------------------

    public ImageCache(Context ctx, final BaseCache<Bitmap> imgCache, final HttpClient imgHttpClient)
    {
        this.httpClient = imgHttpClient;
        this.ctx=ctx;
        this.imageCache = imgCache;
        this.accessQueue
                = new ConcurrentLinkedQueue<String>();

        // The directory walk runs on fileThread so construction does not block on disk I/O; until
        // it completes, cacheOnDiskSize remains -1.
        fileThread.submit(new DirectorySizeMeasurer());
        this.cacheOfFileSavers = new ConcurrentLinkedQueue<FileSaver>();
        this.cacheOfWorkers = new ConcurrentLinkedQueue<Worker>();
    }

// -------------------------- OTHER METHODS --------------------------

    protected void addToCache(String requestUrl, Bitmap bm)
    {

        // After adding, when the count exceeds the limit, the URL at the head of accessQueue is
        // evicted; for example, the 41st insertion removes the earliest URL still queued. Reads
        // through getBitmap or a cache hit in the Worker do not move a URL in the queue.
        imageCache.addToCache(requestUrl, bm);
        this.accessQueue.offer(requestUrl);
        if (imageCache.getItemsCount() > MAX_CACHE_IMG_COUNT)
        {
            String lastAccessedUri = this.accessQueue.poll();
            this.imageCache.removeFromCache(lastAccessedUri);
        }
    }

    /**
     * The decode and resize paths call this after an OutOfMemoryError to free cached bitmaps
     * before retrying; files on disk are untouched.
     */
    public void clearCache()
    {
        this.imageCache.clearCache();
        this.accessQueue.clear();
    }

    /**
     * Returns b itself when either limit is -1 or the bitmap already fits. Otherwise both axes are
     * scaled by the smaller ratio, keeping the aspect ratio: 800x600 into 200x200 gives ratios
     * 0.25 and 0.333, so scale 0.25 and a 200x150 result.
     */
    public Bitmap resize(Bitmap b, int maxWidth, int maxHeight)
    {
        Bitmap outBitmap;
        if (maxWidth != -1 && maxHeight != -1)
        {
            if (b.getWidth() > maxWidth || b.getHeight() > maxHeight)
            {
                outBitmap = null;
                float scale = 1;
                float heightScale = 1;
                if (b.getHeight() > maxHeight)
                {
                    heightScale = (float) maxHeight / b.getHeight();
                }
                float widthScale = 1;
                if (b.getWidth() > maxWidth)
                {
                    widthScale = (float) maxWidth / b.getWidth();
                }
                scale = Math.min(heightScale, widthScale);
                if (scale != 1)
                {
                    Matrix matrix = new Matrix();
                    matrix.postScale(scale, scale);
                    int count = 0;
                    // Makes up to three attempts; each OutOfMemoryError empties the memory cache,
                    // requests a GC and waits 300 ms, and if all three fail null is returned,
                    // which the Worker answers by delivering the unscaled bitmap.
                    while (count < 3)
                    {
                        try
                        {
                            // The final true asks for filtering, which smooths the downscaled
                            // pixels.
                            outBitmap = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
                            break;
                        }
                        catch (OutOfMemoryError e)
                        {
                            outBitmap = null;
                            clearCache();
                            System.gc();
                            try
                            {
                                Thread.sleep(300);
                            }
                            catch (InterruptedException e1)
                            {
                            }
                        }
                        count++;
                    }
                }
                else
                {
                    return b;
                }
            }
            else
            {
                return b;
            }
        }
        else
        {
            return b;
        }
        return outBitmap;
    }

    /**
     * Decodes the hashed file for the URL; on success it stamps the file's modification time with
     * the current time so the cleaner, which deletes the oldest-modified files first, treats it as
     * recently used, and adds the bitmap to memory.
     */
    protected Bitmap loadFromFile(String requestUrl)
    {
        File cacheDir = getCacheDir(ctx);
        if (cacheDir != null)
        {
            String filename = createFileName(requestUrl);
            File file = new File(cacheDir, filename);
            if (file.exists() && file != null && file.getName().equalsIgnoreCase(filename))
            {

                byte[] buff = new byte[16 * 1024];
                BitmapFactory.Options opt = new BitmapFactory.Options();
                opt.inTempStorage = buff;
                int retries = 0;
                // A null decode, for an unreadable file, returns null at once with no retry; only
                // OutOfMemoryError is retried, twice, each time after clearing memory and a 200 ms
                // pause.
                while (retries < 2)
                {
                    try
                    {
                        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), opt);
                        if (bitmap != null)
                        {
                            file.setLastModified(System.currentTimeMillis());
                            this.addToCache(requestUrl, bitmap);
                            return bitmap;
                        }
                        else
                        {
                            return null;
                        }
                    }
                    catch (OutOfMemoryError e)
                    {

                        clearCache();
                        System.gc();
                        retries++;
                        try
                        {
                            Thread.sleep(200);
                        }
                        catch (InterruptedException e1)
                        {
                        }
                    }
                }
            }
        }
        return null;
    }

    protected static String createFileName(final String requestUrl)
    {
        // Uses the decimal String.hashCode of the URL, so a negative hash gives a name such as
        // "-123.cache", and distinct URLs with equal hashes map to the same file.
        return String.valueOf(requestUrl.hashCode()) + ".cache";
    }

    /**
     * Returns immediately; the controller is the caller's only way to stop the request, and the
     * callback methods run on a pool thread, not on the caller's.
     */
    public ImageCacheRequestController loadImage(final String url, ImageCacheCallback callback,
                                                 final int maxWidth,
                                                 final int maxHeight)
    {
        ImageCacheRequestController controller = new ImageCacheRequestController();
        Worker worker = getWorker();
        worker.init(url, callback, controller, maxWidth, maxHeight);
        threadPool.submit(worker);
        return controller;
    }

    /**
     * Looks only in memory, never on disk or the network, and ignores maxWidth and maxHeight; a
     * lookup over 100 ms is logged so slow blocking on the caller's thread shows up.
     */
    public Bitmap getBitmap(final String url, int maxWidth, int maxHeight)
    {
        long t = System.currentTimeMillis();
        Bitmap b = imageCache.getFromCache(url);
        long delta = System.currentTimeMillis() - t;
        if (delta > 100)
        {
            Log.w(LOGTAG, "getBitmap() blocking on imageCache time  " + delta);
        }
        return b;
    }

    /**
     * With inLine true the PNG is written on the caller's thread before returning; otherwise it is
     * queued on threadPool. In both cases the saver returns itself to the pool when done.
     */
    public void saveImage(final String url, final Bitmap bmp, final boolean inLine)
    {
        addToCache(url, bmp);
        FileSaver fs = getFileSaver();
        fs.init(url, bmp);
        if (inLine)
        {
            fs.run();
        }
        else
        {
            threadPool.submit(fs);
        }
    }

    /**
     * Deletes every file in the cache directory and zeroes the tracked size, but only while
     * accessQueue is empty. Any failure, including the null directory returned when storage is
     * unmounted, is swallowed.
     */
    public synchronized void wipeCache()
    {
        if(this.accessQueue.size() == 0)
        {
            try{
                final File cache=getCacheDir(ctx);
                final File[] files=cache.listFiles();
                for (final File file : files)
                {
                    file.delete();
                }
                synchronized(this.cacheOnDiskSizeLock)
                {
                    this.cacheOnDiskSize=0;
                }
            }catch(final Throwable e)
            {
            }
        }
    }

    /**
     * Empties memory and both pools; the static executors keep running and the files on disk stay.
     */
    public synchronized void destroy()
    {
        this.imageCache.clearCache();
        this.accessQueue.clear();
        this.cacheOfFileSavers.clear();
        this.cacheOfWorkers.clear();
    }

// -------------------------- INNER CLASSES --------------------------

    protected class CacheDirectoryCleaner implements Runnable, Comparator<File>
    {
        private static final String TAG = "CacheDirectoryCleaner";

        /**
         * Each pass, while storage is mounted and the total is at least the limit, sorts files
         * oldest-modified first, deletes 5% of them and subtracts their lengths. For example, 300
         * files lose 15 per pass; the loop ends when the total falls below the limit.
         */
        public
        @Override
        void run()
        {
            try
            {

                while (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
                {
                    // dont run if less then MAX cache size
                    synchronized(cacheOnDiskSizeLock)
                    {
                        if (cacheOnDiskSize < MAX_FILE_CACHE_SIZE)
                        {
                            return;
                        }

                        Log.v(TAG, "need to clean. cacheonDisk: " + cacheOnDiskSize);
                    }

                    File cacheDir = getCacheDir(ctx);
                    File[] files = cacheDir.listFiles();
                    ArrayList<File> list = new ArrayList<File>(files.length);
                    for (File f : files)
                    {
                        list.add(f);
                    }
                    Collections.sort(list, this);
                    //delete 5 percent of files.
                    int numberToDelete=(int)(list.size() / 20.0f);
                    // Integer truncation gives zero for fewer than 20 files (10 / 20.0 = 0.5
                    // becomes 0), so at least one file is removed to keep each pass making
                    // progress.
                    if(numberToDelete == 0)
                    {
                        numberToDelete = 1;
                    }
                    long size=0;
                    Log.v(TAG, "deleting files: " + numberToDelete);
                    // The list is sorted ascending by modification time, so the first entries are
                    // the files touched longest ago.
                    for (int i=0;i < numberToDelete;i++)
                    {
                        File toDelete = list.get(i);
                        size+=toDelete.length();
                        toDelete.delete();
                    }
                    synchronized(cacheOnDiskSizeLock)
                    {
                        // Subtracts the lengths read before each delete, whether or not the delete
                        // succeeded.
                        cacheOnDiskSize-=size;
                    }
                }
            }catch (Throwable e)
            {
                Log.e(TAG, " error cleaning dir: " + e);
            }
        }

        /**
         * Orders by ascending lastModified, with equal times comparing as 0, which puts the oldest
         * files at the start of the sorted list.
         */
        @Override
        public int compare(File file, File file1)
        {
            return file.lastModified() == file1.lastModified() ? 0 : file.lastModified() > file1.lastModified() ? 1 : -1;
        }
    }

    /**
     * Sums the lengths of the directory's direct entries and overwrites the tracked total. If
     * getCacheDir returns null the resulting exception is caught and logged, and the total stays
     * -1.
     */
    private class DirectorySizeMeasurer implements Runnable
    {
        public
        @Override
        void run()
        {
            try{
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
                {
                    final File[] files=getCacheDir(ctx).listFiles();
                    long totalSize = 0;
                    for (final File file : files)
                    {
                        totalSize+=file.length();
                    }
                    synchronized(cacheOnDiskSizeLock)
                    {
                        cacheOnDiskSize=totalSize;
                    }
                }else
                {
                    Log.w(LOGTAG, "unable to scan thumbs directory, since SDCARD is not mounted");
                }

            }catch (final Throwable th)
            {
                Log.w(LOGTAG, "error in measuring directory size", th);
            }
        }
    }


    /**
     * Pooled writer: init sets the URL and bitmap, run writes them, then clears both fields and
     * returns itself to the pool, so a saver must not be reused after its run ends.
     */
    private class FileSaver implements Runnable
    {
        private static final String TAG = "FileSaver";
        private Bitmap bitmap;
        private String requestUrl;

        protected FileSaver()
        {
        }

        protected void init(String requestUrl, Bitmap bitmap)
        {
            this.requestUrl = requestUrl;
            this.bitmap = bitmap;
        }

        public
        @Override
        void run()
        {
            FileOutputStream out=null;
            try
            {
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
                {
                    String filename = createFileName(this.requestUrl);
                    File file = new File(getCacheDir(ctx), filename);
                    if (file.exists())
                    {
                        Log.w(TAG, "file already exists for :" + requestUrl);
                    }
                    // An overwritten file's old size is already counted.
                    long oldLength = file.length();
                    // Opening the stream truncates an existing file, which is why the old length
                    // is read first.
                    out = new FileOutputStream(file);
                    // PNG is lossless, so the quality value of 100 has no effect on the output.
                    this.bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    synchronized (cacheOnDiskSizeLock)
                    {
                        // Adds only the growth: overwriting a 30 KB file with 32 KB adds 2 KB,
                        // while a new file adds its full length because length() of a missing file
                        // is 0.
                        cacheOnDiskSize += file.length() - oldLength;
                        if (cacheOnDiskSize > MAX_FILE_CACHE_SIZE)
                        {
                            Log.v(TAG, "new size is larger then allowed, starting cleaner: " + cacheOnDiskSize);
                            // The cleaner runs on fileThread, after any measurer or earlier
                            // cleaner; several saves past the limit can queue several cleaners,
                            // and each one returns at once once the total is below the limit.
                            ImageCache.fileThread.submit(new CacheDirectoryCleaner());
                        }
                    }
                }
            }
            catch (IOException e)
            {
                Log.e(TAG, "error saving file " + this.requestUrl + e.getMessage());
            } catch (final Throwable th)
            {
                Log.e(TAG, "error saving file " + this.requestUrl, th);
            }
            finally
            {
                if(out != null)
                {
                    try{
                        out.close();
                    }catch(final IOException io)
                    {
                    }
                }
                requestUrl=null;
                bitmap=null;
                putFileSaverInCache(this);
            }
        }
    }

    /**
     * Pooled request handler: loadImage calls init and submits it to threadPool. The disk and
     * network path resets its fields and returns it to the pool in the finally block.
     */
    private class Worker implements Runnable
    {
        /**
         * A 16 KB buffer kept across requests, used both as the network read chunk and as the
         * decoder's scratch storage.
         */
        private
        @SuppressWarnings("unused")
        byte[] buff;
        private ImageCacheCallback callback;
        private ImageCacheRequestController controller;
        private int maxHeight;
        private int maxWidth;
        private String requestUrl;

        private Worker()
        {
            this.buff = new byte[16 * 1024];
        }

        public void init(String url, ImageCacheCallback callback, ImageCacheRequestController controller, int maxWidth,
                         int maxHeight)
        {
            this.requestUrl = url;
            this.callback = callback;
            this.controller = controller;
            this.maxWidth = maxWidth;
            this.maxHeight = maxHeight;
        }

        public
        @Override
        void run()
        {
            // shouldCancel also fires imageLoadCancelled, so a request cancelled before it starts
            // reports that and does nothing else.
            if (!shouldCancel())
            {
                Bitmap b = imageCache.getFromCache(requestUrl);
                if (b != null)
                {
                    callback.imageLoadCompleted(requestUrl, b);
                }
                else
                {

                    InputStream in=null;
                    HttpEntity entity = null;
                    try
                    {
                        long start = System.currentTimeMillis();
                        // loadFromFile already puts a decoded bitmap into the memory cache, so a
                        // disk hit needs no further caching here.
                        b = loadFromFile(requestUrl);
                        long delta=System.currentTimeMillis() - start;

                        if (b != null)
                        {
                            callback.imageLoadCompleted(this.requestUrl, b);
                        }
                        else
                        {
                            if(this.shouldCancel()){return;}
                            start=System.currentTimeMillis();
                            HttpGet get = new HttpGet(this.requestUrl);
                            HttpResponse resp = httpClient.execute(get);
                            entity=resp.getEntity();
                            if(entity == null)
                            {
                                this.callback.imageLoadFailed(this.requestUrl, HTTP_ERROR_CODE);
                                return;
                            }
                            int code= resp.getStatusLine().getStatusCode();
                            // Any status other than 200 goes to the callback as the error code
                            // itself, for example 404; redirects are followed by the client before
                            // this point.
                            if(code != 200)
                            {
                                this.callback.imageLoadFailed(this.requestUrl, code);
                                return;
                            }
                            // getContentLength returns -1 when the server sends no length, so this
                            // check passes and the read loop's limit applies instead.
                            if(entity.getContentLength() > MAX_CONTENT_LENGTH)
                            {
                                this.callback.imageLoadFailed(this.requestUrl, HTTP_CONTENT_TOO_LARGE);
                                return;
                            }
                            if(this.shouldCancel()){return;}
                            ByteArrayOutputStream bout=new ByteArrayOutputStream();
                            int contentRead=0;
                            in=entity.getContent();
                            try{
                                while(true)
                                {
                                    if(this.shouldCancel())
                                    {
                                        return;
                                    }
                                    // Checked before each read, so a body of exactly
                                    // MAX_CONTENT_LENGTH bytes also fails here before the read
                                    // that would return -1.
                                    if(contentRead >= MAX_CONTENT_LENGTH)
                                    {
                                        this.callback.imageLoadFailed(this.requestUrl, HTTP_CONTENT_TOO_LARGE);
                                        return;
                                    }

                                    int read=in.read(buff);
                                    if(read == -1)
                                    {
                                        break;
                                    }
                                    contentRead+=read;
                                    bout.write(buff, 0, read);
                                    if(this.shouldCancel())
                                    {
                                        return;
                                    }
                                }

                            }finally
                            {
                                if (in != null)
                                {
                                    in.close();
                                }
                            }
                            byte[] imgData = bout.toByteArray();
                            bout.close();
                            delta = System.currentTimeMillis() - start;
                            BitmapFactory.Options opt = new BitmapFactory.Options();
                            opt.inTempStorage = buff;
                            // A bounds-only decode fills outWidth and outHeight without allocating
                            // pixels, which keeps the first pass small.
                            opt.inJustDecodeBounds = true;
                            BitmapFactory.decodeByteArray(imgData, 0, imgData.length, opt);
                            opt.inSampleSize = 1;
                            // Integer division: 1600x1200 with a 200x200 limit gives 6 and 8, so
                            // inSampleSize 6. A limit of -1 gives a negative ratio that leaves
                            // sampling at 1, and a limit of 0 throws ArithmeticException, reported
                            // through the Throwable handler as FILE_READ_ERROR_CODE.
                            int sampleHeight = opt.outHeight / this.maxHeight;
                            int sampleWidth = opt.outWidth / this.maxWidth;
                            int size = Math.min(sampleHeight, sampleWidth);
                            if (size > 1)
                            {
                                opt.inSampleSize = size;
                            }
                            opt.inJustDecodeBounds = false;
                            int bitmapRetries=0;
                            // Allows two decode attempts, each OutOfMemoryError emptying memory
                            // and pausing 500 ms; after two failures the loop exits with b still
                            // null.
                            while(true)
                            {
                                if (bitmapRetries < 2)
                                {
                                    try
                                    {
                                        if (this.shouldCancel()) return;
                                        b = BitmapFactory.decodeByteArray(imgData, 0, imgData.length, opt);
                                        break;
                                    } catch (OutOfMemoryError e)
                                    {
                                        if (bitmapRetries > 2)
                                        {
                                            Log.e(ImageCache.LOGTAG, "error decoding img, current cache size: " + imageCache.getItemsCount(), e);
                                            this.callback.imageLoadFailed(this.requestUrl, OUTOFMEMORY_ERROR_CODE);
                                            return;
                                        }
                                        ImageCache.this.clearCache();
                                        System.gc();
                                        bitmapRetries++;
                                        Thread.sleep(500);
                                    }
                                }else
                                {
                                    break;
                                }
                            }
                            // Null here covers both undecodable data and decoding that ran out of
                            // memory twice.
                            if(b == null)
                            {
                                this.callback.imageLoadFailed(this.requestUrl, CORRUPT_FILE_ERROR_CODE);
                                Log.w(LOGTAG, "unable to decode img: " + this.requestUrl);
                                return;
                            }
                            if(this.shouldCancel())
                            {
                                return;
                            }
                            start = System.currentTimeMillis();
                            // resize returns the same bitmap when it already fits, or null after
                            // three out-of-memory failures.
                            Bitmap resized = resize(b, this.maxWidth, this.maxHeight);
                            if(this.shouldCancel())
                            {
                                return;
                            }

                            // Only a successful resize result is cached and saved; in the fallback
                            // branch the unscaled bitmap is delivered without caching.
                            if (resized != null)
                            {
                                addToCache(this.requestUrl, resized);
                                this.callback.imageLoadCompleted(this.requestUrl, resized);

                                // save img async
                                FileSaver fs = getFileSaver();
                                fs.init(this.requestUrl, resized);
                                // The disk write shares threadPool's two threads with downloads.
                                threadPool.submit(fs);
                            }
                            else
                            {
                                this.callback.imageLoadCompleted(this.requestUrl, b);
                            }
                        }
                    }
                    catch (MalformedURLException e)
                    {
                        this.callback.imageLoadFailed(this.requestUrl, MALFORMED_URL_ERROR_CODE);
                        return;
                    }
                    catch (IOException e)
                    {
                        // Covers connect and read timeouts set in createHttpClient as well as
                        // stream errors.
                        this.callback.imageLoadFailed(this.requestUrl, FILE_READ_ERROR_CODE);
                        Log.e(ImageCache.LOGTAG, "io error ", e);
                    }
                    catch (Throwable e)
                    {
                        Log.e(ImageCache.LOGTAG, "error in processing image request " + this.requestUrl, e);
                        this.callback.imageLoadFailed(this.requestUrl, FILE_READ_ERROR_CODE);
                    }finally
                    {
                        if (in != null)
                        {
                            try
                            {in.close();}
                            catch(IOException e)
                            {
                            }
                        }
                        if (entity != null)
                        {
                            // Consuming the entity lets the connection manager reuse the
                            // connection for later requests.
                            try
                            {entity.consumeContent();}
                            catch(IOException e)
                            {
                            }
                        }
                        // Clearing the references keeps a pooled Worker from holding a callback or
                        // controller between requests.
                        this.callback = null;
                        this.controller = null;
                        this.maxHeight = -1;
                        this.maxWidth = -1;
                        this.requestUrl = null;
                        putWorkerInCache(this);
                    }
                }
            }
        }

        /**
         * Fires imageLoadCancelled each time it sees the flag set, then returns the flag; callers
         * return right after a true result.
         */
        private boolean shouldCancel()
        {
            if (this.controller.isCanceled())
            {
                this.callback.imageLoadCancelled(this.requestUrl);
            }
            return this.controller.isCanceled();
        }
    }

    /**
     * All four methods are called from pool threads, so implementations must hand UI work back to
     * their own thread.
     */
    public static interface ImageCacheCallback
    {
        void imageLoadCancelled(String url);

        void imageLoadCompleted(String url, Bitmap image);

        void imageLoadFailed(String url, int errorCode);

        void imageLoadStarted(String url);
    }

    /**
     * The synchronized accessors make a cancel from the caller's thread visible to the Worker's
     * thread.
     */
    public static class ImageCacheRequestController
    {
        private boolean cancel;

        public synchronized void cancel()
        {
            this.cancel = true;
        }

        public synchronized boolean isCanceled()
        {
            return this.cancel;
        }
    }

    private Worker getWorker()
    {
        // Another thread may empty the queue between the size check and poll, so a null result
        // falls through to creating a new Worker.
        Worker worker = null;
        if (this.cacheOfWorkers.size() > 0)
        {
            worker = this.cacheOfWorkers.poll();
        }
        if (worker == null)
        {
            worker = new Worker();
        }
        return worker;
    }

    private void putWorkerInCache(final Worker w)
    {
        // The check uses <=, so up to 21 Workers are kept; more are left for garbage collection.
        if(this.cacheOfWorkers.size()<=20)
        {
            this.cacheOfWorkers.add(w);
        }
    }

    private FileSaver getFileSaver()
    {
        // As with Workers, a poll after a racing size check can return null, which leads to a new
        // FileSaver.
        FileSaver saver = null;
        if (this.cacheOfFileSavers.size() > 0)
        {
            saver = this.cacheOfFileSavers.poll();
        }
        if (saver == null)
        {
            saver = new FileSaver();
        }
        return saver;

    }

    void putFileSaverInCache(final FileSaver fileSaver)
    {

        // Same 21-entry cap as the Worker pool.
        if(this.cacheOfFileSavers.size()<=20)
        {
            this.cacheOfFileSavers.add(fileSaver);
        }
    }

    /**
     * Null until init has been called.
     */
    public static ImageCache getInstance()
    {
        return INSTANCE;
    }

    private static HttpClient createHttpClient(final Properties properties)
    {
        // The http-timeout property is in seconds and becomes milliseconds: "10" gives 10,000 ms,
        // and with no property 5,000 ms is used for both connect and socket timeouts. A
        // non-numeric value throws NumberFormatException out of init.
        HttpParams params=new BasicHttpParams();
        int timeouts;
        String prop=properties.getProperty("http-timeout");
        if(prop == null)
        {
            timeouts=5000;
        }else
        {
            timeouts=Integer.parseInt(prop)*1000;
        }

        HttpConnectionParams.setConnectionTimeout(params, timeouts);
        HttpConnectionParams.setSoTimeout(params, timeouts);
        HttpConnectionParams.setStaleCheckingEnabled(params, false);
        Log.i("ImageCacheHttp", "Connection with no stale checking, timeouts = " + timeouts);
        HttpClientParams.setAuthenticating(params, false);
        HttpClientParams.setRedirecting(params, true);
        SchemeRegistry sr=new SchemeRegistry();
        sr.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        sr.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        // A thread-safe connection manager is needed because both threadPool threads execute
        // requests on this one client.
        final ClientConnectionManager mgr=new ThreadSafeClientConnManager(params, sr);
        final AbstractHttpClient c=new DefaultHttpClient(mgr, params);
        try
        {
            final BasicHeader userHeader=new BasicHeader("user",
                                                         URLEncoder.encode(properties.getProperty("user"), "UTF-8"));
            final BasicHeader uaHeader=new BasicHeader("User-Agent",
                                                       URLEncoder.encode(properties.getProperty("user-agent"), "UTF-8"));
            // The interceptor adds the URL-encoded user and user-agent headers to every request
            // this client sends.
            c.addRequestInterceptor(new HttpRequestInterceptor()
            {
                public void process(final HttpRequest r, final HttpContext c)
                {
                    r.addHeader(userHeader);
                    r.addHeader(uaHeader);
                }
            });
        }
        catch(final UnsupportedEncodingException ex)
        {
            Log.e("ImageCacheHttp", "Ooops - URL encoding fault");
            // Java requires every platform to support UTF-8, so this path is not expected to run.
            throw new RuntimeException("URL encoding fault", ex);
        }
        return c;
    }

    /**
     * Names threads as the given prefix, a dash and a counter starting at 1, for example
     * "imageCachePool-1", and gives each one minimum priority.
     */
    private static class ThreadFactoryImpl implements ThreadFactory
    {
        private int counter;

        private final String name;

        public ThreadFactoryImpl(final String name)
        {
            this.name = name + '-';
        }

        public Thread newThread(final Runnable r)
        {
            Thread t=new Thread(r, this.name + (++this.counter));
            t.setPriority(Thread.MIN_PRIORITY);
            return t;
        }
    }
}
