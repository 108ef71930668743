package com.galberia.wizkidnyimbozotempya;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP to TO_PATH, one request at a time, and broadcasts DOWNLOADING,
 * PROGRESS and then DOWNLOADED, CANCELLED or ERROR. Its CANCEL action is taken when it arrives, so
 * that it reaches the download that is running.
 */
public class FileDownloader extends IntentService {
    /**
     * URI to the time of its latest cancel; a download requested before that time stops.
     */
    private final Map<String, Long> cancels = new ConcurrentHashMap<String, Long>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && AudioCacheService.FILE_DOWNLOADER_ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(AudioCacheService.EXTENDED_DATA_FROM_URI);
            if (fromUri != null) {
                cancels.put(fromUri, intent.getLongExtra(AudioCacheService.EXTENDED_DATA_TIMESTAMP,
                        System.currentTimeMillis()));
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String fromUri, long requested) {
        Long cancelled = cancels.get(fromUri);
        return cancelled != null && cancelled >= requested;
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request == null || request.getAction() != null) {
            return;
        }
        String fromUri = request.getStringExtra(AudioCacheService.EXTENDED_DATA_FROM_URI);
        long requested = request.getLongExtra(AudioCacheService.EXTENDED_DATA_TIMESTAMP, 0);
        File target = new File(request.getStringExtra(AudioCacheService.EXTENDED_DATA_TO_PATH));
        File part = new File(target.getPath() + ".part");
        if (target.exists() && !request.getBooleanExtra(AudioCacheService.EXTENDED_DATA_OVERWRITE, false)) {
            sendDownloaded(request);
            return;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = request.getStringExtra(AudioCacheService.EXTENDED_DATA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " " + connection.getResponseMessage());
            }
            String type = String.valueOf(connection.getContentType()).split(";")[0].trim().toLowerCase(Locale.US);
            List<String> unacceptable = request.getStringArrayListExtra(AudioCacheService.EXTENDED_DATA_UNACCEPTABLE_MIME_TYPES);
            if (unacceptable != null && unacceptable.contains(type)) {
                throw new IOException("Unacceptable MIME type " + type);
            }
            send(broadcast(AudioCacheService.FILE_DOWNLOADER_DOWNLOADING, request));
            long total = connection.getContentLengthLong();
            long progress = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[65536];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    if (isCancelled(fromUri, requested)) {
                        break;
                    }
                    out.write(buffer, 0, n);
                    progress += n;
                    send(broadcast(AudioCacheService.FILE_DOWNLOADER_PROGRESS, request)
                            .putExtra(AudioCacheService.EXTENDED_DATA_PROGRESS_BYTES, progress)
                            .putExtra(AudioCacheService.EXTENDED_DATA_TOTAL_BYTES, total));
                }
            } finally {
                out.close();
                in.close();
            }
            if (isCancelled(fromUri, requested)) {
                part.delete();
                send(broadcast(AudioCacheService.FILE_DOWNLOADER_CANCELLED, request));
            } else if (target.exists() && !target.delete() || !part.renameTo(target)) {
                throw new IOException("Unable to write " + target);
            } else {
                sendDownloaded(request);
            }
        } catch (IOException | RuntimeException e) {
            part.delete();
            send(broadcast(AudioCacheService.FILE_DOWNLOADER_ERROR, request)
                    .putExtra(AudioCacheService.EXTENDED_DATA_ERROR_MESSAGE, String.valueOf(e.getMessage())));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void sendDownloaded(Intent request) {
        send(broadcast(AudioCacheService.FILE_DOWNLOADER_DOWNLOADED, request)
                .putExtra(AudioCacheService.EXTENDED_DATA_AUTOPLAY,
                        request.getBooleanExtra(AudioCacheService.EXTENDED_DATA_AUTOPLAY, false))
                .putExtra(AudioCacheService.EXTENDED_DATA_AUTOPLAY_INTENT,
                        request.<PendingIntent>getParcelableExtra(AudioCacheService.EXTENDED_DATA_AUTOPLAY_INTENT)));
    }

    /**
     * A broadcast about the request, carrying its FROM_URI, TO_PATH and AUDIO_CACHE_FILENAME.
     */
    private static Intent broadcast(String action, Intent request) {
        return new Intent(action).addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(AudioCacheService.EXTENDED_DATA_FROM_URI,
                        request.getStringExtra(AudioCacheService.EXTENDED_DATA_FROM_URI))
                .putExtra(AudioCacheService.EXTENDED_DATA_TO_PATH,
                        request.getStringExtra(AudioCacheService.EXTENDED_DATA_TO_PATH))
                .putExtra(AudioCacheService.EXTENDED_DATA_AUDIO_CACHE_FILENAME,
                        request.getStringExtra(AudioCacheService.EXTENDED_DATA_AUDIO_CACHE_FILENAME));
    }

    private void send(Intent broadcast) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
