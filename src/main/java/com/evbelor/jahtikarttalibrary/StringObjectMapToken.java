package com.evbelor.jahtikarttalibrary;

import com.google.gson.reflect.TypeToken;

import java.util.HashMap;

/**
 * Class used to help parsing Json with Gson
 */

class StringObjectMapToken extends TypeToken<HashMap<String, Object>> {

}
