package easy.facebook.downloader.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import easy.facebook.downloader.R;
import easy.facebook.downloader.utils.Utils;

/**
 * A square cell of the downloaded-media grid, itemWidth wide: the picture, a "new" mark, a video
 * badge with the duration and, when asked for, a corner button for the item's menu. The picture
 * and the corner button are direct children, so their listeners find the cell's tag on their
 * parent.
 */
public class PhotoPickerPhotoCell extends FrameLayout {
    public ImageView photoImage;
    public FrameLayout checkFrame;
    public FrameLayout newFrame;
    public ImageView imageVideo;
    public TextView videoTextView;
    public int itemWidth;

    public PhotoPickerPhotoCell(Context context, boolean needCheckFrame) {
        super(context);
        photoImage = new ImageView(context);
        photoImage.setId(R.id.photoImage);
        photoImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(photoImage, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        newFrame = new FrameLayout(context);
        newFrame.setBackgroundResource(R.color.news);
        addView(newFrame, new LayoutParams(Utils.dp(10), Utils.dp(10), Gravity.TOP | Gravity.START));

        imageVideo = new ImageView(context);
        imageVideo.setId(R.id.imageVideo);
        imageVideo.setImageResource(R.drawable.ic_play);
        addView(imageVideo, new LayoutParams(Utils.dp(20), Utils.dp(20), Gravity.BOTTOM | Gravity.START));

        videoTextView = new TextView(context);
        videoTextView.setTextColor(Color.WHITE);
        videoTextView.setShadowLayer(2, 0, 0, Color.BLACK);
        LayoutParams textParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.END);
        textParams.setMargins(0, 0, Utils.dp(4), Utils.dp(2));
        addView(videoTextView, textParams);

        checkFrame = new FrameLayout(context);
        checkFrame.setId(R.id.checkFrame);
        if (needCheckFrame) {
            ImageView more = new ImageView(context);
            more.setImageResource(R.drawable.ic_more);
            checkFrame.addView(more, new LayoutParams(Utils.dp(24), Utils.dp(24), Gravity.CENTER));
            addView(checkFrame, new LayoutParams(Utils.dp(40), Utils.dp(40), Gravity.TOP | Gravity.END));
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int spec = MeasureSpec.makeMeasureSpec(itemWidth, MeasureSpec.EXACTLY);
        super.onMeasure(spec, spec);
    }
}
