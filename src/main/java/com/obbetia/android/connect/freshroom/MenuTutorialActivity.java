/*
 * Runs an eight-page swipeable tutorial with left and right arrows, a page indicator image and an
 * OK button that closes it with RESULT_OK. The pager's selection listener copies the selected
 * position into mCurrentPage and calls updateButtons, which sets button visibility and swaps the
 * indicator drawable. The arrows move the pager relative to mCurrentPage, so that field links
 * them. TutorialAdapter builds each page image from a drawable named after its position.
 */
package com.obbetia.android.connect.freshroom;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.obbetia.android.connect.freshroom.utilities.CelaerActivity;

public class MenuTutorialActivity extends CelaerActivity {
	
	/* UI */
	private ViewPager vViewPager;
	private ImageButton vButtonLeft;
	private ImageButton vButtonRight;
	private ImageView vPageControl;
	private Button vButtonOk;
	
	/* Data */
	private int mCurrentPage;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_menu_tutorial);
		
		vViewPager = (ViewPager)findViewById(R.id.activity_menu_tutorial_viewPager);
		vViewPager.setAdapter(new TutorialAdapter(this));
		vViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				super.onPageSelected(position);
				// Store the position before updateButtons, which reads mCurrentPage.
				mCurrentPage = position;
				updateButtons();
			}
		});
		
		vButtonLeft = (ImageButton)findViewById(R.id.activity_menu_tutorial_nav_button_left);
		vButtonLeft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The left arrow is hidden on page 0 and the right arrow on page 7, so visible
				// arrows only request pages inside the adapter's range.
				vViewPager.setCurrentItem(mCurrentPage-1, true);
			}
		});
		
		vButtonRight = (ImageButton)findViewById(R.id.activity_menu_tutorial_nav_button_right);
		vButtonRight.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				vViewPager.setCurrentItem(mCurrentPage+1, true);
			}
		});
		
		vPageControl = (ImageView)findViewById(R.id.activity_menu_tutorial_nav_pageControl);
		
		vButtonOk = (Button)findViewById(R.id.activity_menu_tutorial_nav_button_ok);
		vButtonOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				setResult(RESULT_OK, intent);
				finish();
			}
		});
		
		// Sets the buttons and indicator for the first page before any swipe happens.
		mCurrentPage = 0;
		updateButtons();
	}
	
	private void updateButtons() {
		if (0 == mCurrentPage) {
			vButtonLeft.setVisibility(View.INVISIBLE);
			vButtonRight.setVisibility(View.VISIBLE);
			vButtonOk.setVisibility(View.INVISIBLE);
		} else if (7 == mCurrentPage) {
			vButtonLeft.setVisibility(View.VISIBLE);
			vButtonRight.setVisibility(View.INVISIBLE);
			vButtonOk.setVisibility(View.VISIBLE);
		} else {
			vButtonLeft.setVisibility(View.VISIBLE);
			vButtonRight.setVisibility(View.VISIBLE);
			vButtonOk.setVisibility(View.INVISIBLE);
		}
		
		// For page 2 this looks up the drawable page_2. getIdentifier returns 0 if no drawable has
		// that name.
		String imageName = String.format("page_%d", mCurrentPage);
		int resID = getResources().getIdentifier(imageName, "drawable", getPackageName());
		vPageControl.setImageResource(resID);
	}
	
	public class TutorialAdapter extends PagerAdapter {
		
		private Context mContext;
		
		public TutorialAdapter(Context context) {
			mContext = context;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page's key object is the ImageView that instantiateItem returned.
			return view == object;
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Inflated without attaching, so the view can be added to the container below and then
			// returned as the page key.
			ImageView imageView = (ImageView)LayoutInflater.from(mContext).inflate(R.layout.page_tutorial, container, false);
			String imageName = String.format("tutorial_%d", position);
			int resID = mContext.getResources().getIdentifier(imageName, "drawable", mContext.getPackageName());
			imageView.setImageResource(resID);
			container.addView(imageView);
			return imageView;
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View)object);
		}
		
		@Override
		public int getCount() {
			return 8;
		}
	}
}
