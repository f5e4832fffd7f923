package com.velbetor.rabbit;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.InvalidParameterException;
import java.util.Map;
import java.util.TreeMap;

public class MapUtil {

	private static final String UTF_8 = "UTF-8";

	// ############################### Parse as Map.toString utils ##########################

	/**
	 * Parse input string in format of {key1-a=val1, key2-a=val2} to put into map
	 * with {@link URLDecoder#decode(String, String)} using UTF-8
	 * 
	 * @param req
	 * @return
	 */
	public static Map<String, String> parse(String req) {
		// TreeMap keeps keys sorted; a repeated key keeps its last value.
		Map<String, String> params = new TreeMap<String, String>();
		return parse(req, params, UTF_8);
	}

	/**
	 * Parse input string in format of {key1-a=val1, key2-a=val2} to put into map
	 * with {@link URLDecoder#decode(String, String)} using specified encoding
	 * 
	 * @param req
	 * @param enc
	 * @return
	 */
	public static Map<String, String> parse(String req, String enc) {
		Map<String, String> params = new TreeMap<String, String>();
		return parse(req, params, enc);
	}

	/**
	 * Parse input string in format of {key1-a=val1, key2-a=val2} to put into map
	 * with {@link URLDecoder#decode(String, String)} using specified encoding
	 * 
	 * @param input
	 * @param params
	 * @param enc
	 */
	public static Map<String, String> parse(String input, Map<String, String> params, String enc) {
		// Null or blank input is rejected rather than read as an empty map, while "{}" gives an
		// empty map.
		if (input == null || input.trim().length() == 0) {
			throw new InvalidParameterException("Empty input");
		}
		input = input.trim();
		if (!input.startsWith("{")) {
			throw new InvalidParameterException("input not started with '{'");
		}
		input = input.substring(1);
		if (!input.endsWith("}")) {
			throw new InvalidParameterException("input not ends with '}'");
		}
		input = input.substring(0, input.length() - 1);
		if (input.length() == 0) {
			return params;
		}
		// Splits on a comma plus one whitespace character, the separator Map.toString writes; keys
		// and values must arrive URL-encoded so a literal ", " cannot appear inside them.
		for (String nameValuePair : input.split(",\\s")) {
			// Only the first two parts count: "a=b=c" maps a to "b", and a pair with no "=" gets
			// an empty value.
			String[] nameValue = nameValuePair.split("=");
			try {
				params.put(URLDecoder.decode(nameValue[0], enc), nameValue.length > 1 ? URLDecoder.decode(nameValue[1], enc) : "");
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException("This method requires " + enc + " encoding support", e);
			}
		}
		return params;
	}

	// ############################### Parse as Query String utils ##########################

	/**
	 * Parses query string into map
	 * assumes encoding of UTF-8
	 * @param queryString
	 * @return
	 */
	public static Map<String, String> parseUrlEncoded(String queryString) {
		Map<String, String> params = new TreeMap<String, String>();
		return parseUrlEncoded(queryString, params, UTF_8);
	}

	/**
	 * Parses query string into map, using the specified encoding
	 * @param queryString
	 * @param enc the encoding specified in the query string
	 * @return
	 */
	public static Map<String, String> parseUrlEncoded(String queryString, String enc) {
		Map<String, String> params = new TreeMap<String, String>();
		return parseUrlEncoded(queryString, params, enc);
	}

	/**
	 * Parses query string into map, using the specified encoding
	 * @param queryString
	 * @param enc the encoding specified in the query string
	 * @return
	 */
	public static Map<String, String> parseUrlEncoded(String queryString, Map<String, String> params, String enc) {
		if (queryString == null || queryString.trim().length() == 0) {
			throw new InvalidParameterException("Empty input");
		}
		queryString = queryString.trim();
		// An empty segment, as in "a=1&&b=2", stores an empty key with an empty value; a trailing
		// "&" adds nothing.
		for (String nameValuePair : queryString.split("&")) {
			String[] nameValue = nameValuePair.split("=");
			try {
				params.put(URLDecoder.decode(nameValue[0], enc), nameValue.length > 1 ? URLDecoder.decode(nameValue[1], enc) : "");
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException("This method requires " + enc + " encoding support", e);
			}
		}
		return params;
	}

	/**
	 * Generates a query string representing the map
	 * Encodes the names and values with the specified encoding.
	 * @param parameters
	 * @param charset
	 * @throws IOException
	 */
	public static void urlEncode(Map<String, String> parameters, String charset, Writer w) throws IOException {
		// Pairs follow the map's own iteration order; a null value is written as "name=" and
		// parses back as "". An empty map writes nothing.
		boolean first = true;
		for (String name : parameters.keySet()) {
			if (first) {
				first = false;
			} else {
				w.append("&");
			}
			w.append(URLEncoder.encode(name, charset));
			w.append("=");
			if (parameters.get(name) != null) {
				w.append(URLEncoder.encode(parameters.get(name), charset));
			}
		}
	}
}
