/*
 * Writes files into per-owner download folders before the app starts, then checks the start
 * screen's folder list and the folder screen. The tests cover opening photos and videos, the
 * per-item menu, details surviving a rebuild and deleting a folder. Grid cells are matched to
 * files through ListMediaActivity.videos, indexed by each cell's Integer tag. Menu entries are
 * picked by position.
 */
package easy.facebook.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import easy.facebook.downloader.model.MediaController;
import easy.facebook.downloader.view.PhotoPickerPhotoCell;

public class ListMediaActivityTest extends AppTest {
    /**
     * Creates the owner folder under the download folder if needed and writes 2,048 zero bytes, so
     * every saved file has the same small size.
     */
    private File save(String owner, String name) throws Exception {
        File folder = new File(MediaController.getDownloadFolder(), owner);
        folder.mkdirs();
        File file = new File(folder, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[2048]);
        }
        return file;
    }

    /**
     * Needs exactly three files saved to the first folder before startApp, because the label shows
     * the count in parentheses. It taps that folder and returns the screen it opened.
     */
    private ListMediaActivity openFolder(MainActivity main) throws Exception {
        ViewGroup folders = main.findViewById(R.id.downloadFolders);
        assertEquals("Jamie Reyes (3)", ((TextView) folders.getChildAt(0)).getText().toString());
        folders.getChildAt(0).performClick();
        return (ListMediaActivity) open(main);
    }

    @Test
    public void theStartListsFoldersAndAFolderItsPhotosAndVideos() throws Exception {
        File photo = save("Jamie Reyes", "500024.jpg");
        save("Jamie Reyes", "500025.jpg");
        File video = save("Jamie Reyes", "600006.mp4");
        MainActivity main = startApp();
        ListMediaActivity media = openFolder(main);
        assertEquals("Jamie Reyes", media.getSupportActionBar().getTitle().toString());
        RecyclerView grid = media.findViewById(R.id.list);
        rows(grid);
        // The two photos and the one video each get a cell.
        assertEquals(3, grid.getChildCount());

        PhotoPickerPhotoCell videoCell = cellFor(grid, video);
        videoCell.photoImage.performClick();
        Intent player = shadowOf(media).getNextStartedActivity();
        // A video cell's image starts the player with the file path under video_url_key.
        assertEquals(video.getAbsolutePath(), player.getStringExtra("video_url_key"));

        cellFor(grid, photo).photoImage.performClick();
        Intent viewer = shadowOf(media).getNextStartedActivity();
        assertEquals(PhotoViewerActivity.class.getName(), viewer.getComponent().getClassName());
        // The viewer gets only the two photos, not the video, and start_position indexes the
        // tapped photo in that list.
        assertEquals(2, viewer.getStringArrayListExtra("photo_url").size());
        assertEquals(photo.getAbsolutePath(), viewer.getStringArrayListExtra("photo_url").get(viewer.getIntExtra("start_position", -1)));
    }

    @Test
    public void eachItemPlaysSharesShowsDetailsAndDeletes() throws Exception {
        save("Jamie Reyes", "500024.jpg");
        save("Jamie Reyes", "500025.jpg");
        File video = save("Jamie Reyes", "600006.mp4");
        ListMediaActivity media = openFolder(startApp());
        RecyclerView grid = media.findViewById(R.id.list);
        rows(grid);

        // Detail, Share and Play come before Delete because Delete removes the file the others
        // use.
        choose(cellFor(grid, video), 2);
        VideoDetailsDialog details = (VideoDetailsDialog) media.getSupportFragmentManager().findFragmentByTag(VideoDetailsDialog.class.getName());
        assertEquals("600006.mp4", ((TextView) details.getView().findViewById(R.id.tvName)).getText().toString());
        assertEquals(video.getAbsolutePath(), ((TextView) details.getView().findViewById(R.id.tvPath)).getText().toString());
        // 2,048 bytes is about 0.002 MB, which shows with one decimal as 0.0.
        assertEquals("0.0 Mbs", ((TextView) details.getView().findViewById(R.id.tvSize)).getText().toString());

        choose(cellFor(grid, video), 1);
        Intent chooser = shadowOf(media).getNextStartedActivity();
        // Share opens a chooser wrapping an ACTION_SEND intent.
        assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

        choose(cellFor(grid, video), 0);
        assertEquals(video.getAbsolutePath(), shadowOf(media).getNextStartedActivity().getStringExtra("video_url_key"));

        choose(cellFor(grid, video), 3);
        assertFalse(video.exists());
        // After the delete the file is gone and the adapter holds only the two photos.
        assertEquals(2, grid.getAdapter().getItemCount());
    }

    @Test
    public void detailsStayWhenTheScreenIsRebuilt() throws Exception {
        File video = save("Jamie Reyes", "600006.mp4");
        MainActivity main = startApp();
        ((ViewGroup) main.findViewById(R.id.downloadFolders)).getChildAt(0).performClick();
        ActivityController<ListMediaActivity> screen = Robolectric.buildActivity(ListMediaActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        settle();
        RecyclerView grid = screen.get().findViewById(R.id.list);
        rows(grid);
        choose(cellFor(grid, video), 2);

        // Recreate rebuilds the activity, and the details dialog is found again by its tag, still
        // showing the same name.
        screen.recreate();
        settle();
        VideoDetailsDialog details = (VideoDetailsDialog) screen.get().getSupportFragmentManager().findFragmentByTag(VideoDetailsDialog.class.getName());
        assertEquals("600006.mp4", ((TextView) details.getView().findViewById(R.id.tvName)).getText().toString());
    }

    @Test
    public void deleteFolderRemovesIt() throws Exception {
        save("Jamie Reyes", "500024.jpg");
        save("Jamie Reyes", "500025.jpg");
        save("Jamie Reyes", "600006.mp4");
        MainActivity main = startApp();
        ListMediaActivity media = openFolder(main);
        // Delete album asks for confirmation. The positive button removes the whole owner folder
        // and finishes the screen.
        shadowOf(media).clickMenuItem(R.id.delete_album);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertFalse(new File(MediaController.getDownloadFolder(), "Jamie Reyes").exists());
        assertTrue(media.isFinishing());
    }

    private static PhotoPickerPhotoCell cellFor(RecyclerView grid, File file) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Each child's tag is an index into ListMediaActivity.videos. The cell whose entry
            // path equals the file's absolute path is returned, and if none matches the test
            // fails.
            if (ListMediaActivity.videos.get((Integer) grid.getChildAt(i).getTag()).path.equals(file.getAbsolutePath())) {
                return (PhotoPickerPhotoCell) grid.getChildAt(i);
            }
        }
        throw new AssertionError("no cell for " + file);
    }

    /** Opens the item's menu and picks entry 0 Play, 1 Share, 2 Detail or 3 Delete. */
    private static void choose(PhotoPickerPhotoCell cell, int entry) {
        // A tap on the cell's check frame opens the item menu as an AlertDialog. The entry is
        // clicked by position, and settle lets its action finish.
        cell.checkFrame.performClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        menu.getListView().performItemClick(null, entry, entry);
        settle();
    }
}
