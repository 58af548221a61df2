/*
 * newInstance stores the type and URL in the arguments. onCreate starts ResolveTask, and
 * onCreateDialog shows a message while it runs. The task takes fbid from the URL's query and asks
 * the downloader for the full-size URL. On the main thread it then opens the viewer with that
 * single URL, or shows a toast, and dismisses itself either way.
 */
package easy.facebook.downloader;

import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;

import easy.facebook.downloader.utils.Utils;

/**
 * Resolves a /photo/view_full_size/ link to the photo's image URL while it shows a wait dialog,
 * then shows the photo in the viewer (TYPE_VIEW).
 */
public class UrlFragment extends DialogFragment {
    public static final int TYPE_VIEW = 0;
    private static final String TYPE_KEY = "type_key";
    private static final String URL_KEY = "url_key";

    public static UrlFragment newInstance(int type, String url) {
        UrlFragment fragment = new UrlFragment();
        Bundle args = new Bundle();
        args.putInt(TYPE_KEY, type);
        args.putString(URL_KEY, url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only the first creation starts a lookup. After a configuration change the saved state is
        // not null, and no second task is started.
        if (savedInstanceState == null) {
            Utils.executeAsyncTask(new ResolveTask(), getArguments().getString(URL_KEY));
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.app_name)
                .setMessage(R.string.loading_full_size)
                .create();
    }

    private class ResolveTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... params) {
            try {
                String fbid = Utils.getQueryParams(params[0]).get("fbid");
                return HQApplication.getDownloader().getPhotoFullSizeURL(fbid);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(String photoUrl) {
            // The task can outlive the fragment, so nothing is shown once the fragment is
            // detached.
            if (!isAdded()) return;
            if (Utils.isEmpty(photoUrl)) {
                Toast.makeText(getActivity(), R.string.photo_not_found, Toast.LENGTH_SHORT).show();
            } else {
                ArrayList<String> urls = new ArrayList<>();
                urls.add(photoUrl);
                Intent intent = new Intent(getActivity(), PhotoViewerActivity.class);
                intent.putStringArrayListExtra(PhotoViewerActivity.URL, urls);
                startActivity(intent);
            }
            // The result may arrive after the activity saved its state, where a plain dismiss
            // would throw.
            dismissAllowingStateLoss();
        }
    }
}
