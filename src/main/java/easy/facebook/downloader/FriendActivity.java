/*
 * Lists the user's friends with a live text filter and opens a friend's video and photo tabs when
 * the adapter reports the entry as eligible. The list comes either from JSON in the "jsonUser"
 * intent extra or from LoadAllFriendTask. That task reuses friends.json in the cache directory
 * while the cached timestamp is recent, and otherwise fetches the online list and rewrites the
 * cache. The task fills the same friends list that was handed to the adapter, then refreshes the
 * adapter on the UI thread. The isLoading flag makes the search box ignore queries until that
 * refresh is done.
 */
package easy.facebook.downloader;

import android.content.Intent;
import android.facebook.downloader.apidownload.models.Friend;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import easy.facebook.downloader.adapter.FriendRecyclerViewAdapter;
import easy.facebook.downloader.utils.AppPreferences;
import easy.facebook.downloader.utils.ThemeHelper;
import easy.facebook.downloader.utils.Utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;

public class FriendActivity extends BaseActivity {
    RecyclerView recyclerView;
    private ProgressBar progressBar;
    private TextView emptyTextView;
    private FriendRecyclerViewAdapter adapter;
    private LinearLayoutManager mLayoutManager;
    private String jsonUsersData;
    /**
     * Created once in onCreate and handed to the adapter. The background task and the JSON branch
     * fill this same instance with clear and addAll, then notify the adapter.
     */
    private List<Friend> friends;
    /**
     * True from onPreExecute until onPostExecute of LoadAllFriendTask. While it is true,
     * onQueryTextSubmit skips filtering.
     */
    private boolean isLoading;
    TextInputEditText searchField;
    ImageButton btnClear;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The translucent status bar is applied only for theme "0". The theme is set before
        // super.onCreate so it takes effect before the layout is inflated.
        if (AppPreferences.getTheme().equals("0")) {
            Utils.enableSystemTranslucentStatusBar(this, false);
        }
        ThemeHelper.setTheme(this, -1);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friend);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.nav_back);
        getSupportActionBar().setTitle(R.string.friends_videos);
        if (getIntent() != null) {
            jsonUsersData = getIntent().getStringExtra("jsonUser");
        }

        if (friends == null)
            friends = new ArrayList<>();
        findViewById(R.id.searchView).setVisibility(View.VISIBLE);
        btnClear = findViewById(R.id.btnClear);
        btnClear.setVisibility(View.GONE);
        recyclerView = findViewById(R.id.list);
        emptyTextView = findViewById(R.id.empty_textview);
        emptyTextView.setText(R.string.empty_list_users);
        progressBar = findViewById(R.id.progressBar);
        // Predictive item animations are turned off for this list.
        mLayoutManager = new LinearLayoutManager(this) {
            @Override
            public boolean supportsPredictiveItemAnimations() {
                return false;
            }
        };
        recyclerView.setLayoutManager(mLayoutManager);
        adapter = new FriendRecyclerViewAdapter(friends, new FriendRecyclerViewAdapter.OnFriendFragmentInteractionListener() {
            @Override
            public void onFriendFragmentInteraction(String userId, String userName, boolean isShowUserFacebook2019) {
                // Taps on entries the adapter flags as not shown are ignored.
                if (isShowUserFacebook2019) {
                    Intent intent = new Intent(FriendActivity.this, UserVideoPhotoTabActivity.class);
                    intent.putExtra("user_id", userId);
                    intent.putExtra("user_name", userName);
                    startActivity(intent);
                }

            }
        });
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        // With no JSON extra, the list is loaded from the cache or the network. Otherwise the
        // branch below fills it synchronously from the extra.
        if (Utils.isEmpty(jsonUsersData)) {
            loadAllFriends();
        }

        if (!Utils.isEmpty(jsonUsersData) && friends.size() == 0) {
            Gson gson = new Gson();
            // Gson builds the list through a TypeToken, so the cast is unchecked. Malformed JSON
            // here would throw out of onCreate.
            friends.addAll((Collection<? extends Friend>) gson.fromJson(jsonUsersData, new TypeToken<ArrayList<Friend>>() {
            }.getType()));
            adapter.setCopiedValues();
            adapter.notifyDataSetChanged();
            // Unlike after a background load, the adapter is set not to record after it is filled
            // from the extra.
            adapter.setShouldRecord(false);
        }

        searchField = findViewById(R.id.searchField);
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The clear button appears only for text that is non-blank after trimming. The
                // trimmed text is used as the filter query on every change.
                if (!TextUtils.isEmpty(s.toString().trim())) {
                    btnClear.setVisibility(View.VISIBLE);
                } else {
                    btnClear.setVisibility(View.GONE);
                }
                onQueryTextSubmit(s.toString().trim());
            }
        });

        btnClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the field fires afterTextChanged, which hides the button and filters
                // with an empty query.
                searchField.setText("");
            }
        });

        // Counts opens of this screen under the ".friends" key and passes that count with 5 to
        // showInterAds when ads are enabled.
        AppPreferences.increaseOpenApps(".friends");
        if (HQApplication.isShowAds)
            showInterAds(AppPreferences.getCountOpenApps(".friends"), 5);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showLoading() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    private void hideLoading() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    private void showEmptyView() {
        if (emptyTextView != null && emptyTextView.getVisibility() == View.GONE) {
            emptyTextView.setVisibility(View.VISIBLE);
        }
    }

    private void hideEmptyView() {
        if (emptyTextView != null) {
            emptyTextView.setVisibility(View.GONE);
        }
    }

    public void loadAllFriends() {
        Utils.executeAsyncTask(new LoadAllFriendTask());
    }

    /**
     * Lower-cases the query before filtering. It always returns false.
     */
    public boolean onQueryTextSubmit(String query) {
        if (isLoading) return false;
        query = query.toLowerCase();
        adapter.filter(query);
        adapter.setShouldRecord(true);
        return false;
    }

    public class LoadAllFriendTask extends AsyncTask<String, Void, Void> {
        @Override
        protected void onPreExecute() {
            isLoading = true;
            showLoading();
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(String... strings) {
            try {
                // The cache is fresh for 6,400,000 ms, about 1 hour 47 minutes. For example, a
                // cache written 100 minutes (6,000,000 ms) ago is reused.
                long current = Calendar.getInstance().getTimeInMillis();
                // Use the cached list while it is still fresh
                if (AppPreferences.getLastTimeCacheFriends() > (current - 6400000L)) try {
                    File file = new File(getApplicationContext().getCacheDir(), "friends.json");
                    if (file.exists()) {
                        FileReader fileReader = new FileReader(file.getAbsoluteFile());
                        BufferedReader bufferedReader = new BufferedReader(fileReader);
                        // A single readLine is enough because Gson's default toJson output,
                        // written below, contains no line breaks.
                        String line = bufferedReader.readLine();
                        bufferedReader.close();
                        List<Friend> list = new Gson().fromJson(line, new TypeToken<List<Friend>>() {
                        }.getType());
                        // A null or empty cached list falls through to the network fetch instead
                        // of showing an empty screen.
                        if (list != null && list.size() > 0) {
                            friends.clear();
                            friends.addAll(list);
                            return null;
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                List<Friend> list = HQApplication.getDownloader().getOnlineFriends();
                // A null result from the network leaves the current list unchanged. The cache is
                // still rewritten with that list and the timestamp is refreshed.
                if (list != null) {
                    friends.clear();
                    friends.addAll(list);
                }

                try {
                    File file = new File(getCacheDir(), "friends.json");
                    FileWriter fileWriter = new FileWriter(file.getAbsoluteFile());
                    BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
                    bufferedWriter.write(new Gson().toJson(friends));
                    bufferedWriter.close();
                    fileWriter.close();
                    // The timestamp is saved only after the write succeeds, so a failed write
                    // leaves the older timestamp in place.
                    AppPreferences.setLastTimeCacheFriends(Calendar.getInstance().getTimeInMillis());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            } catch (StringIndexOutOfBoundsException e) {
                // ignored
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs on the UI thread after the list has been filled, so the adapter's copy and
            // refresh see the final contents before searching is allowed again.
            super.onPostExecute(aVoid);
            hideLoading();
            adapter.setCopiedValues();
            adapter.notifyDataSetChanged();
            adapter.setShouldRecord(true);
            isLoading = false;
            // The empty view follows the final list size, whether the list came from the cache or
            // the network.
            if (friends.isEmpty()) {
                showEmptyView();
            } else hideEmptyView();
        }
    }
}
