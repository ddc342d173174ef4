/*
 * Shows the main grid menu and the account options, and carries out sign-out. initMenu builds
 * seven HomeNav entries whose ids equal their list positions and binds them through
 * HomeNavsAdapter; the click handler switches on the position to start the matching screen or an
 * external viewer. showAccOptions opens a dialog for profile, password and sign-out. Confirming
 * sign-out removes the stored login values and sends a sign-out request, and onRequestCompleted
 * then clears the Facebook session and returns to Index. Back moves the whole task to the
 * background instead of closing the screen.
 */
package com.welvazo.thaiilertu.activity;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welvazo.thaiilertu.R;
import com.welvazo.thaiilertu.common.AsyncActivity;
import com.welvazo.thaiilertu.common.BaseActivity;
import com.welvazo.thaiilertu.common.Constants;
import com.welvazo.thaiilertu.common.RequestTask;
import com.welvazo.thaiilertu.common.Thaiilertu;
import com.welvazo.thaiilertu.common.TitleUtils;
import com.welvazo.thaiilertu.common.Utils;
import com.welvazo.thaiilertu.common.Validator;
import com.welvazo.thaiilertu.fb.SessionStore;
import com.facebook.Session;

import java.util.ArrayList;
import java.util.List;

public class Home extends BaseActivity implements AsyncActivity {

	GridView mGridView;
	SharedPreferences preferences;
	private HomeNavsAdapter adapter;
	private List<HomeNav> navs = new ArrayList<HomeNav>();
	AlertDialog mAlertDialog;

	/**
	 * These ids double as grid positions because initMenu adds the items in this order; reordering
	 * the adds without changing the ids makes the click switch open the wrong screens.
	 */
	private final int NAV_EMERGENCIES = 0;
	private final int NAV_ILERT = 1;
	private final int NAV_WHERERU = 2;
	private final int NAV_UANDI = 3;
	private final int NAV_THAI_M_SERVICES = 4;
	private final int NAV_THAI_SMS_SERVICES = 5;
	private final int NAV_WHATIS = 6;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		preferences = getSharedPreferences(Constants.PREF_FILE, Context.MODE_PRIVATE);
		Validator.Validate(this, preferences);

		mGridView = (GridView) findViewById(R.id.gv_nav);

		initMenu();
	}

	/**
	 * Method to init the menu items and their icons
	 */
	public void initMenu() {
		HomeNav navEmergencies = new HomeNav(NAV_EMERGENCIES,
											 getString(R.string.icall),
							 				 getResources().getDrawable(R.drawable.home_emergency));
		navs.add(navEmergencies);

		HomeNav navILert = new HomeNav(NAV_ILERT, 
									   getString(R.string.ilert), 
									   getResources().getDrawable(R.drawable.home_lert));
		navs.add(navILert);

		HomeNav navWhereRU = new HomeNav(NAV_WHERERU,
								   		 getString(R.string.whereru),
								   		 getResources().getDrawable(R.drawable.home_whereru));
		navs.add(navWhereRU);

		HomeNav navUAndI = new HomeNav(NAV_UANDI,
								 	   getString(R.string.uandi),
								 	   getResources().getDrawable(R.drawable.home_uandi));
		navs.add(navUAndI);

		HomeNav navThaiMServices = new HomeNav(NAV_THAI_M_SERVICES,
								 	   		   getString(R.string.thai_m_services),
								 	   		   getResources().getDrawable(R.drawable.thai_service));
		navs.add(navThaiMServices);

		HomeNav navThaiSMSServices = new HomeNav(NAV_THAI_SMS_SERVICES,
								 	   		   getString(R.string.thai_sms_services),
								 	   		   getResources().getDrawable(R.drawable.thai_service));
		navs.add(navThaiSMSServices);

		HomeNav navWhatIs = new HomeNav(NAV_WHATIS,
								 	    getString(R.string.whatis),
								 	    getResources().getDrawable(R.drawable.home_whatis));
		navs.add(navWhatIs);

		// The adapter keeps this same list object, so later changes to navs show after
		// notifyDataSetChanged.
		adapter = new HomeNavsAdapter(this, navs);
		mGridView.setAdapter(adapter);

		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

				Intent intent;
				// Switches on position, not on HomeNav.getId, so it stays correct only while
				// positions and ids agree.
				switch (position) {
				case NAV_EMERGENCIES:
					intent = new Intent(Home.this, Emergencies.class);
					startActivity(intent);
					break;
				case NAV_ILERT:
					intent = new Intent(Home.this, RegisteredServices.class);
					// REORDER_TO_FRONT reuses a running RegisteredServices instance in the task
					// instead of stacking a new one.
					intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(intent);
					break;
				case NAV_WHERERU:
					intent = new Intent(Home.this, WhereRU.class);
					startActivity(intent);
					break;
				case NAV_UANDI:
					intent = new Intent(Home.this, UAndI.class);
					startActivity(intent);
					break;
				case NAV_THAI_M_SERVICES:
					// Tries the store app's market scheme first; if no activity handles it, the
					// same listing opens as a web page.
					try {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=org.me.thai")));
				    } catch (ActivityNotFoundException anfe) {
				    	startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=org.me.thai")));
				    }
					break;
				case NAV_THAI_SMS_SERVICES:
					// Both web entries go to the same viewer and differ only in their url and
					// title extras.
					intent = new Intent(Home.this, WebViewOnly.class);
					intent.putExtra("url", "http://www.thaiairways.com/mobile/en/help/smshelp_en.htm");
					intent.putExtra("title", getString(R.string.thai_sms_services));
					startActivity(intent);
					break;
				case NAV_WHATIS:
					intent = new Intent(Home.this, WebViewOnly.class);
					intent.putExtra("url", "http://www.app.example/whatis.html");
					intent.putExtra("title", getString(R.string.whatis));
					startActivity(intent);
					break;
				// Positions outside the seven entries do nothing.
				default:
					break;
				}
			}
		});
	}
	
	/**
	 * The View parameter is unused; the signature is the one an android:onClick layout handler
	 * requires.
	 */
	public void showAccOptions(View view) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

		alertDialogBuilder.setTitle(getString(R.string.account_options));

		// The item index decides the action: 0 edit profile, 1 change password, 2 sign out and 3
		// cancel, which has no case and only dismisses.
		String[] types = {getString(R.string.edit_profile),
					      getString(R.string.change_password),
					      getString(R.string.sign_out),
					      getString(R.string.cancel)};
		alertDialogBuilder.setItems(types, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				Intent i;

				switch (which) {
				case 0: // Edit profile
					i = new Intent(Home.this, EditProfile.class);
					((Thaiilertu) getApplication()).setImagePath("");
					startActivity(i);
					break;
				case 1: // Change password
					i = new Intent(Home.this, ChangePassword.class);
					startActivity(i);
					break;
				case 2: // Sign out
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
							Home.this);

					// set dialog message
					alertDialogBuilder
							.setMessage(R.string.confirm_signout)
							.setPositiveButton(R.string.ok,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											// Remove current login info from shared preferences
											SharedPreferences.Editor editor = preferences.edit();
											// The login values are removed and committed before
											// the request body is built, so genRequestBody reads
											// preferences without the user id, name or password.
											editor.remove(Constants.PREF_USER_ID);
											editor.remove(Constants.PREF_USER_NAME);
											editor.remove(Constants.PREF_PASSWORD);
											// commit writes synchronously and returns only after
											// the values are stored.
											editor.commit();
											
											String msg = Utils.genRequestBody("ilertu.user-sign-out", preferences);
											
											RequestTask task = new RequestTask();
											// onRequestCompleted ignores its argument, so the
											// logout steps run whatever result is passed back.
											task.setListener(Home.this);
											task.execute(Constants.URL_SIGN_OUT, msg);
										}
									})
							.setNegativeButton(R.string.cancel,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											dialog.cancel();
										}
									});

					// create alert dialog
					mAlertDialog = alertDialogBuilder.create();

					// show it
					mAlertDialog.show();
				}
			}
		});

		// When sign-out is picked, mAlertDialog is overwritten by the confirm dialog, so onPause
		// dismisses whichever dialog was created last.
		mAlertDialog = alertDialogBuilder.create();
		mAlertDialog.show();
	}
	
	public void editSettings(View view) {
		Intent intent = new Intent(this, Settings.class);
		startActivity(intent);
	}

	@Override
	public void onRequestCompleted(String results) {
        // The active Facebook session, if any, is closed and its token cleared, then the active
        // session is set to null and the saved Facebook token removed so it cannot be reused.
        if (Session.getActiveSession() != null) {
        	Session.getActiveSession().closeAndClearTokenInformation();
        }
        Session.setActiveSession(null);
        SessionStore.clear(this);
        
		Intent i = new Intent(this, Index.class);
		// CLEAR_TOP removes activities above an existing Index in the task, and finish then closes
		// Home itself.
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);

		finish();
	}
	
	/*
	 * Back action sends the application to the background
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// From API level 5 the platform delivers back presses to onBackPressed itself; on older
		// levels a first, non-repeated back key is routed there here, and the super call still
		// runs after it.
		if (Build.VERSION.SDK_INT < 5 && keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			this.onBackPressed();
		}
		return super.onKeyDown(keyCode, event);
	}

	public void onBackPressed() {
		// Passing true lets the task move back even when Home is not the task's root activity.
		moveTaskToBack(true);
	}
	
	@Override
	public void onPause() {
		// Dismisses the last dialog shown, so it is not left attached to a paused window.
		if (mAlertDialog !=null) {
			mAlertDialog.dismiss();
		}
		super.onPause();
	}

	// Class to hold nav informations
	public class HomeNav {

		/**
		 * This adapter field is never set and does not affect how the grid renders.
		 */
		private HomeNavsAdapter adapter;
		private String name;
		private Drawable image;
		/**
		 * Holds the NAV_ constant given by initMenu; the grid click handler uses the position
		 * rather than this value.
		 */
		private int id;

		public HomeNav(int id, String name, Drawable image) {
			this.id = id;
			this.name = name;
			this.image = image;
		}

		public int getId() {
			return id;
		}

		public void setId(int id) {
			this.id = id;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public Drawable getImage() {
			return image;
		}

		public void setImage(Drawable image) {
			this.image = image;
		}

		public HomeNavsAdapter getAdapter() {
			return adapter;
		}

		public void setAdapter(HomeNavsAdapter adapter) {
			this.adapter = adapter;
		}
	}

	/**
	 * Draws each HomeNav as a cell with a label and an icon, taken from the list given at
	 * construction.
	 */
	public class HomeNavsAdapter extends BaseAdapter {

		private LayoutInflater layoutInflater;
		/**
		 * The initial empty list is replaced in the constructor by the caller's list.
		 */
		private List<HomeNav> items = new ArrayList<HomeNav>();

		public HomeNavsAdapter(Context context, List<HomeNav> items) {
			layoutInflater = LayoutInflater.from(context);
			this.items = items;
		}

		public int getCount() {
			return items.size();
		}

		public HomeNav getItem(int position) {
			return items.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			HomeNav item = items.get(position);

			HomeNavViewHolder holder;

			// Cells are inflated once and then reused, with their holder taken back from the view
			// tag.
			if (convertView == null) {
				convertView = layoutInflater.inflate(R.layout.gv_categories,
						null);

				holder = new HomeNavViewHolder();
				holder.name = (TextView) convertView
						.findViewById(R.id.categories_txtCategoryName);
				holder.image = (ImageView) convertView
						.findViewById(R.id.categories_image);

				convertView.setTag(holder);

			} else {
				holder = (HomeNavViewHolder) convertView.getTag();
			}

			holder.name.setText(item.getName());
			holder.image.setImageDrawable(item.getImage());

			return convertView;
		}

		/**
		 * Caches a cell's label and image views.
		 */
		private class HomeNavViewHolder {
			TextView name;
			ImageView image;
		}

	}

	@Override
	protected int getLayoutId() {
		return R.layout.act_home;
	}

	@Override
	protected void setTitle() {
		// Only a centered title is added to this header, with no left or right buttons.
		RelativeLayout mRelativeLayout = (RelativeLayout) findViewById(R.id.header);
		// add center text view
		TextView mTextView = TitleUtils.addCenterText(this, mRelativeLayout);
		mTextView.setText(getString(R.string.home));
	}
}
