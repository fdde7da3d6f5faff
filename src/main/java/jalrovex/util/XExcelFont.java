package jalrovex.util;

import org.json.simple.JSONArray;

public class XExcelFont {
	public String fontName="맑은 고딕";
	public int fontSize=9;
	public boolean isBold=false;
	public boolean isItalic=false;
	public boolean isUnderline=false;
	public boolean isStrikeout=false;
	
	public XExcelFont() {
		
	}
	
	public XExcelFont(JSONArray jobj) {
		parse(jobj);
	}
	
	/**
	 * Positional array: name, size, bold, italic, underline, strikeout. Null keeps current values.
	 */
	public void parse(JSONArray jobj) {
		if ( jobj==null ) return;
		fontName = (String)jobj.get(0);
		Object fontSizeTemp = jobj.get(1);
		// json-simple parses numbers as Long or Double (a fraction is dropped); other values are cast
		// to String and parsed, which throws on bad text.
		if(fontSizeTemp instanceof Number){//size given as a number
			fontSize = XExcelUtil.intArrValue(jobj, 1, 9);	
		}
		else {//size given as a string
			fontSize = Integer.parseInt((String)jobj.get(1), 10);	
		}

		Object isBoldTemp = jobj.get(2);
		if(isBoldTemp instanceof Long){//bold given as a number (0 = not bold)
			if(XExcelUtil.intArrValue(jobj, 2, 0)==0) isBold = false;
			else {
				isBold = true;	
			}
		}
		else {//bold given as a boolean
			isBold = XExcelUtil.boolArrValue(jobj, 2, false);
		}
		
		isItalic = XExcelUtil.boolArrValue(jobj, 3, false);
		isUnderline = XExcelUtil.boolArrValue(jobj, 4, false);
		isStrikeout = XExcelUtil.boolArrValue(jobj, 5, false);
	}
}
