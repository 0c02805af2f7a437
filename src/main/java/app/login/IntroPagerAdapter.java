/*
 * Supplies a ViewPager with one page per drawable id from IntroImages. Each page is an inflated
 * item_intro layout whose image is loaded to fit the center.
 */
package app.login;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import app.repository.IntroImages;
import ir.marketqr.customer.R;
import ir.alvitia.android.helper.ImageLoader;

public class IntroPagerAdapter extends PagerAdapter {

    Context context;
    LayoutInflater inflater;

    /**
     * Replaced in the constructor. getCount reports its length, so an empty array shows no pages.
     */
    int[] imageIds = new int[0];

    public IntroPagerAdapter(Context context) {
        this.context = context;
        imageIds = IntroImages.getImageIds();
    }

    @Override
    public int getCount() {
        return imageIds.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the page view itself as its key, so comparing identity is enough
        // here.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View itemView = inflater.inflate(R.layout.item_intro, container, false);

        ImageView imageView = itemView.findViewById(R.id.imageView);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

        ImageLoader.loadResourceImage(itemView.getContext(), imageView, imageIds[position], 0);

        // The page must be added to the container before it is returned, as the PagerAdapter
        // contract requires.
        container.addView(itemView);
        return itemView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the view added in instantiateItem, which is also the key passed back here.
        container.removeView((ViewGroup) object);
    }
}
