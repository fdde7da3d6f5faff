package jalrovex.util;

import java.awt.Color;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Values of the grid's JSON meta, as json-simple parses them (Long, Boolean, String) and as the
 * servlet puts them back (Integer, Boolean). A missing or null value gives the default.
 */
public class XExcelUtil {
	public static int intValue(JSONObject jobj, String key, int defaultValue) {
		return toInt(jobj.get(key), defaultValue);
	}

	public static boolean boolValue(JSONObject jobj, String key, boolean defaultValue) {
		return toBool(jobj.get(key), defaultValue);
	}

	public static int intArrValue(JSONArray jarr, int index, int defaultValue) {
		return toInt(index < jarr.size() ? jarr.get(index) : null, defaultValue);
	}

	public static boolean boolArrValue(JSONArray jarr, int index, boolean defaultValue) {
		return toBool(index < jarr.size() ? jarr.get(index) : null, defaultValue);
	}

	private static int toInt(Object value, int defaultValue) {
		if (value == null) return defaultValue;
		if (value instanceof Number) return ((Number) value).intValue();
		return Integer.parseInt(value.toString().trim());
	}

	private static boolean toBool(Object value, boolean defaultValue) {
		if (value == null) return defaultValue;
		if (value instanceof Boolean) return ((Boolean) value).booleanValue();
		if (value instanceof Number) return ((Number) value).intValue() != 0;
		return Boolean.parseBoolean(value.toString().trim());
	}

	// 픽셀 -> 컬럼 넓이 단위(문자 1/256), 기본 글자 폭 7px
	public static int pixel2WidthUnits(int px) {
		return px * 256 / 7;
	}

	// 픽셀 -> 행 높이 단위(twip, 1/20pt), 96dpi에서 1px = 15twip
	public static short pixel2HeightUnits(int px) {
		return (short) (px * 15);
	}

	public static Color arr2Color(JSONArray jarr) {
		return new Color(intArrValue(jarr, 0, 0), intArrValue(jarr, 1, 0), intArrValue(jarr, 2, 0));
	}
}
