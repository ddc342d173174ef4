package com.welvazo.thaiilertu.common;

import android.os.Build;

/**
 * The Constant class. Contains URL Endpoint,
 * SharedPreferences's Key.
 */
public class Constants {

	/** Preference Key. */
	public static final String PREF_FILE = "pref_ilu";

	/** Preference Key. */
	public static final String PREF_USER_ID = "pref_user_id";

	/** Preference Key. */
	public static final String PREF_USER_NAME = "pref_user_name";

	/** Preference Key. */
	public static final String PREF_PASSWORD = "pref_password";

	/** Preference Key. */
	public static final String PREF_USER_TEL_NO = "pref_user_tel_no";

	/** Preference Key. */
	public static final String PREF_USER_IMAGE = "pref_user_image";

	/** Preference Key. */
	public static final String PREF_LANGUAGE = "pref_language";

	/** Preference Key. */
	public static final String PREF_COUNTRY = "pref_country";

	/** Preference Key. */
	public static final String PREF_EMERGENCIES_LATEST_SYNC_TIME = "pref_emergencies_latest_sync_time";

	/** Preference Key. */
	public static final String PREF_FB_KEY = "facebook-session";

	/** Preference Key. */
	public static final String PREF_FB_TOKEN = "access_token";

	/** Preference Key. */
	public static final String PREF_FB_EXPIRES = "expires_in";

	/** Preference Key. */
	public static final String PREF_FB_LAST_UPDATE = "last_update";

	/** Identifier of current device. */
	public static final String DEVICE_ID = Build.FINGERPRINT;

	/** OS version of current device. */
	public static final String DEVICE_VERSION = Build.VERSION.RELEASE;

	/** Application's ID. */
	public static final String APP_ID = "APP_ID_PLACEHOLDER";

	/** Type of the current device. */
	public static final String DEVICE_TYPE = "android";

	/** Initial zoom level of Google Map. */
	public static final float ZOOM_LEVEL = 17.0f;

	/** Default Country ISO Code. */
	public static final String DEFAULT_COUNTRY = "TH";

	/** Default Language ISO Code. */
	public static final String DEFAULT_LANGUAGE = "EN";

	/** Default records of each fetching. */
	public static final int RECORDS_PER_PAGE = 20;

	/** Path where to store emergencies' images. */
	public static final String FOLDER_EMERGENCIES_IMAGES = "/ilertu/images/emgc/%s/";

	/** Default height of Lert images. */
	public static final int LERT_IMAGE_HEIGHT = 600;

	/** Default width of Lert images. */
	public static final int LERT_IMAGE_WIDTH = 600;

	/** Default height of User images. */
	public static final int USER_IMAGE_HEIGHT = 128;

	/** Default width of User images. */
	public static final int USER_IMAGE_WIDTH = 128;

	/** Default font size of all TextViews. */
	public static final int TEXTVIEW_FONT_SIZE = 18;

	/** Temp file's Name of the image used in Lert. */
	public static final String TEMP_IMAGE = "ilu_temp_photo_img.jpg";

	/** Store page of the mobile services app. */
	public static final String URL_THAI_M_SERVICES = "https://play.google.com/store/apps/details?id=com.example.mobileservices";

	/** SMS help page. */
	public static final String URL_THAI_SMS_SERVICES = "http://www.airline.example/mobile/en/help/smshelp_en.htm";

	/** About page. */
	public static final String URL_WHAT_IS_ILERTU = "http://www.appinfo.example/about.html";

	/** Web service's Endpoint. */
	public static final String URL_SIGN_IN = "http://api.notifyhub.example/hybrid/user/sign-in";

	/** Web service's Endpoint. */
	public static final String URL_SIGN_UP = "http://api.notifyhub.example/hybrid/user/sign-up";

	/** Web service's Endpoint. */
	public static final String URL_SIGN_UP_FB = "http://api.notifyhub.example/hybrid//user/sign-up/facebook";

	/** Web service's Endpoint. */
	public static final String URL_SIGN_OUT = "http://api.notifyhub.example/hybrid/user/sign-out";

	/** Web service's Endpoint. */
	public static final String URL_RESET_PASSWORD = "http://api.notifyhub.example/hybrid/user/password/reset";

	/** Web service's Endpoint. */
	public static final String URL_UPDATE_PASSWORD = "http://api.notifyhub.example/hybrid/user/password/change";

	/** Web service's Endpoint. */
	public static final String URL_UPDATE_TEL = "http://api.notifyhub.example/hybrid/user/phone/change";

	/** Web service's Endpoint. */
	public static final String URL_GET_PROFILE = "http://api.notifyhub.example/hybrid/user/get";

	/** Web service's Endpoint. */
	public static final String URL_UPDATE_PROFILE = "http://api.notifyhub.example/hybrid/user/update";

	/** Web service's Endpoint. */
	public static final String URL_GET_FRIENDS = "http://api.notifyhub.example/hybrid/user/friends/list";

	/** Web service's Endpoint. */
	public static final String URL_GET_FRIEND = "http://api.notifyhub.example/hybrid/user/friends/get";

	/** Web service's Endpoint. */
	public static final String URL_ADD_FRIEND = "http://api.notifyhub.example/hybrid/user/friends/add";

	/** Web service's Endpoint. */
	public static final String URL_DELETE_FRIEND = "http://api.notifyhub.example/hybrid/user/friends/delete";

	/** Web service's Endpoint. */
	public static final String URL_UPDATE_FRIEND_PERMISSION = "http://api.notifyhub.example/hybrid/user/friends/permission";

	/** Web service's Endpoint. */
	public static final String URL_UPDATE_ALL_FRIENDS_PERMISSION = "http://api.notifyhub.example/hybrid/user/friends/permission-all";

	/** Web service's Endpoint. */
	public static final String URL_GET_FRIEND_LOCATION = "http://api.notifyhub.example/hybrid/user/location/watch";

	/** Web service's Endpoint. */
	public static final String URL_ADD_GROUP = "http://api.notifyhub.example/hybrid/user/friendgroups/add";

	/** Web service's Endpoint. */
	public static final String URL_DELETE_GROUP = "http://api.notifyhub.example/hybrid/user/friendgroups/delete";

	/** Web service's Endpoint. */
	public static final String URL_UPDATE_GROUP = "http://api.notifyhub.example/hybrid/user/friendgroups/update";

	/** Web service's Endpoint. */
	public static final String URL_UPDATE_FRIEND_GROUPS = "http://api.notifyhub.example/hybrid/user/friends/groups/update";

	/** Web service's Endpoint. */
	public static final String URL_GET_GROUP = "http://api.notifyhub.example/hybrid/user/friendgroups/get";

	/** Web service's Endpoint. */
	public static final String URL_GET_GROUPS = "http://api.notifyhub.example/hybrid/user/friendgroups/list";

	/** Web service's Endpoint. */
	public static final String URL_GET_REQUESTS = "http://api.notifyhub.example/hybrid/user/requests/list";

	/** Web service's Endpoint. */
	public static final String URL_RESPONSE_TO_REQUEST = "http://api.notifyhub.example/hybrid/user/requests/response";

	/** Web service's Endpoint. */
	public static final String URL_GET_REGISTERED_SERVICE = "http://api.notifyhub.example/hybrid/user/services/get";

	/** Web service's Endpoint. */
	public static final String URL_GET_REGISTERED_SERVICES = "http://api.notifyhub.example/hybrid/user/services/list";

	/** Web service's Endpoint. */
	public static final String URL_ADD_SERVICE = "http://api.notifyhub.example/hybrid/user/services/add";

	/** Web service's Endpoint. */
	public static final String URL_DELETE_SERVICE = "http://api.notifyhub.example/hybrid/user/services/delete";

	/** Web service's Endpoint. */
	public static final String URL_GET_EMERGENCIES = "http://api.notifyhub.example/emergencyServices/list";

	/** Web service's Endpoint. */
	public static final String URL_GET_COUNTRIES = "http://api.notifyhub.example/countries/list";

	/** Web service's Endpoint. */
	public static final String URL_LERT = "http://api.notifyhub.example/hybrid/lerts/add";

	/** Web service's Endpoint. */
	public static final String URL_GET_LERTS = "http://api.notifyhub.example/hybrid/lerts/list";

	/** Web service's Endpoint. */
	public static final String URL_GET_LERT = "http://api.notifyhub.example/hybrid/lerts/get";

	/** Web service's Endpoint. */
	public static final String URL_GET_SERVICE = "http://api.notifyhub.example/hybrid/services/get";

	/** Web service's Endpoint. */
	public static final String URL_GET_SERVICES = "http://api.notifyhub.example/hybrid/services/list";

	/** Web service's Endpoint. */
	public static final String URL_GET_CATEGORIES = "http://api.notifyhub.example/hybrid/services/categories/list";

	/** Google Maps routing URL template. */
	public static final String GOOGLE_MAPS_ROUTING = "https://maps.google.com/maps?saddr=%s,%s&daddr=%s,%s";

	/** Message Template of the Web service's Request. */
	public final static String MSG = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
			+ "<lertParams type=\"%1$s\">"
			+ "\t<common>"
			+ "\t\t<device>"
			+ "\t\t\t<deviceType>"
			+ DEVICE_TYPE
			+ "</deviceType>"
			+ "\t\t\t<deviceId>"
			+ DEVICE_ID
			+ "</deviceId>"
			+ "\t\t\t<currentVersion>"
			+ DEVICE_VERSION
			+ "</currentVersion>"
			+ "\t\t</device>"
			+ "\t\t<authen>"
			+ "\t\t\t<username>%2$s</username>"
			+ "\t\t\t<password>%3$s</password>"
			+ "\t\t</authen>"
			+ "\t\t<language>%4$s</language>"
			+ "\t\t<country>%5$s</country>"
			+ "\t\t<lastedUpdateDate>%6$s</lastedUpdateDate>"
			+ "\t\t<appId>" + APP_ID + "</appId>" + "\t</common>" + "%7$s" + "</lertParams>";

}
