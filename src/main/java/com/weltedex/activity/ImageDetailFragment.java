package com.weltedex.activity;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldeza.R;

public class ImageDetailFragment extends Fragment {
    private Typeface robotoTypeface;

    private int mImageNum;
    private ImageView mImageView;
    private TextView mTextView;
    private TextView mTitleView;

    /**
     * images, titles and texts are indexed in parallel by mImageNum, so they must keep the same
     * length and order.
     */
    static final private int[] images = new int[]{
            R.drawable.remove_ads,
            R.drawable.hd,
            R.drawable.icon_slideshows,
            R.drawable.remove_ssc,
            R.drawable.icon_logo
    };
    static final private int[] titles = new int[]{
            R.string.remove_ads,
            R.string.store_hd,
            R.string.store_unlim,
            R.string.store_remove_logo,
            R.string.store_amount
    };
    static final private int[] texts = new int[]{
            R.string.remove_ads_text,
            R.string.store_hd_text,
            R.string.store_unlim_text,
            R.string.store_remove_logo_text,
            R.string.store_amount_text
    };

    /**
     * Factory method to generate a new instance of the fragment given an image number.
     *
     * @param imageNum The image number to load
     * @return A new instance of ImageDetailFragment with imageNum extras
     */
    public static ImageDetailFragment newInstance(int imageNum) {
        final ImageDetailFragment f = new ImageDetailFragment();

        final Bundle args = new Bundle();
        // Callers pass a 1-based number that is stored 0-based, so 1 selects the first entry of
        // each array.
        args.putInt(IMAGE_DATA_EXTRA, imageNum-1);
        f.setArguments(args);

        return f;
    }

    /**
     * Empty constructor, required as per Fragment docs
     */
    public ImageDetailFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get the information about which image to display.
        mImageNum = getArguments() != null ? getArguments().getInt(IMAGE_DATA_EXTRA) : -1;
        // onCreate runs before onCreateView, so the typeface is ready when the views are styled.
        robotoTypeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto Bold.ttf");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate and locate the views in which we'll place the image and texts.
        final View v = inflater.inflate(R.layout.image_detail_fragment, container, false);
        mImageView = (ImageView) v.findViewById(R.id.imageDetail);
        mImageView.setImageResource(images[mImageNum]);

        mTextView = (TextView) v.findViewById(R.id.textDetail);
        // textDetail1 shows the title and textDetail shows the body text.
        mTitleView = (TextView) v.findViewById(R.id.textDetail1);

        mTextView.setText(texts[mImageNum]);
        mTitleView.setText(titles[mImageNum]);

        mTextView.setTypeface(robotoTypeface);
        mTitleView.setTypeface(robotoTypeface);

        return v;
    }

    /**
     * Argument key for the index of the image to show.
     */
    private static final String IMAGE_DATA_EXTRA = "resId";
}
