/*
 * Shows a title-less dialog for one video with actions to play it, copy its link, and download it
 * as SD, HD or audio. The video id and SD URL are set directly on the fields by newInstance, not
 * passed as fragment arguments. When the view is created, GetSizeTask sends a HEAD request for the
 * SD size. If there is an id, GetVideoUrlTask also fetches the video details and sizes and stores
 * the HD and audio URLs in the tags of their text views, and onClick ignores those two buttons
 * until the tags are set. SD and audio downloads go through downloadVideo, which queues the system
 * DownloadManager and falls back to the DownloadJob service. HD sends only the id to DownloadJob.
 */
package easy.facebook.downloader;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.facebook.downloader.apidownload.models.VideoDetailsData;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import easy.facebook.downloader.service.DownloadJob;
import easy.facebook.downloader.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class DownloadVideoDialog extends DialogFragment implements View.OnClickListener{

    /**
     * Label of the HD row. Its tag holds the unescaped HD URL once GetVideoUrlTask succeeds, and
     * onClick uses a non-empty tag as the sign that HD is ready.
     */
    TextView tvDownloadHD;
    TextView tvDownload;
    ProgressBar pgDownloadAudio, pgDownloadHD, pgDownload;
    ImageView ivDownloadHD, ivDownload, ivDownloadAudio;
    RelativeLayout lnDownloadHD, lnDownloadAudio;
    /**
     * Label of the audio row. Its tag holds the unescaped audio URL, and that URL is what
     * downloadVideo receives for an audio download.
     */
    TextView tvDownloadAudio;
    /**
     * Facebook video id. When it is empty there is no HD or audio lookup, and downloadVideo falls
     * back to a URL hash or a timestamp for the file name.
     */
    String videoId;
    String url;

    OnItemClickVideoListener listener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Window features have to be requested before the dialog's content is set, so the title
        // bar is removed here rather than in onCreateView.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        return dialog;
    }

    public static DownloadVideoDialog newInstance(String id, String url) {
        DownloadVideoDialog dialog = new DownloadVideoDialog();
        dialog.videoId = id;
        dialog.url = url;
        return dialog;
    }

    /**
     * Same as the two-argument factory, but it also keeps the listener on the new instance.
     */
    public static DownloadVideoDialog newInstance(String id, String url, OnItemClickVideoListener listener) {
        DownloadVideoDialog dialog = new DownloadVideoDialog();
        dialog.videoId = id;
        dialog.url = url;
        dialog.listener = listener;
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_download_videos, container, false);
        tvDownload = v.findViewById(R.id.tvDownload);
        tvDownloadHD = v.findViewById(R.id.tvDownloadHD);
        tvDownloadAudio = v.findViewById(R.id.tvDownloadAudio);
        pgDownload = v.findViewById(R.id.progress);
        pgDownloadHD = v.findViewById(R.id.progressHD);
        pgDownloadAudio = v.findViewById(R.id.progressAudio);
        ivDownload = v.findViewById(R.id.ivDownload);
        ivDownloadHD = v.findViewById(R.id.ivDownloadHD);
        ivDownloadAudio = v.findViewById(R.id.ivDownloadAudio);
        lnDownloadHD = v.findViewById(R.id.lnDownloadHD);
        lnDownloadAudio = v.findViewById(R.id.lnDownloadAudio);
        return v;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.tvPlay).setOnClickListener(this);
        view.findViewById(R.id.tvDownload).setOnClickListener(this);
        view.findViewById(R.id.tvDownloadHD).setOnClickListener(this);
        view.findViewById(R.id.tvDownloadAudio).setOnClickListener(this);
        view.findViewById(R.id.tvCopyUrl).setOnClickListener(this);
        view.findViewById(R.id.tvCancel).setOnClickListener(this);
        // Starts on every view creation. An empty or null url makes GetSizeTask return 0 without
        // any network call.
        new GetSizeTask().execute(url);
        if (!TextUtils.isEmpty(videoId)) {
            new GetVideoUrlTask().execute(videoId);
        } else {
            // Without an id the HD and audio tags are never set, so their buttons stay inert and
            // only the spinners are hidden here.
            tvDownloadHD.setText(R.string.not_found_hd);
            tvDownloadAudio.setText(R.string.not_found_audio);
            pgDownloadHD.setVisibility(View.GONE);
            pgDownloadAudio.setVisibility(View.GONE);
        }

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tvCancel:
                dismiss();
                break;
            case R.id.tvCopyUrl:
                dismiss();
                Utils.setClipboard(getActivity(), url);
                Toast.makeText(getActivity(), "Video link copied to your clipboard", Toast.LENGTH_SHORT).show();
                break;
            case R.id.tvDownload:
                // The cast assumes the host activity is a WebviewActivity. If the permission check
                // fails, the dialog stays open so the user can try again.
                if (getActivity() == null) return;
                if (!((WebviewActivity) getActivity()).checkWriteStoragePermission())
                    return;
                dismiss();
                downloadVideo(false, url);
                break;
            case R.id.tvDownloadAudio:
                if (getActivity() == null) return;
                if (!((WebviewActivity) getActivity()).checkWriteStoragePermission())
                    return;
                // The tag is set only in the success branch of GetVideoUrlTask, so a tap before
                // that task finishes, or after it fails, does nothing.
                if (tvDownloadAudio.getTag() == null || TextUtils.isEmpty(tvDownloadAudio.getTag().toString()))
                    return;
                dismiss();
                downloadVideo(true, tvDownloadAudio.getTag().toString());
                break;
            case R.id.tvDownloadHD: {
                if (getActivity() == null) return;
                if (!((WebviewActivity) getActivity()).checkWriteStoragePermission())
                    return;
                if (tvDownloadHD.getTag() == null || TextUtils.isEmpty(tvDownloadHD.getTag().toString()))
                    return;
                dismiss();
                // The HD URL in the tag serves only as a readiness check. DownloadJob receives the
                // video id under the "download_ids" extra, with an empty owner name.
                ArrayList<String> ids = new ArrayList<>();
                ids.add(videoId);
                Intent intent = new Intent(getActivity(), DownloadJob.class);
                intent.setAction("download_video_by_ids");
                intent.putExtra("user_owner_name_key", "");
                intent.putStringArrayListExtra("download_ids", ids);
                getActivity().startService(intent);
                break;
            }
            case R.id.tvPlay: {
                dismiss();
                Intent intent = new Intent(getActivity(), PlayVideoActivity.class);
                intent.putExtra("video_url_key", url);
                intent.putExtra("videoId", videoId);
                startActivity(intent);
                break;
            }
        }
    }

    public class GetSizeTask extends AsyncTask<String, Void, Long> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Long doInBackground(String... strings) {
            // Guards against an empty URL, which would make the OkHttp request builder fail.
            if (TextUtils.isEmpty(strings[0])) return new Long(0);
            return getRemoteFileSize(strings[0]);
        }

        @Override
        protected void onPostExecute(Long size) {
            super.onPostExecute(size);

            // The task can finish after the dialog is dismissed, so views are touched only while
            // the dialog is still showing.
            if (getDialog() == null || !getDialog().isShowing()) return;
            pgDownload.setVisibility(View.GONE);
            ivDownload.setVisibility(View.VISIBLE);
            if (size != null) {
                tvDownload.setText(String.format("%s (%s)", getString(R.string.download_sd), getStringSizeLengthFile(size)));
            }
        }
    }

    /**
     * The file name is the video id when there is one, otherwise the hash of url, otherwise a
     * local timestamp, followed by the URL's extension. Files go under
     * Downloads/FOLDER_VIDEOS/"Untitled Folder", with "Audio " in front of the folder name for
     * audio. Because the name is derived this way, a second download of the same id and kind finds
     * the same file and only shows file_exists.
     */
    void downloadVideo(boolean isAudio, String url) {
        Calendar c = Calendar.getInstance();
        StringBuilder sb = new StringBuilder();
        if (Utils.isEmpty(videoId)) {
            if (!TextUtils.isEmpty(url)) {
                sb.append(url.hashCode());
            } else {
                // Calendar.MONTH is zero-based, so 14:05:09 on 3 March 2024 gives
                // "2024-2-3-14-5-9".
                sb.append(c.get(Calendar.YEAR));
                sb.append("-" + c.get(Calendar.MONTH));
                sb.append("-" + c.get(Calendar.DAY_OF_MONTH));
                sb.append("-" + c.get(Calendar.HOUR_OF_DAY));
                sb.append("-" + c.get(Calendar.MINUTE));
                sb.append("-" + c.get(Calendar.SECOND));
            }
        } else {
            sb.append(videoId);
        }
        sb.append(Utils.getFileExtension(url));
        File f = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + File.separator + HQApplication.FOLDER_VIDEOS);
        if (!f.exists()) f.mkdirs();
        f = new File(f.getAbsolutePath() + File.separator + (isAudio ? "Audio " : "") + "Untitled Folder");
        if (!f.exists()) f.mkdirs();
        File dest = new File(f.getAbsolutePath(), sb.toString());
        // An existing file at the computed path counts as already downloaded. Nothing is enqueued
        // and a toast is shown instead.
        if (!dest.isFile()) {
            Toast.makeText(getActivity(), R.string.in_progress, Toast.LENGTH_LONG).show();
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
            request.setDescription("Facebook file");
            request.setTitle("Downloading by Facebook Download");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            }
            // This relative path must build the same folders and name as dest, or the existence
            // check above would not find finished downloads.
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, HQApplication.FOLDER_VIDEOS + File.separator + (isAudio ? "Audio " : "") + "Untitled Folder" + File.separator + sb.toString());
            try {
                // Any exception here, including a missing activity or download service, sends the
                // URL to DownloadJob with an audio or video action, so the download still starts.
                DownloadManager manager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
                manager.enqueue(request);
            } catch (Exception ex) {
                // Fall back to the app's own download service
                ArrayList<String> urls = new ArrayList<>();
                urls.add(url);
                Intent intent = new Intent(getActivity(), DownloadJob.class);
                intent.setAction(isAudio ? "download_audio_by_urls" : "download_video_by_urls");
                intent.putStringArrayListExtra("download_ids", urls);
                intent.putExtra("user_owner_name_key", "");
                getActivity().startService(intent);
            }
        } else {
            Toast.makeText(getActivity(), R.string.file_exists, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Uses a HEAD request so only headers are fetched. contentLength is -1 when the server sends
     * no length, and an IOException yields 0. Both values later show as a Kb figure.
     */
    public static long getRemoteFileSize(String url) {
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(url).head().build();

        Response response = null;
        try {
            response = client.newCall(request).execute();
            long length = response.body().contentLength(); //get the size from the http response headers
            response.close();
            return length;
        } catch (IOException e) {
            if (response != null) response.close();
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Uses 1024-based units with two decimals. For example, 1,572,864 is at least 1,048,576 and
     * under 1,073,741,824, so it gives "1.50 Mb". Anything under 1 MiB, including 0 and negative
     * values, takes the Kb branch, and sizes of 1 TiB or more return an empty string.
     */
    public static String getStringSizeLengthFile(long size) {

        DecimalFormat df = new DecimalFormat("0.00");

        float sizeKb = 1024.0f;
        float sizeMb = sizeKb * sizeKb;
        float sizeGb = sizeMb * sizeKb;
        float sizeTerra = sizeGb * sizeKb;


        if (size < sizeMb)
            return df.format(size / sizeKb) + " Kb";
        else if (size < sizeGb)
            return df.format(size / sizeMb) + " Mb";
        else if (size < sizeTerra)
            return df.format(size / sizeGb) + " Gb";

        return "";
    }

    public class GetVideoUrlTask extends AsyncTask<String, Void, VideoDetailsData> {
        /**
         * Set in doInBackground and read in onPostExecute. Each stays 0 when its source is missing
         * or the HEAD request fails.
         */
        long hdSize = 0;
        long audioSize = 0;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected VideoDetailsData doInBackground(String... strings) {
            try {
                // Both source URLs are unescaped before the HEAD requests, the same way they are
                // before being stored in the tags.
                VideoDetailsData videoDetailsData = HQApplication.getDownloader().getVideoDetailMobile(strings[0]);
                if (videoDetailsData != null && !TextUtils.isEmpty(videoDetailsData.getHd_src())) {
                    hdSize = getRemoteFileSize(Utils.unescapeThumbFacebook(videoDetailsData.getHd_src()));
                }
                if (videoDetailsData != null && !TextUtils.isEmpty(videoDetailsData.getAudio_src())) {
                    audioSize = getRemoteFileSize(Utils.unescapeThumbFacebook(videoDetailsData.getAudio_src()));
                }
                return videoDetailsData;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(VideoDetailsData videoDetailsData) {
            super.onPostExecute(videoDetailsData);
            if (getDialog() == null || !getDialog().isShowing()) return;
            pgDownloadHD.setVisibility(View.GONE);
            pgDownloadAudio.setVisibility(View.GONE);
            // Both HD and audio need a source. If either is missing, both rows show not-found and
            // are disabled, even when the other URL exists.
            if (videoDetailsData == null || TextUtils.isEmpty(videoDetailsData.getHd_src()) || TextUtils.isEmpty(videoDetailsData.getAudio_src())) {
                tvDownloadHD.setText(R.string.not_found_hd);
                tvDownloadAudio.setText(R.string.not_found_audio);
                lnDownloadHD.setEnabled(false);
                lnDownloadAudio.setEnabled(false);
                lnDownloadHD.setFocusable(false);
                lnDownloadAudio.setFocusable(false);
            } else {
                tvDownloadHD.setText(String.format("%s (%s)", getString(R.string.download_hd), getStringSizeLengthFile(hdSize)));
                tvDownloadAudio.setText(String.format("%s (%s)", getString(R.string.download_audio), getStringSizeLengthFile(audioSize)));
                tvDownloadHD.setTag(Utils.unescapeThumbFacebook(videoDetailsData.getHd_src()));
                tvDownloadAudio.setTag(Utils.unescapeThumbFacebook(videoDetailsData.getAudio_src()));
                ivDownloadHD.setVisibility(View.VISIBLE);
                ivDownloadAudio.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Callback type accepted by the three-argument newInstance.
     */
    public interface OnItemClickVideoListener {
        void onItemClick(String id, String url);
    }


}
