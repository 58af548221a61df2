/*
 * A dialog fragment that lists a media entry's name, path, date, duration and size in a title-less
 * dialog with a transparent window background. newInstance stores the entry in the arguments, and
 * onViewCreated reads it back and fills the text views.
 */
package easy.facebook.downloader;

import android.app.Dialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import easy.facebook.downloader.model.MediaController;
import easy.facebook.downloader.utils.Utils;

/**
 * Build this with newInstance, which keeps photoEntry in the arguments, so a dialog that the
 * framework recreates reads it again.
 */
public class VideoDetailsDialog extends DialogFragment {
    MediaController.PhotoEntry photoEntry;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Window features must be requested before the dialog's content is set, so this is done
        // here in onCreateDialog.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        return dialog;
    }

    public static VideoDetailsDialog newInstance(MediaController.PhotoEntry photoEntry) {
        VideoDetailsDialog dialog = new VideoDetailsDialog();
        Bundle args = new Bundle();
        args.putSerializable("photoEntry", photoEntry);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dialog_video_details, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The name falls back to the bucket id when empty, and the path shows thumbPath in
        // preference to path.
        photoEntry = (MediaController.PhotoEntry) getArguments().getSerializable("photoEntry");
        float megabytes = (float) ((double) photoEntry.size / (1024d * 1024d));
        // Truncates, not rounds, to two decimals: 5,500,000 bytes is 5.2452 MB, times 100 is
        // 524.52, cast to 524, giving 5.24.
        megabytes = (int)(megabytes * 100)/100f;
        ((TextView)view.findViewById(R.id.tvName)).setText(!TextUtils.isEmpty(photoEntry.name) ? photoEntry.name : photoEntry.bucketId + "");
        ((TextView)view.findViewById(R.id.tvPath)).setText(!TextUtils.isEmpty(photoEntry.thumbPath) ? photoEntry.thumbPath : photoEntry.path);
        ((TextView)view.findViewById(R.id.tvDate)).setText(Utils.getStringFromLong(photoEntry.dateTaken, "yyyy/MM/dd HH:mm"));
        ((TextView)view.findViewById(R.id.tvDuration)).setText(Utils.getDuration(photoEntry.duration));
        ((TextView)view.findViewById(R.id.tvSize)).setText(String.format("%s Mbs",megabytes));
    }
}
