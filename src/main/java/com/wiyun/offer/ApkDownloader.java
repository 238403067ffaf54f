/*
 * Downloads one offer's APK at a time on a single daemon thread and then opens the package
 * installer on the file. Callers start the thread once with startDownloader; setOffer then hands
 * it an offer under the shared lock and wakes it. For each offer, run may launch an already
 * installed app. Otherwise it reuses a cached file whose length matches Content-Length and which
 * opens as a zip, or else streams the response to disk while updating an ongoing notification
 * keyed by the offer's hashCode. Results go out as ACTION_DOWNLOAD_SUCCESS or
 * ACTION_DOWNLOAD_FAILED broadcasts, limited to registered receivers.
 */
package com.wiyun.offer;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.view.View;
import android.widget.RemoteViews;

import com.wiyun.offer.data.ClickStats;
import com.wiyun.offer.data.Offer;
import com.wiyun.offer.util.HashUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipFile;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HTTP;

/**
 * 同时只有一个ApkDownloader可以下载，其他的只能等待该ApkDownloader下载完成后才能启动下一个
 */
public final class ApkDownloader extends Thread {
    /**
     * The offer being handled; null means the thread is idle. setOffer sets it under the lock, and
     * run clears it after every attempt.
     */
    private Offer offer;
    /**
     * The downloadedBytes value at the last progress notification. writeResponseToFile refreshes
     * the notification only after more than 100000 new bytes.
     */
    private int lastNotifiedBytes = 0;
    /**
     * Set by cancelDownload and checked after each chunk is written, so the partial file is
     * deleted and no failure toast is shown. It is reset at the start of each download.
     */
    private boolean cancelled;
    /**
     * Content-Length of the current response, or 1000000 when the header is missing. It is the
     * maximum of the progress bar.
     */
    private int totalBytes;
    private int downloadedBytes;
    /**
     * Resolved by name in the host package when the instance is built, so
     * OfferManager2.getContext() must be non-null when startDownloader first runs.
     */
    private int layoutId = OfferManager2.getContext().getResources().getIdentifier("wy_offer_notification", "layout", OfferManager2.getContext().getPackageName());
    /**
     * When true, run leaves its loop and clears instance, and writeResponseToFile aborts the
     * current file.
     */
    private boolean paused = false;
    /**
     * The single downloader. It is null until startDownloader runs and becomes null again once run
     * exits.
     */
    private static ApkDownloader instance;
    /**
     * Monitor shared by callers and the thread. setOffer and cancelDownload notify on it, and run
     * waits on it while idle.
     */
    private static Object lock = new Object();

    private ApkDownloader() {
    }

    /**
     * Creates and starts the thread only when none exists. As a daemon thread it does not keep the
     * process alive.
     */
    public static void startDownloader() {
        if (instance == null) {
            instance = new ApkDownloader();
            instance.setDaemon(true);
            instance.start();
        }
    }

    /**
     * The offer is taken only if the thread exists and is idle. Otherwise it is dropped without
     * notice, so callers check isAvailable first.
     */
    public static void setOffer(Offer offer) {
        synchronized (lock) {
            if (instance != null) {
                if (instance.offer == null) {
                    instance.offer = offer;
                    lock.notify();
                }
            }
        }
    }

    public static Offer getCurrentOffer() {
        synchronized (lock) {
            return (instance != null) ? instance.offer : null;
        }
    }

    /**
     * Only sets the flag and wakes the thread. A running download stops after its next chunk.
     */
    public static void cancelDownload() {
        synchronized (lock) {
            if (instance != null) {
                instance.cancelled = true;
                lock.notify();
            }
        }
    }

    /**
     * True only when the thread exists and has no offer.
     */
    public static boolean isAvailable() {
        synchronized (lock) {
            return (instance != null) && (instance.offer == null);
        }
    }

    /**
     * Falls back to the same 1000000 default that run uses when Content-Length is missing.
     */
    private static int getTotalBytes() {
        return (instance != null) ? instance.totalBytes : 1000000;
    }

    private static int getDownloadedBytes() {
        return (instance != null) ? instance.downloadedBytes : 0;
    }

    /**
     * Launches the app only for offers with commission above 1 whose package is installed. It then
     * records a pending offer, click type 3 and a "launch" action. If startApp throws, the result
     * stays false and the caller goes on to download.
     */
    private boolean tryLaunchInstalled() {
        boolean launched = false;
        if (this.offer.getCommission() > 1) {
            if (OfferManager2.isAppInstalled(this.offer.getPackageName())) {
                try {
                    OfferManager2.startApp(this.offer.getPackageName());
                    launched = true;
                    OfferManager2.addPendingOffer(this.offer);
                    ClickStats.addClick(this.offer.getId(), 3);
                    GameScreen.reportAction(this.offer.getId(), "launch");
                } catch (Exception e) {

                }
            }
        }

        return launched;
    }

    /**
     * Shows the failure toast, removes the progress notification and broadcasts the failure.
     */
    private void notifyFailed() {
        OfferManager2.a(ResourceStrings.getLocalizedString("failed_download_file"));
        Context ctx = OfferManager2.getContext();
        if (ctx != null) {
            // 一定要先取消掉前面的通知再通知失败
            ((NotificationManager) OfferManager2.getContext().getSystemService(
                    Context.NOTIFICATION_SERVICE)).cancel(this.offer.hashCode());
            Intent i = new Intent("com.wiyun.offer.ACTION_DOWNLOAD_FAILED");
            i.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
            ctx.sendBroadcast(i);
        }
    }

    public final void run() {
        // Lowest priority, so the download yields CPU to the app's other threads.
        Process.setThreadPriority(Process.THREAD_PRIORITY_LOWEST);
        while (!paused) {
            synchronized (lock) {
                // A loop rather than a single wait, because cancelDownload's notify and spurious
                // wakeups return without an offer.
                while (this.offer == null) {
                    try {
                        lock.wait();
                        if (paused) {
                            break;
                        }
                    } catch (InterruptedException ignored) {
                    }
                }
            }

            // Checked again outside the lock, because the inner break only leaves the wait loop.
            if (paused) {
                break;
            }

            // When the app is already installed there is no download. State is reset and success
            // is broadcast, and the notification is not touched.
            if (tryLaunchInstalled()) {
                this.offer = null;
                this.downloadedBytes = 0;
                Context ctx = OfferManager2.getContext();
                if (ctx != null) {
                    Intent i = new Intent("com.wiyun.offer.ACTION_DOWNLOAD_SUCCESS");
                    i.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
                    ctx.sendBroadcast(i);
                }
                continue;
            }

            DefaultHttpClient client = null;
            try {
                // The name is the hex digest of the URL, so the same URL always maps to the same
                // cached file.
                String fileName = HashUtils.toHex(HashUtils.digest(offer.getApkUrl()));
                File apk = new File(Environment.getExternalStorageDirectory().getPath(),
                        ".wiyun/wioffer/" + fileName + ".apk");

                // Clears a cancel left from an earlier request so it cannot abort this one.
                cancelled = false;
                client = BitmapDecoder.createHttpClient();
                HttpResponse r = client.execute(new HttpGet(offer.getApkUrl()));

                // Any status below 300 counts as success; redirects and errors go to notifyFailed.
                if (r.getStatusLine().getStatusCode() < HttpStatus.SC_MULTIPLE_CHOICES) {
                    Header cl = r.getFirstHeader(HTTP.CONTENT_LEN);
                    // Default used when Content-Length is missing. Cache reuse is then skipped,
                    // because it needs an exact length match.
                    this.totalBytes = 1000000;
                    boolean isZipValid = false;
                    if (cl != null) {
                        this.totalBytes = BitmapDecoder.d(cl.getValue());

                        try {
                            // A cached file is reused only when its length equals Content-Length
                            // and it opens as a zip. For example, a header of 2500000 with a
                            // 1200000-byte file leads to a fresh download.
                            if (apk.exists() && (apk.length() == this.totalBytes)) {
                                ZipFile zip = null;
                                try {
                                    zip = new ZipFile(apk);

                                    isZipValid = true;
                                } catch (Exception e) {

                                } finally {
                                    if (zip != null) {
                                        try {
                                            zip.close();
                                        } catch (Exception ignored) {
                                        }
                                    }
                                }
                            }
                        } catch (Exception ignored) {
                        }
                    }

                    Context ctx = OfferManager2.getContext();
                    if (isZipValid) {
                        installApk(apk);
                    } else {
                        if (ctx != null) {
                            // Shows the notification at zero progress before the first chunk
                            // arrives.
                            showProgressNotification(this.offer.getName());
                        }

                        if (writeResponseToFile(r, apk)) {
                            installApk(apk);
                        } else {

                            // Does the same work as notifyFailed, except that the toast is skipped
                            // after a user cancel.
                            apk.delete();

                            // 取消下载时绝对不能显示消息
                            if (!cancelled) {
                                OfferManager2.a(ResourceStrings.getLocalizedString("failed_download_file"));
                            }

                            if (ctx != null) {
                                // 一定要先取消掉前面的通知再通知失败
                                ((NotificationManager) OfferManager2.getContext().getSystemService(
                                        Context.NOTIFICATION_SERVICE)).cancel(this.offer.hashCode());
                                Intent i = new Intent("com.wiyun.offer.ACTION_DOWNLOAD_FAILED");
                                i.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
                                ctx.sendBroadcast(i);
                            }
                        }
                    }
                } else {
                    notifyFailed();
                }
            } catch (Exception e) {
                // Any exception, including I/O errors raised by writeResponseToFile, is reported
                // as a failure.
                notifyFailed();
            } finally {
                if (client != null) {
                    try {
                        client.getConnectionManager().shutdown();
                    } catch (Exception ignored) {
                    }
                }

                // Resets state so the next pass waits again and isAvailable reports true.
                this.offer = null;
                this.downloadedBytes = 0;
                this.lastNotifiedBytes = 0;
            }
        }

        // Cleared after the loop ends so that startDownloader can create a new thread.
        instance = null;
    }

    /**
     * Checks for an installed app again before installing. If none is launched, it records a
     * pending offer, click type 1 and a "download" action, then opens the file with the APK MIME
     * type. If no activity accepts the intent, the file is deleted and failure is reported.
     */
    private void installApk(File apk) {
        if (!tryLaunchInstalled()) {
            OfferManager2.addPendingOffer(offer);
            ClickStats.addClick(offer.getId(), 1);
            GameScreen.reportAction(offer.getId(), "download");

            Context ctx = OfferManager2.getContext();
            if (ctx != null) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                try {
                    ctx.startActivity(i);
                } catch (Throwable t) {
                    apk.delete();
                    notifyFailed();
                    return;
                }

                // 一定要先取消掉前面的通知再通知成功
                ((NotificationManager) OfferManager2.getContext().getSystemService(
                        Context.NOTIFICATION_SERVICE)).cancel(this.offer.hashCode());

                Intent i2 = new Intent("com.wiyun.offer.ACTION_DOWNLOAD_SUCCESS");
                i2.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
                ctx.sendBroadcast(i2);
            }
        }
    }

    /**
     * Streams the body in 4096-byte chunks and returns true only at end of stream. It returns
     * false on cancel or pause, on any read or write error, or when there is no content stream.
     * Every false return after the file was opened deletes it.
     */
    private boolean writeResponseToFile(HttpResponse r, File apk) throws IOException {
        byte[] tmp = new byte[4096];
        InputStream is = r.getEntity().getContent();

        if (is != null) {
            FileOutputStream os = null;
            try {

                os = new FileOutputStream(apk);
                // The loop starts with l at 0, so the first write is empty; it stops when read
                // returns -1.
                for (int l = 0; l != -1; l = is.read(tmp)) {
                    os.write(tmp, 0, l);
                    // 取消和暂停下载时，删除已下载部分
                    if (paused || cancelled) {
                        if (os != null) {
                            os.flush();
                            os.close();
                            os = null;
                        }

                        apk.delete();
                        return false;
                    }
                    // Bytes are counted only after the cancel check, so an aborted chunk never
                    // shows as progress.
                    this.downloadedBytes += l;

                    // 至少要达到100K才更新一次通知栏
                    if (OfferManager2.getContext() != null && (this.downloadedBytes - this.lastNotifiedBytes > 100000)) {
                        showProgressNotification(this.offer.getName());
                        this.lastNotifiedBytes = this.downloadedBytes;
                    }
                }

                return true;
            } catch (Exception e) {

            } finally {
                if (os != null) {
                    try {
                        os.flush();
                        os.close();
                    } catch (Exception ignored) {
                    }
                }
            }

            apk.delete();
        }
        return false;
    }

    /**
     * Builds an ongoing notification whose tap opens OfferList. It uses the same hashCode id that
     * notifyFailed and installApk cancel, so each update replaces the last one. The percentage is
     * computed in long, so 30000000 bytes × 100 does not overflow int. For example, 250000/1000000
     * gives 25%, and a zero total gives 0.
     */
    private void showProgressNotification(String title) {
        final String s = ResourceStrings.getLocalizedString("downloading") + " \"" + title + "\"...";
        final Context ctx = OfferManager2.getContext();
        Intent i = new Intent(ctx, OfferList.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        Resources res = ctx.getResources();
        String pkg = ctx.getPackageName();
        Notification notification = new Notification();
        // An ongoing notification cannot be swiped away by the user.
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        notification.icon = res.getIdentifier("icon",
                "drawable", pkg);
        notification.tickerText = s;
        notification.contentIntent = PendingIntent.getActivity(ctx, 0, i, PendingIntent.FLAG_IMMUTABLE);

        RemoteViews contentView = new RemoteViews(pkg, layoutId);
        contentView.setViewVisibility(ResourceIds.getViewId("panel_image"), View.GONE);
        contentView.setViewVisibility(ResourceIds.getViewId("panel_event"), View.GONE);
        contentView.setProgressBar(ResourceIds.getViewId("down_progress_bar"), getTotalBytes(), getDownloadedBytes(), false);
        contentView.setTextViewText(ResourceIds.getViewId("down_title"), s);
        contentView.setTextViewText(ResourceIds.getViewId("down_progress_info"),
                String.format("%d/%d (%d%%)", getDownloadedBytes(), getTotalBytes(),
                        getTotalBytes() == 0 ? 0 : (int) (getDownloadedBytes() * 100L / getTotalBytes())));
        contentView.setImageViewResource(ResourceIds.getViewId("image"), ResourceIds.getDrawableId("icon"));
        notification.contentView = contentView;

        ((NotificationManager) OfferManager2.getContext().getSystemService(
                Context.NOTIFICATION_SERVICE)).notify(this.offer.hashCode(), notification);
    }
}
