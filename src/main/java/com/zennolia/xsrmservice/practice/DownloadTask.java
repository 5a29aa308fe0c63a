/*
 * An AsyncTask that fetches lesson resources from Config.baseUrl/Config.dataPath/resourceId. It
 * either writes them into a per-resource local folder or collects them as text. doInBackground
 * builds parallel lists of local names and URLs: one per page for png, otherwise a single entry.
 * It then downloads each entry through downloadText or downloadToFile, and downloadToFile unzips
 * zip archives whose cfg or svg is missing. Progress travels as ("desc"|"prog", value) pairs
 * through publishProgress to onProgressUpdate, which forwards them to a weakly held
 * DownloadCallback. Any failure sets errorMessage and cancels the task, so onCancelled deletes the
 * local files and reports onDownloadFailed; otherwise onPostExecute reports onStatusMessage. The
 * public fields must be set before execute.
 */
package com.zennolia.xsrmservice.practice;

import android.os.AsyncTask;

import com.zennolia.xsrmservice.Config;
import com.zennolia.xsrmservice.b1.FileCleaner;
import com.zennolia.xsrmservice.route.ViewUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;

public class DownloadTask extends AsyncTask<Void, String, Long>
{
    /**
     * True from onPreExecute until onPostExecute or onCancelled; isRunning reads it.
     */
    private boolean running = false;
    public int resourceId;
    public String subFolder;
    public String extraFolder;
    /**
     * Weakly held, so the task does not keep the callback alive. Once it has been collected,
     * getCallback returns null and every UI-thread hook skips notifying.
     */
    private WeakReference<DownloadCallback> callbackRef;
    /**
     * Set just before each internal cancel and passed to onDownloadFailed. It stays empty when the
     * task is cancelled from outside.
     */
    private String errorMessage = "";

    public int fileId;
    public String fileType;
    /**
     * Becomes "_<suffix>" in non-png file names. It is used with isEmpty() directly, so it must
     * not be null.
     */
    public String nameSuffix = "";
    public int pageCount;
    public boolean needsCfg;
    public boolean silent;
    public boolean sequential; // download as text instead of to files
    /**
     * Downloaded text is appended here and handed to onStatusMessage. It stays empty for file
     * downloads.
     */
    private String resultText = "";


    @Override
    protected void onPreExecute()
    {
        this.running = true;
    }

    @Override
    protected Long doInBackground(Void... params)
    {
        String downloadDir;
        int downloads = 0;
        try {
            // getDownloadDir already tries to create the folder; the check below cancels if the
            // folder still cannot be made.
            downloadDir = getDownloadDir();
            File downloadDirFile = new File(downloadDir);
            if (!downloadDirFile.exists())
            {
                if (!downloadDirFile.mkdirs()) {
                    errorMessage = "无法创建待下载资源目录";
                    this.cancel(true);
                    return 0L;
                }
            }

            List<String> dataFiles = new ArrayList<String>();
            List<String> dataUrl = new ArrayList<String>();
            // Pages are numbered from 1. The local name uses ViewUtils.abbreviateExtension, while
            // the URL keeps .png. For fileId 12 with pageCount 2, the URLs end in 12-1.png and
            // 12-2.png. A pageCount of 0 yields no entries and returns 0 without an error.
            if("png".equals(fileType))
            {
                for(int i=0; i<pageCount; i++)
                {
                    String fileName = String.format("%d-%d.%s", fileId, i+1, ViewUtils.abbreviateExtension("png"));
                    String fileFullName = String.format("%d-%d.png", fileId, i+1);
                    dataFiles.add(fileName);
                    String tmpurl = String.format(Config.baseUrl+"/%s/%d/%s",
                            Config.dataPath,
                            resourceId,
                            fileFullName);
                    dataUrl.add(tmpurl);
                }
            }
            else
            {
                String sAppend = "";
                // For example, fileId 7, nameSuffix "slow" and fileType "mp3" give the remote name
                // 7_slow.mp3.
                if (!nameSuffix.isEmpty())
                    sAppend = "_" + nameSuffix;
                String fileName = String.format("%d%s.%s", fileId, sAppend, ViewUtils.abbreviateExtension(fileType));
                dataFiles.add(fileName);
                String fileFullName = String.format("%d%s.%s", fileId, sAppend, fileType);
                String tmpurl = String.format(Config.baseUrl+"/%s/%d/%s",
                        Config.dataPath,
                        resourceId,
                        fileFullName);
                dataUrl.add(tmpurl);
            }

            if(sequential)
            {
                resultText = "";
                for (int i=0; i<dataUrl.size(); i++)
                {
                    String sUrl = dataUrl.get(i);

                    // Each item gets an equal slice of the 0–1 range. With 4 items, the second
                    // (i=1) spans 0.25 to 0.5.
                    double startProgress = 1.0*i/ dataUrl.size();
                    double endProgress = 1.0*(i+1)/ dataUrl.size();
                    boolean bval = downloadText(sUrl, startProgress, endProgress);
                    // The loop stops at the first failure, and the returned count covers only
                    // completed items.
                    if(!bval)
                    {
                        errorMessage = "相关资源下载失败";
                        this.cancel(true);
                        return Long.valueOf(downloads);
                    }
                    downloads++;
                }
            }else{
                for (int i=0; i<dataFiles.size(); i++)
                {
                    String fileFullName = dataFiles.get(i);
                    String sUrl = dataUrl.get(i);

                    double startProgress = 1.0*i/ dataFiles.size();
                    double endProgress = 1.0*(i+1)/ dataFiles.size();
                    boolean bval = downloadToFile(downloadDirFile, fileFullName, sUrl, startProgress, endProgress);
                    if(!bval)
                    {
                        errorMessage = "相关资源下载失败";
                        this.cancel(true);
                        return Long.valueOf(downloads);
                    }
                    downloads++;
                }
            }
            return Long.valueOf(downloads);
        }
        catch(java.io.FileNotFoundException e)
        {
            errorMessage = "相关资源不存在";
            e.printStackTrace();
        }
        catch(java.net.UnknownHostException e)
        {
            errorMessage = "无法连接到服务器";
            e.printStackTrace();
        }
        catch (java.net.SocketTimeoutException se)
        {
            errorMessage = "网络连接超时";
            se.printStackTrace();
        }
        catch(Exception ex)
        {
            errorMessage = "下载过程中出现问题啦";
            ex.printStackTrace();
        }
        // Every exception path ends here. A cancelled AsyncTask runs onCancelled instead of
        // onPostExecute, so the cleanup and failure report happen there.
        this.cancel(true);
        return Long.valueOf(downloads);
    }

    private boolean downloadText(String sUrl, double startProgress, double endProgress)
            throws IOException
    {
        if (!silent)
            publishProgress("desc", "正在获取所需资源...");

        URL url = new URL(sUrl);

        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setConnectTimeout(3000);
        urlConnection.setReadTimeout(30000);
        // Cancellation is checked after connecting and after each chunk. A false return is treated
        // by the caller as a failed download.
        if (this.isCancelled())
            return false;
        InputStream fis = null;
        try {
        fis = urlConnection.getInputStream();
        if (this.isCancelled())
        {
            return false;
        }

        int contentLength = urlConnection.getContentLength();
        // A missing or non-positive length is forced to 1, so the division below never divides by
        // zero.
        if (0 >= contentLength)
            contentLength = 1;

        byte[] bs = new byte[2048];
        String lastProgress = "";
        long totalSize = 0;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        while (true)
        {
            int size = fis.read(bs);
            if (size == -1) break;
            if (this.isCancelled())
                return false;
            totalSize += size;
            buf.write(bs, 0, size);

            if (!silent)
            {
                double progress = 0;
                if (totalSize > 0 && contentLength > 0)
                {
                    progress = 1.0 * totalSize / contentLength;
                }
                // Maps the item's own fraction into its slice. Halfway through the 0.25–0.5 item
                // gives 0.375, published as "37".
                progress *= (endProgress - startProgress);
                progress += startProgress;
                String sProgress = String.valueOf((int) (progress * 100.0));
                // Progress is published only when the integer percent changes, not on every
                // 2048-byte chunk.
                if (!sProgress.equals(lastProgress))
                {
                    publishProgress("prog", sProgress);
                    lastProgress = sProgress;
                }
            }
        }
        // Decoded as UTF-8 and appended, so several items concatenate in download order.
        resultText += buf.toString("UTF-8");

        return true;
        } finally {
            if (fis != null)
                fis.close();
            urlConnection.disconnect();
        }
    }

    private boolean downloadToFile(File downloadDirFile,
                                   String fileName,
                                   String sUrl,
                                   double startProgress,
                                   double endProgress)
            throws IOException, ZipException
    {
        try
        {
            String downloadDir = downloadDirFile.getAbsolutePath();

            File dataFile = new File(downloadDirFile, fileName);
            // An existing non-empty file is reused without a network request; an empty file is
            // fetched again.
            boolean needDownload =!dataFile.exists() || dataFile.length()==0;
            if (needDownload)
            {
                // Bytes go to a .tmp file and are renamed only after a full read, so a partial
                // download never appears under the final name that the existence check trusts.
                File targetFile = new File(downloadDirFile, fileName + ".tmp");
                if (!silent)
                    publishProgress("desc", "正在下载所需资源...");
                // Download file from internet
                URL url = new URL(sUrl);
                HttpURLConnection urlConnection =
                        (HttpURLConnection) url.openConnection();
                urlConnection.setConnectTimeout(3000);
                urlConnection.setReadTimeout(30000);
                if (this.isCancelled())
                    return false;
                FileOutputStream fos = new FileOutputStream(targetFile);
                InputStream fis = null;
                try {
                fis = urlConnection.getInputStream();
                if (this.isCancelled())
                {
                    return false;
                }

                int contentLength = urlConnection.getContentLength();
                if (0 >= contentLength)
                    contentLength = 1;

                byte[] bs = new byte[2048];
                String lastProgress = "";
                long totalSize = 0;
                while (true) {
                    int size = fis.read(bs);
                    if (size == -1) break;
                    if (this.isCancelled())
                        return false;
                    totalSize += size;
                    fos.write(bs, 0, size);

                    if (!silent)
                    {
                        double progress = 0;
                        if (totalSize > 0 && contentLength > 0)
                        {
                            progress = 1.0 * totalSize / contentLength;
                        }
                        progress *= (endProgress - startProgress);
                        progress += startProgress;
                        String sProgress = String.valueOf((int) (progress * 100.0));
                        if (!sProgress.equals(lastProgress))
                        {
                            publishProgress("prog", sProgress);
                            lastProgress = sProgress;
                        }
                    }
                }
                } finally {
                    fos.close();
                    if (fis != null)
                        fis.close();
                    urlConnection.disconnect();
                }

                // A failed rename counts as a failed download.
                if (!targetFile.renameTo(dataFile))
                    return false;

            }
            boolean unzipNeed = false;
            if (this.isCancelled())
                return false;

            // Archives are extracted when needsCfg is set and <fileId>.cfg is missing, or when
            // <fileId>.svg is missing. This applies even if the archive itself was already cached.
            if ("zip".equals(fileType))
            {
                unzipNeed = false;
                if (needsCfg)
                {
                    String cfgName = String.format("%d.cfg", fileId);
                    String cfgFullName = String.format("%s/%s", downloadDir, cfgName);
                    File tmpFile = new File(cfgFullName);
                    if (!tmpFile.exists())
                    {
                        unzipNeed = true;
                    }
                }

                if (!unzipNeed)
                {
                    String svgName = String.format("%d.svg", fileId);
                    String svgFullName = String.format("%s/%s", downloadDir, svgName);
                    File tmpFile = new File(svgFullName);
                    if (!tmpFile.exists())
                    {
                        unzipNeed = true;
                    }
                }

            }

            if (unzipNeed)
            {
                // Before extracting, progress jumps to the end of this item's slice.
                publishProgress("prog", String.valueOf((int) (100.0*endProgress)));
                publishProgress("desc", "正在解压所需资源...");

                String targetFileName = downloadDir + "/" + fileName;
                File targetFile = new File(targetFileName);
                File root = new File(downloadDir);
                {
                    String rgenPsd= "ZIP_PASSWORD_PLACEHOLDER";
                    ZipFile zipFile = new ZipFile(targetFile);
                    if(zipFile.isValidZipFile()) {

                        if(root.isDirectory())
                        {
                            if (!root.exists()) {
                                root.mkdir();
                            }
                        }

                        // A password is supplied only when the archive reports itself as
                        // encrypted.
                        if(zipFile.isEncrypted()){
                            zipFile.setPassword(rgenPsd.toCharArray());

                        }
                        // Extracts into the download folder beside the archive, which is where the
                        // cfg and svg checks above look.
                        zipFile.extractAll(downloadDir);

                    }else{
                        // This reaches doInBackground's generic Exception handler, which sets the
                        // general error message and cancels.
                        throw new ZipException("压缩文件不合法,可能被损坏.");
                    }
                }


            }

        }
        catch(Throwable ex)
        {
            // Rethrown so that doInBackground can choose the matching error message.
            throw ex;
        }
        return true;
    }

    @Override
    protected void onPostExecute(Long result)
    {
        running = false;
        DownloadCallback cb = getCallback();
        if (cb != null)
        {
            // Reports fileType, the collected text (empty for file downloads) and nameSuffix.
            cb.onStatusMessage(this.fileType,
                    this.resultText,
                    this.nameSuffix);
        }
    }

    @Override
    protected void onCancelled(Long result)
    {
        running = false;
        // getDownloadDir recreates the folder if it is missing.
        String downloadDir = getDownloadDir();
        File downloadDirFile = new File(downloadDir);
        // Removes the files under the same local names that doInBackground builds; only those
        // final-name files are deleted here.
        if("png".equals(fileType))
        {
            for(int i=0; i<pageCount; i++)
            {
                String fileName = String.format("%d-%d.%s", fileId, i+1, ViewUtils.abbreviateExtension("png"));

                File dataFile = new File(downloadDirFile, fileName);
                if (dataFile.exists())
                    dataFile.delete();
            }
        }
        else
        {
            String sAppend = "";
            if (!nameSuffix.isEmpty())
                sAppend = "_" + nameSuffix;
            String fileName = String.format("%d%s.%s",
                    fileId,
                    sAppend,
                    ViewUtils.abbreviateExtension(fileType));
            File dataFile = new File(downloadDirFile, fileName);
            if (dataFile.exists())
                dataFile.delete();
        }


        DownloadCallback cb = getCallback();
        if (cb != null)
            cb.onDownloadFailed(errorMessage,
                    this.fileType,
                    this.nameSuffix);
    }

    @Override
    protected void onProgressUpdate(String[] values)
    {
        DownloadCallback cb = getCallback();
        if (cb != null)
        {
            // values[0] is the tag and values[1] the payload; a "prog" payload is parsed as an
            // integer percent.
            String paramName = values[0];
            String paramValue = values[1];
            if (paramName.equals("desc"))
                cb.setDescription(paramValue);
            else if (paramName.equals("prog"))
                cb.setProgress(Integer.valueOf(paramValue));
        }
    }

    private String getDownloadDir()
    {
        // The layout is <FileCleaner dir>/data[/subFolder]/resourceId[/extraFolder]. For example,
        // subFolder "a", resourceId 5 and extraFolder "b" give .../data/a/5/b.
        String folderName = FileCleaner.getDirPath() + "/data";
        folderName += "/" +
                String.format("%d", resourceId);
        if (subFolder != null && !subFolder.isEmpty())
        {
            folderName = FileCleaner.getDirPath() + "/data";
            folderName += "/" + subFolder +
                    "/" + String.format("%d", resourceId);
        }

        if (extraFolder != null && !extraFolder.isEmpty())
        {
            folderName += "/" + extraFolder;
        }

        File downloadDir = new File(folderName);
        if (!downloadDir.exists())
            downloadDir.mkdirs();
        return folderName;
    }

    public void setCallback(DownloadCallback cb)
    {
        // Passing null detaches the callback, and all later notifications are skipped.
        if (cb == null)
        {
            callbackRef = null;
        }
        else
        {
            callbackRef = new WeakReference<DownloadCallback>(cb);
        }
    }

    public boolean isRunning()
    {
        return running;
    }

    private DownloadCallback getCallback()
    {
        if (callbackRef == null)
            return null;
        return callbackRef.get();
    }

    /**
     * setDescription and setProgress receive the "desc" and "prog" updates. onStatusMessage gets
     * fileType, the text and nameSuffix on success. onDownloadFailed gets errorMessage, fileType
     * and nameSuffix after cancellation.
     */
    public interface DownloadCallback
    {
        public abstract void setDescription(String description);

        public abstract void setProgress(int progress);

        public abstract void onStatusMessage(String result, String resp, String scoreName);

        public abstract void onDownloadFailed(String error, String result, String scoreName);
    }
}
