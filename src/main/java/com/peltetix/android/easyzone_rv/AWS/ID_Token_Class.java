/*
 * Copies the claims of a decoded identity token, held in a JSONObject, into package-visible fields
 * with one field per known claim name. getTokenParse walks every key, assigns the matching field
 * by casting the stored value, and logs any failure and returns true.
 */
package com.peltetix.android.easyzone_rv.AWS;

import android.util.Log;

import java.util.Iterator;
import java.util.Objects;

import org.json.JSONObject;

class ID_Token_Class
{
	final static String LOG_TAG = ID_Token_Class.class.getCanonicalName();

	String _at_hash, _sub, _aud, _token_use, _name, _iss, _email, _family_name;
	/**
	 * Numeric claims need an Integer stored in the JSON, otherwise the cast fails and
	 * getTokenParse returns true.
	 */
	int _exp, _iat, _auth_time;
	boolean _email_verified;
	String _cognito_username;

	// return true if there is an error
	boolean getTokenParse(JSONObject jsonClass)
	{
		if (jsonClass != null) {
			try {
				Iterator<String> keys = jsonClass.keys();
				while (keys.hasNext()) {
					// Keys with no matching case are ignored, and a claim missing from the JSON
					// leaves its field at its previous or default value.
					String currentKey = keys.next();

					switch (currentKey)
					{
						case "at_hash":
							_at_hash = (String) jsonClass.get(currentKey);
							break;

						case "sub":
							_sub = (String) jsonClass.get(currentKey);
							break;

						case "aud":
							_aud = (String) jsonClass.get(currentKey);
							break;

						case "token_use":
							_token_use = (String) jsonClass.get(currentKey);
							break;

						case "auth_time":
							_auth_time = (int) jsonClass.get(currentKey);
							break;

						case "name":
							_name = (String) jsonClass.get(currentKey);
							break;

						case "iss":
							_iss = (String) jsonClass.get(currentKey);
							break;

						// The JSON key contains a colon, so it cannot be a field name and is
						// stored as _cognito_username.
						case "cognito:username":
							_cognito_username = (String) jsonClass.get(currentKey);
							break;

						case "exp":
							_exp = (int) jsonClass.get(currentKey);
							break;

						case "iat":
							_iat = (int) jsonClass.get(currentKey);
							break;

						case "family_name":
							_family_name = (String) jsonClass.get(currentKey);
							break;

						case "email":
							_email = (String) jsonClass.get(currentKey);
							break;

						case "email_verified":
							_email_verified = (boolean) jsonClass.get(currentKey);
							break;

						default:
							break;
					} // end of switch

				} // end while
			} // end of try
			catch (Exception e) {
				Log.e(LOG_TAG, Objects.requireNonNull(e.getMessage()));
				return true;
			}
			// no errors
			return false;
		}

		// A null object counts as no error and assigns nothing.
		return false;
	}
}
