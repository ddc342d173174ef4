// Replacement for the app's web service (which can't be had here): an account, with the fields
// the app sends and reads back.
package server;

import static server.ReplacementServer.esc;
import static server.ReplacementServer.tag;

public class User {

	/** username is the e-mail (or the Facebook username when Facebook gave no e-mail). */
	public String id = "", username = "", password = "", phone = "", idCard = "", given = "",
			family = "", gender = "", birthday = "", imageUrl = "", facebookId = "", facebookToken = "";

	public String fullName() {
		return (given + " " + family).trim();
	}

	/** The user element that every account answer carries. */
	public String toXml() {
		return "<user id=\"" + esc(id) + "\">" + tag("username", username) + tag("password", password)
				+ tag("phone", phone) + tag("sourceImageUrl", imageUrl) + tag("imageUrl", imageUrl)
				+ tag("idCard", idCard) + "<name>" + tag("given", given) + tag("family", family) + "</name>"
				+ tag("gender", gender) + tag("birthday", birthday)
				+ tag("email", username.contains("@") ? username : "") + "</user>";
	}
}
