/*
 * Builds an Excel workbook from grid data sent as request parameters, saves it to a temporary
 * file, can password-protect it, streams it back as a download and then deletes it. doPost gathers
 * the URL-decoded parameters. setDownloadEnvSetting resolves the temp folder.
 * downloadExcelFileData parses the JSON parameters into instance fields and writes title rows,
 * header rows (sheetColumnSetting), data rows and merges (setCellMerge), then encrypts.
 * makeResponse sends the file. Per-request state lives in fields that all these methods share, so
 * they must run in that order and doPost is synchronized; styles come from createCellStyle and the
 * set*Style helpers, using SXSSF for .xlsx and HSSF for .xls.
 */
package jalrovex.servlet;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.UUID;

import javax.servlet.ServletContext;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.poi.hssf.record.crypto.Biff8EncryptionKey;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFPalette;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackageAccess;
import org.apache.poi.openxml4j.util.ZipSecureFile;
import org.apache.poi.poifs.crypt.EncryptionInfo;
import org.apache.poi.poifs.crypt.EncryptionMode;
import org.apache.poi.poifs.crypt.Encryptor;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormat;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.FontUnderline;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFCellStyle;
import org.apache.poi.xssf.usermodel.XSSFColor;
import org.apache.poi.xssf.usermodel.XSSFFont;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

import jalrovex.util.XExcelFont;
import jalrovex.util.XExcelUtil;

/**
 * The container uses one servlet instance for every request, and nearly every field below is
 * rewritten per request, so the fields are only consistent while doPost holds the instance lock.
 */
public class XExcelDownload extends HttpServlet {
	protected final Log logger = LogFactory.getLog("jalrovex");// org.apache.commons.logging.LogFactory 이용

	/**
	 * Codes compared with the "_column_type" value of a cell's metadata; DATA is the default
	 * wherever the key is missing, and STAT columns get their own header alignment, colour keys
	 * and vertical header merge.
	 */
	int XFD_GRID_COLUMN_NO = 1;
	int XFD_GRID_COLUMN_CHECK = 2;
	int XFD_GRID_COLUMN_DATA = 3;
	int XFD_GRID_COLUMN_STAT = 4;
	int XFD_GRID_COLUMN_HEAD = 5;

	/**
	 * Codes compared with the "_row_type" value; HEAD rows always use headFont and the header
	 * colour keys, and DATA is the default when the key is missing.
	 */
	int XFD_GRID_ROW_HEAD = 1;
	int XFD_GRID_ROW_FIX = 2;
	int XFD_GRID_ROW_VIEW = 3;
	int XFD_GRID_ROW_STAT = 4;
	int XFD_GRID_ROW_DATA = 5;
	int XFD_GRID_ROW_MIDSTAT = 6;

	/**
	 * contextRootDir and the two folder paths are set by setDownloadEnvSetting. fileAbsolutePath
	 * is set by downloadExcelFileData and then read by makeResponse, by both encryption methods
	 * and by the cleanup in doPost.
	 */
	String contextRootDir = "";
	String tempDirAbsolutePath = "";
	String saveBaseDirAbsolutePath = "";
	String fileNameExt = "";
	String errorMsg = "";
	String fileAbsolutePath = "";

	/**
	 * Set from the IS_INCLUDE_* parameters on every call to downloadExcelFileData; they decide
	 * which parts of a style createCellStyle and setCustomCellStyle fill in.
	 */
	boolean isIncludeBackColor;
	boolean isIncludeFont;
	boolean isIncludeForeColor;
	boolean isIncludePattern;
	boolean isIncludeBorder;
	boolean isIncludeAlign;
	boolean isIncludeItemMeta;

	// 엑셀 파일
	String excelFileName;
	/**
	 * Layout counts read from request parameters; they bound every loop over the JSON arrays, so
	 * each array must be at least as long as its count.
	 */
	int excelDataSubRowCount;
	int excelDataRowCount;
	int excelColumnCount;
	int excelHeadRowCount;
	/**
	 * Number of title rows written above the header; setCellMerge adds it to every header and data
	 * merge so the merges land below the titles.
	 */
	int excelTitleRowNum = 0;
	int excelHeadHeight;
	int excelDataHeight;
	int headMergeInfoCount;
	int dataMergeInfoCount;
    /**
     * Counts every CellStyle created for the workbook; it is reset at the start of each build and
     * only logged.
     */
    int createStyleCnt = 0;
	/**
	 * Chosen from the file name's extension; true writes .xlsx through SXSSFWorkbook, false writes
	 * .xls through HSSFWorkbook and turns on splitting rows across sheets.
	 */
	boolean isXLSX = true;

	// 엑셀 header 및 data
	JSONArray columnHeadMetaArrArr = null;
	/**
	 * Header cell texts indexed [header row][column]; the matching metadata array holds one JSON
	 * string per cell, parsed each time it is read.
	 */
	JSONArray columnHeadValueArrArr = null;

	/**
	 * Data column metadata indexed [sub-row][column], each entry a JSON string that is parsed once
	 * into the per-column defaults.
	 */
	JSONArray columnDataMetaArrArr = null;
	/**
	 * Data cell texts indexed [sub-row][column][record], so one record's cells are spread across
	 * the sub-rows.
	 */
	JSONArray columnDataValueArrArrArr = null;

	JSONArray columnDataMetaArrNew = null;

	/**
	 * Header merge entries carrying start/end row and column indexes relative to the first header
	 * row.
	 */
	JSONArray headMergeInfoArr = null;
	/**
	 * Optional data merge entries whose row indexes count from the first data row.
	 */
	JSONArray dataMergeInfoArr = null;
	/**
	 * Raw font arrays from HEAD_FONT and DATA_FONT, passed to headFont and dataFont.parse.
	 */
	JSONArray headFontArr = null;
	JSONArray dataFontArr = null;
	/**
	 * Per-cell item style metadata nested three levels deep; each object carries its own
	 * row_index, sub_row_index and column_index, which are the only things used to place it.
	 */
	JSONArray itemMetaArrArrArr = null;
	/**
	 * Optional title rows, each an object with title_text, title_font, back_color and fore_color.
	 */
	JSONArray excelTitleInfoArr = null;
	/**
	 * headFont styles every HEAD row; dataFont styles data cells whose metadata has no font array
	 * of its own.
	 */
	XExcelFont headFont = new XExcelFont();
	XExcelFont dataFont = new XExcelFont();

	XExcelFont defaultFont = new XExcelFont();

	/**
	 * Item metadata keyed by "row:subRow:column", e.g. "3:0:2" for record 3, sub-row 0, column 2;
	 * rebuilt for each workbook.
	 */
	HashMap metaListMap = new HashMap();
	String mapKeyStr;

	/**
	 * Header styles indexed [header row][column], built for the first sheet and reused when
	 * further .xls sheets repeat the header.
	 */
	ArrayList columnHeadDefaultStyleListList = null;
	ArrayList columnHeadDefaultStyleList = null;
	/**
	 * Set at the start of doPost and used only to log the total build time.
	 */
	long excelStartTime;
	private static final long serialVersionUID = 3347918932345852889L;

	/**
	 * @see HttpServlet#doGet(HttpServletRequest request, HttpServletResponse response)
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) {
		// GET is handled exactly like POST, so both produce the same download.
		doPost(request, response);
	}

	/**
	 * @see HttpServlet#doPost(HttpServletRequest request, HttpServletResponse response)
	 */
	public synchronized void doPost(HttpServletRequest request, HttpServletResponse response) {
		// Synchronized because every request writes the shared instance fields; two overlapping
		// requests would otherwise mix their counts, JSON arrays and file path.
		HashMap paramMap = new HashMap();
		String origin = "";

		try {
			// The TEMP_DIR init parameter, when set, becomes the root for the temp and upload
			// folders; without it setDownloadEnvSetting falls back to the context's real path.
			String dirPath = getInitParameter("TEMP_DIR");
			logger.debug("============== log4j loger ==================================");
			logger.debug("jalrovex download start");
			excelStartTime = System.currentTimeMillis();
			// These CORS headers are wiped by response.reset() in makeResponse, which sets
			// Allow-Origin again to "*"; they stay on the response only when the build fails
			// before that point.
			response.setHeader("Access-Control-Allow-Credentials", "true");
			response.setHeader("Access-Control-Allow-Headers", "X-Requested-With");

			// A request that sends an Origin header gets that origin echoed back; one without it
			// gets "*".
			origin = request.getHeader("Origin");
			logger.debug("origin[" + origin + "]");
			if (origin == null) response.setHeader("Access-Control-Allow-Origin", "*");
			else response.setHeader("Access-Control-Allow-Origin", origin);

			// Must run before downloadExcelFileData, because the output path is built from
			// tempDirAbsolutePath set here.
			setDownloadEnvSetting(this.getServletContext(), dirPath);

			Enumeration enumParamNames = request.getParameterNames();
			String paramName = "";
			String paramValue = "";

			// Every parameter value is URL-decoded a second time after the container's own
			// decoding, so a value that arrives as "a+b" is stored as "a b", and a stray "%" makes
			// URLDecoder throw, which ends the request with status 500.
			while (enumParamNames.hasMoreElements()) {
				paramName = (String) enumParamNames.nextElement();
				paramValue = request.getParameter(paramName);
				paramValue = URLDecoder.decode(paramValue, "UTF-8");
				paramMap.put(paramName, paramValue);
			}

			// Writes the finished, and maybe encrypted, workbook to fileAbsolutePath.
			downloadExcelFileData(paramMap);

			long excelEndTime = System.currentTimeMillis();
			long diffTime = excelEndTime - excelStartTime;
			logger.debug("최종 소요시간 [" + (diffTime / 1000.0) + "]초 Start time :" + excelStartTime + " End time :" + excelEndTime);

			// Runs only after the file is fully written, since it reads the file size for
			// Content-Length.
			makeResponse(request, response);
			logger.debug("jalrovex download end");
		} catch (Exception e) {
			// Any failure in setup or in building the workbook ends as a bare 500 status with no
			// body; failures while streaming are handled inside makeResponse and do not reach
			// here.
			logger.error("Exceptino Msg = " + e.getMessage());
			e.printStackTrace();
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		} finally {
			// 파일 삭제
			File file = new File(fileAbsolutePath);
			// The temp file is removed after both success and failure, so nothing stays in the
			// temp folder once the response has been sent.
			if (file.exists()) {
				file.delete();
			}
		}
	}

	/**
	 * Streams the file at fileAbsolutePath to the client as an attachment, encoding the name in
	 * Content-Disposition according to getBrowserType.
	 */
	public void makeResponse(HttpServletRequest request, HttpServletResponse response) {
		byte[] buffer = null;
		FileInputStream fis = null;
		ServletOutputStream sos = null;
		String fileName = "";
		String userAgent;
		File file;
		String browserType;

		try {
			// Copy buffer; the read loop below fills at most this many bytes per pass.
			buffer = new byte[4096];
			// Clears the status and all headers set so far, including the CORS headers from
			// doPost, which is why Allow-Origin and Allow-Headers are set again further down.
			response.reset();
			userAgent = request.getHeader("user-agent");
			logger.debug("user-agent:" + userAgent);
			logger.debug("excelFileName: " + excelFileName);
			fileName = excelFileName;
			// The returned label picks the filename encoding; an empty label (an unrecognised
			// browser) sends no Content-Disposition header at all.
			browserType = getBrowserType(request);
			logger.debug("browserType: " + browserType);

			if (browserType.contains("IE")) {
				// URLEncoder turns spaces into "+", so they are rewritten as "%20"; "a b.xlsx"
				// becomes "a%20b.xlsx".
				fileName = URLEncoder.encode(excelFileName, "UTF-8").replaceAll("\\+", "%20");
				response.setHeader("Content-Disposition", "attachment;filename=" + fileName + ";");
			} else if (browserType.contains("FIREFOX")) {
				// The UTF-8 bytes of the name are re-read as ISO-8859-1, so the header carries the
				// raw UTF-8 bytes one character per byte.
				fileName = new String(excelFileName.getBytes("UTF-8"), "ISO-8859-1");
				response.setHeader("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
			} else if (browserType.contains("OPERA")) {
				fileName = new String(excelFileName.getBytes("UTF-8"), "ISO-8859-1");
				response.setHeader("Content-Disposition", "attachment; filename=\"" + fileName + "\"");
			} else if (browserType.contains("CHROME")) {
				// Percent-encoded like the IE case but wrapped in quotes; it encodes fileName,
				// which still holds excelFileName at this point.
				String reFileName = URLEncoder.encode(fileName, "UTF-8").replaceAll("\\+", "%20");
				response.setHeader("Content-Disposition", "attachment; filename=\"" + reFileName + "\"");
			} else if (browserType.contains("SAFARI")) {
				// Safari receives the name unencoded and unquoted.
				response.setHeader("Content-Disposition", "attachment; filename=" + fileName);
			}

			// Content-Length comes from the file's size on disk, so the file must be completely
			// written and closed before this method runs.
			file = new File(fileAbsolutePath);
			long fileSize = file.length();
			response.setHeader("Access-Control-Allow-Origin", "*");
			response.setHeader("Access-Control-Allow-Headers", "X-Requested-With");
			response.setHeader("Content-Length", String.valueOf(fileSize));
			// Marks a successful download with the fileDownload cookie; the catch block replaces
			// its value with an error text.
			response.setHeader("Set-Cookie", "fileDownload=true; path=/");
			response.setHeader("Accept-Ranges", "bytes");

			fis = new FileInputStream(new File(fileAbsolutePath));
			sos = response.getOutputStream();

			int numRead = -1;

			// Copies the file in chunks of up to 4096 bytes until read returns -1 at end of file.
			while ((numRead = fis.read(buffer, 0, 4096)) != -1) {
				sos.write(buffer, 0, numRead);
			}

			// The servlet output stream is flushed and closed only on the success path; on an
			// exception it is left to the container.
			sos.flush();
			sos.close();
		} catch (Exception e) {
			// Once some bytes have been written the response is committed and these header changes
			// no longer reach the client; the exception is logged and not rethrown, so doPost sees
			// no failure.
			response.setHeader("Content-Disposition", "");
			response.setHeader("Set-Cookie", "fileDownload=서버 프로그램에서 예외가 발생했습니다.; path=/");
			logger.error("Exception: " + e.getMessage());
			e.printStackTrace();
		} finally {
			try {
				// Only the file stream is closed here; a close failure is ignored.
				if (fis != null) fis.close();
			} catch (IOException ignore) {
			}
		}
	}

	/**
	 * Fills contextRootDir, tempDirAbsolutePath and saveBaseDirAbsolutePath, creating the temp and
	 * upload folders when they are missing.
	 */
	public void setDownloadEnvSetting(ServletContext context, String dirPath) {
		String resPath = "";

		// An explicit TEMP_DIR wins; otherwise the web application's real path is tried.
		if (dirPath != null) {
			contextRootDir = dirPath;
		} else {
			// ServletContext.getRealPath returns null when the container cannot map the path to a
			// folder on disk, which leads to the fallback below.
			contextRootDir = context.getRealPath("/");

			if (contextRootDir == null) {
				// Falls back to the location this class was loaded from.
				dirPath = XExcelDownload.class.getProtectionDomain().getCodeSource().getLocation().getPath();

				// Drops everything up to the first ':' plus one more character, then removes three
				// trailing "/" pieces (a trailing slash counts as one) and finally cuts at the
				// last '.'; "/C:/srv/demo.war/WEB-INF/classes/" becomes
				// "srv/demo.war/WEB-INF/classes/", then "srv/demo.war", then "srv/demo".
				resPath = dirPath.substring(dirPath.indexOf(":") + 2);
				resPath = resPath.substring(0, resPath.lastIndexOf("/"));
				resPath = resPath.substring(0, resPath.lastIndexOf("/"));
				resPath = resPath.substring(0, resPath.lastIndexOf("/"));
				resPath = resPath.substring(0, resPath.lastIndexOf("."));

				// The string is left ending in "/", so the separator check below adds nothing
				// more.
				resPath = resPath + "/";
				contextRootDir = resPath;
			}
		}

		logger.debug("contextRootDir = " + contextRootDir);

		// 폴더 절대경로 셋팅
		if (!contextRootDir.endsWith(File.separator)) contextRootDir += File.separator;

		// Both folders sit directly under the root, e.g. root "/data/" gives "/data/temp" and
		// "/data/upload".
		tempDirAbsolutePath = contextRootDir + "temp";
		saveBaseDirAbsolutePath = contextRootDir + "upload";

		// mkdirs also creates missing parent folders; existing folders are left alone.
		makeDirUsingDirPath(tempDirAbsolutePath);
		makeDirUsingDirPath(saveBaseDirAbsolutePath);
	}

	/**
	 * A UUID with its hyphens removed, giving 32 hexadecimal characters; it is used as the base
	 * name when the client sends an empty file name.
	 */
	private String getRandomFileName() {
		return UUID.randomUUID().toString().replace("-", "");
	}

	/**
	 * Creates the parent folders of a file path; the path must have a parent folder, since
	 * getParentFile returns null for a bare name.
	 */
	public void makeDirUsingFilePath(String fileAbsolutePath) {
		File oFile = new File(fileAbsolutePath);
		File oDir = oFile.getParentFile();

		if (!oDir.exists()) {
			oDir.mkdirs();
		}
	}

	/**
	 * Creates the folder itself and any missing parents.
	 */
	public void makeDirUsingDirPath(String dirAbsolutePath) {
		File oDir = new File(dirAbsolutePath);

		if (!oDir.exists()) {
			oDir.mkdirs();
		}
	}

	/**
	 * Logs the layout counts, file name and format for the current request.
	 */
	public void logVariable() {
		logger.debug("excelDataSubRowCount[" + excelDataSubRowCount + "] excelColumnCount[" + excelColumnCount + "] excelHeadRowCount[" + excelHeadRowCount + "]");
		logger.debug("excelDataRowCount[" + excelDataRowCount + "] headMergeInfoCount[" + headMergeInfoCount + "]");
		logger.debug("excelHeadHeight[" + excelHeadHeight + "] excelDataHeight[" + excelDataHeight + "]");
		logger.debug("excelFileName[" + excelFileName + "] isXLSX[" + isXLSX + "]");
	}

	/**
	 * Builds the workbook for one request. It reads the parameters into fields, writes title rows,
	 * then header rows, precomputes one default style per data column and sub-row, indexes the
	 * item metadata, writes every record's sub-rows cell by cell, adds merges, saves the file and
	 * encrypts it when a password is given. Any exception is logged and rethrown to doPost.
	 */
	public void downloadExcelFileData(HashMap paramMap) throws Exception {
		String tempValue = "";
		Workbook wb = null;
		Row row = null;
		Cell cell = null;
		Sheet sheet = null;
		String cellValue;
		int excelRowNum = 0;

		JSONArray tempArr = null; // 일시적 속성 저장
		JSONArray tempArrArr = null; // 일시적 속성 저장
		JSONArray valueArr = null;
		JSONArray valueArrArr = null;
		JSONObject metaObj = null;
		ArrayList columnCellDefaultStyleListList = null;
		ArrayList columnCellDefaultStyleList = null;
		ArrayList columnCellDefaultMetaListList = null;
		ArrayList columnCellDefaultMetaList = null;
		ArrayList columnCellDefaultDataTypeListList = null;
		ArrayList columnCellDefaultInputTypeListList = null;
		ArrayList columnCellDefaultDataTypeList = null;
		ArrayList columnCellDefaultInputTypeList = null;
		String excelPassword = "";
		FileOutputStream fileOut = null;

		DataFormat patternFormat = null;

		try {
			///////////////////////////////////////////////////////////////////////////////
			// 1. 변수 설정
			///////////////////////////////////////////////////////////////////////////////
			createStyleCnt = 0;
			// Must stay at the top, since createStyleCnt is a field that still holds the previous
			// request's total.
			logger.debug("downloadExcelFileData Start!");

			// A missing count falls back to its default (one sub-row, zero for the others); a
			// value that is not an integer throws NumberFormatException, which reaches doPost as a
			// 500.
			excelDataSubRowCount = (paramMap.get("EXCEL_DATA_SUB_ROW_COUNT") == null) ? 1 : Integer.valueOf((String) paramMap.get("EXCEL_DATA_SUB_ROW_COUNT")).intValue();
			excelColumnCount = (paramMap.get("EXCEL_COLUMN_COUNT") == null) ? 0 : Integer.valueOf((String) paramMap.get("EXCEL_COLUMN_COUNT")).intValue();
			excelHeadRowCount = (paramMap.get("EXCEL_HEAD_ROW_COUNT") == null) ? 0 : Integer.valueOf((String) paramMap.get("EXCEL_HEAD_ROW_COUNT")).intValue();
			excelDataRowCount = (paramMap.get("EXCEL_DATA_ROW_COUNT") == null) ? 0 : Integer.valueOf((String) paramMap.get("EXCEL_DATA_ROW_COUNT")).intValue();
			headMergeInfoCount = (paramMap.get("HEAD_MERGE_INFO_COUNT") == null) ? 0 : Integer.valueOf((String) paramMap.get("HEAD_MERGE_INFO_COUNT")).intValue();
			dataMergeInfoCount = (paramMap.get("DATA_MERGE_INFO_COUNT") == null) ? 0 : Integer.valueOf((String) paramMap.get("DATA_MERGE_INFO_COUNT")).intValue();
			excelHeadHeight = (paramMap.get("EXCEL_HEAD_HEIGHT") == null) ? 0 : Integer.valueOf((String) paramMap.get("EXCEL_HEAD_HEIGHT")).intValue();
			excelDataHeight = (paramMap.get("EXCEL_DATA_HEIGHT") == null) ? 0 : Integer.valueOf((String) paramMap.get("EXCEL_DATA_HEIGHT")).intValue();

			// A missing name becomes "no_name.xlsx"; an empty password, the default, skips
			// encryption entirely.
			excelFileName = (paramMap.get("EXCEL_FILE_NAME") == null) ? "no_name.xlsx" : (String) paramMap.get("EXCEL_FILE_NAME");
			// Only a non-empty password turns on encryption after the file is saved.
			excelPassword = (paramMap.get("EXCEL_PASSWORD") == null) ? "" : (String) paramMap.get("EXCEL_PASSWORD");
			// Only the exact text "0" switches a flag off; any other value, such as "false" or
			// "no", switches it on. Border and alignment default to on, every other flag to off.
			tempValue = (paramMap.get("IS_INCLUDE_BORDER") == null) ? "1" : (String) paramMap.get("IS_INCLUDE_BORDER");
			if (tempValue.compareTo("0") == 0) isIncludeBorder = false;
			else isIncludeBorder = true;

			tempValue = (paramMap.get("IS_INCLUDE_ALIGN") == null) ? "1" : (String) paramMap.get("IS_INCLUDE_ALIGN");
			if (tempValue.compareTo("0") == 0) isIncludeAlign = false;
			else isIncludeAlign = true;

			// Background colours, fonts, font colours, item styles and number patterns are all off
			// unless the client sends a value other than "0".
			tempValue = (paramMap.get("IS_INCLUDE_BACKCOLOR") == null) ? "0" : (String) paramMap.get("IS_INCLUDE_BACKCOLOR");
			if (tempValue.compareTo("0") == 0) isIncludeBackColor = false;
			else isIncludeBackColor = true;

			tempValue = (paramMap.get("IS_INCLUDE_FONT") == null) ? "0" : (String) paramMap.get("IS_INCLUDE_FONT");
			if (tempValue.compareTo("0") == 0) isIncludeFont = false;
			else isIncludeFont = true;

			tempValue = (paramMap.get("IS_INCLUDE_FORECOLOR") == null) ? "0" : (String) paramMap.get("IS_INCLUDE_FORECOLOR");
			if (tempValue.compareTo("0") == 0) isIncludeForeColor = false;
			else isIncludeForeColor = true;

			// Read into isIncludeItemMeta, which this class only stores; item metadata is indexed
			// and applied below whatever its value.
			tempValue = (paramMap.get("IS_INCLUDE_ITEMSTYLE") == null) ? "0" : (String) paramMap.get("IS_INCLUDE_ITEMSTYLE");
			if (tempValue.compareTo("0") == 0) isIncludeItemMeta = false;
			else isIncludeItemMeta = true;

			tempValue = (paramMap.get("IS_INCLUDE_PATTERN") == null) ? "0" : (String) paramMap.get("IS_INCLUDE_PATTERN");
			if (tempValue.compareTo("0") == 0) isIncludePattern = false;
			else isIncludePattern = true;

			logger.debug("isIncludeBorder[" + isIncludeBorder + ", isIncludeAlign[" + isIncludeAlign + "] isIncludeBackColor[" + isIncludeBackColor + "]");
			logger.debug("isIncludeFont[" + isIncludeFont + "] isIncludePattern[" + isIncludePattern + "]");
			logger.debug("HEAD_FONT = " + paramMap.get("HEAD_FONT"));
			logger.debug("DATA_FONT = " + paramMap.get("DATA_FONT"));
			// Both font parameters are parsed as JSON arrays and loaded into the reusable headFont
			// and dataFont objects.
			headFontArr = (JSONArray) JSONValue.parse((String) paramMap.get("HEAD_FONT"));
			dataFontArr = (JSONArray) JSONValue.parse((String) paramMap.get("DATA_FONT"));

			headFont.parse(headFontArr);
			dataFont.parse(dataFontArr);

			// An empty name gets a random base with ".xls", which selects the HSSF path below.
			if (excelFileName.length() == 0) {
				logger.debug("excelFileName length is 0");
				excelFileName = this.getRandomFileName() + ".xls";
			}
			// The extension decides the format. For any other extension, such as "csv", isXLSX
			// keeps the value left by the previous request (initially true) and the file keeps
			// that name.
			fileNameExt = FilenameUtils.getExtension(excelFileName);
			if (fileNameExt.compareToIgnoreCase("XLS") == 0) {
				isXLSX = false;
			} else if (fileNameExt.compareToIgnoreCase("XLSX") == 0) {
				isXLSX = true;
			}
			// 경로 조작 방지: 파일명만 사용
			fileAbsolutePath = tempDirAbsolutePath + File.separatorChar + FilenameUtils.getName(excelFileName);

			// The header and data arrays are required for any non-zero count, because the loops
			// below cast and index them without null checks.
			columnHeadMetaArrArr = (JSONArray) JSONValue.parse((String) paramMap.get("COLUMN_HEAD_META_ARR_ARR"));
			columnHeadValueArrArr = (JSONArray) JSONValue.parse((String) paramMap.get("COLUMN_HEAD_VALUE_ARR_ARR"));
			columnDataMetaArrArr = (JSONArray) JSONValue.parse((String) paramMap.get("COLUMN_DATA_META_ARR_ARR"));
			columnDataValueArrArrArr = (JSONArray) JSONValue.parse((String) paramMap.get("COLUMN_DATA_VALUE_ARR_ARR_ARR"));
			headMergeInfoArr = (JSONArray) JSONValue.parse((String) paramMap.get("HEAD_MERGE_INFO_ARR"));
			itemMetaArrArrArr = (JSONArray) JSONValue.parse((String) paramMap.get("ITEM_META_ARR_ARR_ARR"));

			// These two are optional; a missing parameter leaves the field null and its loop is
			// skipped.
			dataMergeInfoArr = (paramMap.get("DATA_MERGE_INFO_ARR") == null) ? null : (JSONArray) JSONValue.parse((String) paramMap.get("DATA_MERGE_INFO_ARR"));
			excelTitleInfoArr = (paramMap.get("EXCEL_TITLE_INFO_ARR") == null) ? null : (JSONArray) JSONValue.parse((String) paramMap.get("EXCEL_TITLE_INFO_ARR"));

			///////////////////////////////////////////////////////////////////////////////
			// 2. excel 파일 생성
			///////////////////////////////////////////////////////////////////////////////
			try {

				// SXSSFWorkbook keeps only the last 100 rows in memory and flushes older rows to
				// temporary files, which setCompressTempFiles gzips.
				if (isXLSX) {
                    // ZipSecureFile's ratio limit is static, so setting it to 0 turns off POI's
                    // inflate-ratio check for the whole JVM, not just this workbook.
                    ZipSecureFile.setMinInflateRatio(0);
                    wb = new SXSSFWorkbook(100);
                    ((SXSSFWorkbook) wb).setCompressTempFiles(true);  // temp files will be gzipped
					logger.debug("Success to create SXSSFWorkbook");
				} else {
					// HSSF builds the whole .xls in memory and allows at most 65536 rows per
					// sheet, which the data loop works around by adding sheets.
					wb = new HSSFWorkbook();
					logger.debug("Success to create HSSFWorkbook");
				}
				// Every row goes to this sheet until the .xls row limit forces a new one.
				sheet = wb.createSheet();
				logger.debug("Success to create sheet");

				// Each title becomes one row whose cell is merged from column 0 to the last
				// column, so the title spans the full grid width.
				if (excelTitleInfoArr != null) {
					int titleCnt = excelTitleInfoArr.size();
					for (int i = 0; i < titleCnt; i++) {
						metaObj = (JSONObject) excelTitleInfoArr.get(i);

						row = sheet.createRow(excelRowNum);
						cell = row.createCell(0);

						cellValue = (String) metaObj.get("title_text");
						cell.setCellValue(cellValue);
						// The title keys are copied to the names the style helpers read (font,
						// backcolor, forecolor), and multiline forces wrapping.
						metaObj.put("editbox_multiline", true);
						metaObj.put("font", metaObj.get("title_font"));
						metaObj.put("backcolor", metaObj.get("back_color"));
						metaObj.put("forecolor", metaObj.get("fore_color"));

						// A title object without "_row_type" or "_column_type" is styled as a data
						// cell of a data column.
						int headerRowType = XExcelUtil.intValue(metaObj, "_row_type", XFD_GRID_ROW_DATA);
						int headerColumnType = XExcelUtil.intValue(metaObj, "_column_type", XFD_GRID_COLUMN_DATA);
						// Titles get no border but always get alignment, background, font and font
						// colour, whatever the IS_INCLUDE_* flags say.
						CellStyle cellStyle = createCellStyle(isXLSX, headerRowType, headerColumnType, wb, metaObj, false, true, true, true, true);
						cell.setCellStyle(cellStyle);
						// With a single column the range covers one cell; with three columns and
						// the title on row 0 it covers A1:C1.
						sheet.addMergedRegion(new CellRangeAddress(excelRowNum, excelRowNum, 0, excelColumnCount - 1));
						excelRowNum++;
					}
				}
				// Kept in a field so setCellMerge can shift header and data merges below the
				// titles, e.g. two titles push a header merge on row 0 down to row 2.
				this.excelTitleRowNum = excelRowNum;

				// Writes the header rows, creating and caching their styles, and returns the index
				// of the first data row.
				excelRowNum = sheetColumnSetting(wb, sheet, true, excelRowNum);

				// Four parallel lists indexed [sub-row][column], built once so that cells in the
				// data loop reuse one style per column instead of creating a style per cell.
				columnCellDefaultStyleListList = new ArrayList();
				columnCellDefaultDataTypeListList = new ArrayList();
				columnCellDefaultInputTypeListList = new ArrayList();
				columnCellDefaultMetaListList = new ArrayList();
				int subRowIndex, columnIndex, rowIndex;
				// Every sub-row must have an entry in columnDataMetaArrArr, and each entry at
				// least excelColumnCount strings.
				for (subRowIndex = 0; subRowIndex < excelDataSubRowCount; subRowIndex++) {
					tempArr = (JSONArray) columnDataMetaArrArr.get(subRowIndex);

					columnCellDefaultStyleList = new ArrayList();
					columnCellDefaultDataTypeList = new ArrayList();
					columnCellDefaultInputTypeList = new ArrayList();
					columnCellDefaultMetaList = new ArrayList();

					for (columnIndex = 0; columnIndex < excelColumnCount; columnIndex++) {
						// Each column's metadata arrives as a JSON string inside the array and is
						// parsed here.
						metaObj = (JSONObject) JSONValue.parse((String) tempArr.get(columnIndex));
						int inputType = XExcelUtil.intValue(metaObj, "input_type", 0);
						int rowType = XExcelUtil.intValue(metaObj, "_row_type", XFD_GRID_ROW_DATA);
						int columnType = XExcelUtil.intValue(metaObj, "_column_type", XFD_GRID_COLUMN_DATA);
						// STAT columns keep data type 0; other columns read data_type and default
						// to 2, which is not 0 and therefore not numeric.
						int dataType = 0;

						if(columnType != XFD_GRID_COLUMN_STAT) {
							dataType = XExcelUtil.intValue(metaObj, "data_type", 2);
						}

						// Replaces the raw metadata with a normalised copy whose alignment and
						// colour keys have been picked for this row and column type.
						metaObj = styleMetaSetting(metaObj, rowType, columnType);
						// Number columns get their pattern converted only when patterns are
						// included, since only then does the data loop read the pattern pieces.
						if (dataType == 0 && isIncludePattern) {
							metaObj = patternInit(metaObj);
						}

						// Only the metadata list is read again later; data type and input type for
						// each cell are re-read from the merged metadata in the data loop.
						columnCellDefaultDataTypeList.add(dataType);
						columnCellDefaultInputTypeList.add(inputType);
						columnCellDefaultMetaList.add(metaObj);
						// Also sets the column width; with several sub-rows, the width of the last
						// sub-row is the one that stays.
						columnCellDefaultStyleList.add(setColumnDefaultStyle(isXLSX, wb, sheet, columnIndex, metaObj, false, dataType, inputType, columnType));
					}
					columnCellDefaultStyleListList.add(columnCellDefaultStyleList);
					columnCellDefaultDataTypeListList.add(columnCellDefaultDataTypeList);
					columnCellDefaultInputTypeListList.add(columnCellDefaultInputTypeList);
					columnCellDefaultMetaListList.add(columnCellDefaultMetaList);
				}

				// 아이템 속성 초기화
				metaListMap = new HashMap();
				// Flattens the nested item metadata into metaListMap so each data cell can look up
				// its override in one step.
				if (itemMetaArrArrArr != null) {
					tempArrArr = null;
					tempArr = null;
					metaObj = null;

					// The nesting levels are only walked; each object's own indexes, not its
					// position, decide where it applies.
					for (rowIndex = 0; rowIndex < itemMetaArrArrArr.size(); rowIndex++) {
						tempArrArr = (JSONArray) itemMetaArrArrArr.get(rowIndex);

						for (subRowIndex = 0; subRowIndex < tempArrArr.size(); subRowIndex++) {
							tempArr = (JSONArray) tempArrArr.get(subRowIndex);

							for (int idx = 0; idx < tempArr.size(); idx++) {
								metaObj = (JSONObject) tempArr.get(idx);

								if (metaObj != null) {
									// The indexes must be present and in range, since the default
									// of -1 would make the list lookups below throw.
									int rowIdx = XExcelUtil.intValue(metaObj, "row_index", -1);
									int subrowIdx = XExcelUtil.intValue(metaObj, "sub_row_index", -1);
									int columnIdx = XExcelUtil.intValue(metaObj, "column_index", -1);

									// The column's default metadata supplies values the item
									// metadata lacks.
									ArrayList tempColumnCellDefaultMetaList = (ArrayList) columnCellDefaultMetaListList.get(subrowIdx);
									JSONObject tempMetaObj = (JSONObject) tempColumnCellDefaultMetaList.get(columnIdx);

									Object fontObject = tempMetaObj.get("font");
									Object forecolorObject = tempMetaObj.get("forecolor");
									int columnDataType = XExcelUtil.intValue(tempMetaObj, "data_type", 2);

									// An item without its own font or font colour inherits the
									// column's, so overriding only a background colour does not
									// drop the column font.
									if (metaObj.get("font") == null && fontObject != null) {
										metaObj.put("font", fontObject);
									}
									if (metaObj.get("forecolor") == null && forecolorObject != null) {
										metaObj.put("forecolor", forecolorObject);
									}
									// An item without data_type uses its column's, falling back to
									// 2.
									int dataType = XExcelUtil.intValue(metaObj, "data_type", columnDataType);
									if (dataType == 0 && isIncludePattern) {
										metaObj = patternInit(metaObj);
									}

									// e.g. row_index 3, sub_row_index 0, column_index 2 gives key
									// "3:0:2", the same format the data loop builds.
									mapKeyStr = rowIdx + ":" + subrowIdx + ":" + columnIdx;
									metaListMap.put(mapKeyStr, metaObj);
								}
							}
						}
					} // end outer for
				}

				///////////////////////////////////////////////////////////////////////////////
				// 3. data 생성 시작
				///////////////////////////////////////////////////////////////////////////////
				boolean isNullValue = false;
                // Reset for each cell; isPercent turns on when the rear symbol is "%", and then
                // the value is divided by 100.
                boolean isPercent = false;
				JSONObject tempCellMeta = null;
				JSONObject tempCellMetaOrigin = null;
				CellStyle tempCellStyle = null;
				ArrayList tempColumnCellDefaultMetaList = null;
				// Caches item styles by their metadata without row_index, so identical item styles
				// on different rows share one CellStyle.
				HashMap itemStyleMap = new HashMap();
				// Creates the workbook's DataFormat table, used below to turn pattern strings into
				// format indexes.
				patternFormat = wb.createDataFormat();

				// One pass per record; each record writes excelDataSubRowCount sheet rows.
				for (rowIndex = 0; rowIndex < excelDataRowCount; rowIndex++) {
					// For .xls, a record whose sub-rows would go past row index 65535 starts a new
					// sheet, which gets the header rows again (using the cached styles) and the
					// column widths but not the title rows. With one sub-row, data fills up to row
					// 65534 and the record at row 65535 starts the next sheet.
					if (excelRowNum + excelDataSubRowCount > 65535 && isXLSX == false) {
						sheet = wb.createSheet();
						excelRowNum = sheetColumnSetting(wb, sheet, false, 0);
						setColumnWidth(sheet, columnCellDefaultMetaListList);
					}
					// Each sub-row of the record becomes its own sheet row, sharing its cell
					// values' record index rowIndex.
					for (subRowIndex = 0; subRowIndex < excelDataSubRowCount; subRowIndex++) {
						columnCellDefaultDataTypeList = (ArrayList) columnCellDefaultDataTypeListList.get(subRowIndex);
						columnCellDefaultInputTypeList = (ArrayList) columnCellDefaultInputTypeListList.get(subRowIndex);

						// excelRowNum is advanced straight away so the next sub-row or record uses
						// the next row.
						row = sheet.createRow(excelRowNum);
						excelRowNum++;

						// Data rows get a fixed height converted from pixels by
						// XExcelUtil.pixel2HeightUnits.
						row.setHeight(XExcelUtil.pixel2HeightUnits(excelDataHeight));

						for (columnIndex = 0; columnIndex < excelColumnCount; columnIndex++) {
							cell = row.createCell(columnIndex);

							// Default metadata for this sub-row, indexed by column below.
							tempColumnCellDefaultMetaList = (ArrayList) columnCellDefaultMetaListList.get(subRowIndex);

							mapKeyStr = rowIndex + ":" + subRowIndex + ":" + columnIndex;
							metaObj = (JSONObject) metaListMap.get(mapKeyStr);
							// When an item override exists, the column default is cloned so that
							// putAll below changes only this cell and not the default shared by
							// every other record.
							if (metaObj != null) {
								tempCellMetaOrigin = (JSONObject) tempColumnCellDefaultMetaList.get(columnIndex);
								tempCellMeta = (JSONObject) tempCellMetaOrigin.clone();
							} else {
								tempCellMeta = (JSONObject) tempColumnCellDefaultMetaList.get(columnIndex);
							}

                            // The precomputed default style for this sub-row and column.
                            CellStyle columnCellDefaultStyle = (CellStyle) ((ArrayList) columnCellDefaultStyleListList.get(subRowIndex)).get(columnIndex);
							// The override's keys replace the defaults in the cloned metadata.
							if (metaObj != null) {
								tempCellMeta.putAll(metaObj);
								// 행만 다른 같은 아이템 속성은 스타일 하나를 함께 쓴다(스타일 수 제한)
								JSONObject itemStyleKeyObj = (JSONObject) metaObj.clone();
								// Removing row_index makes the key equal for the same override on
								// different records, e.g. overrides for "3:0:2" and "7:0:2" with
								// the same colours share one style.
								itemStyleKeyObj.remove("row_index");
								String itemStyleKey = itemStyleKeyObj.toJSONString();
								// A key seen before reuses its style; a new key creates one style,
								// counted in createStyleCnt.
								tempCellStyle = (CellStyle) itemStyleMap.get(itemStyleKey);
								if (tempCellStyle == null) {
									// setCustomCellStyle copies the column default into this new
									// style and then applies the override's alignment, background
									// and font.
									tempCellStyle = wb.createCellStyle();
									createStyleCnt++;
									tempCellStyle = setCustomCellStyle(wb, cell, columnCellDefaultStyle, tempCellMeta, tempCellStyle);
									tempCellStyle.setDataFormat(patternFormat.getFormat(""));
									itemStyleMap.put(itemStyleKey, tempCellStyle);
								}
							} else {
								// Cells without an override share the column's default style
								// object.
								tempCellStyle = columnCellDefaultStyle;
							}

							// Values are indexed [sub-row][column][record], so each column array
							// must hold at least excelDataRowCount entries.
							valueArrArr = (JSONArray) columnDataValueArrArrArr.get(subRowIndex);
							valueArr = (JSONArray) valueArrArr.get(columnIndex);

							// The data type comes from the merged metadata; a cell whose metadata
							// has no data_type is treated as numeric (0).
							int dataType = XExcelUtil.intValue(tempCellMeta, "data_type", 0);

							int inputType = XExcelUtil.intValue(tempCellMeta, "input_type", 0);

							// A missing or empty value is kept as text and not parsed as a number.
							cellValue = (String) valueArr.get(rowIndex);

							isNullValue = false;
                            isPercent = false;
							// Null or empty values skip numeric parsing.
							isNullValue = cellValue == null || cellValue.equals("");

							// Type 0 is written as a number with an optional format pattern; any
							// other type is written as text.
							if (dataType == 0) {
								try {
									// A failure anywhere in this block, including missing pattern
									// keys, drops to the fallback that strips non-numeric
									// characters.
									cell.setCellType(CellType.NUMERIC);
									// Only with patterns on are the pattern pieces set up by
									// patternInit read here.
									if (isIncludePattern == true) {
										String decimalSeparator = (String) tempCellMeta.get("decimal_separator");
										String pattern = (String) tempCellMeta.get("pattern");
										String patternOrigin = pattern;
										String patternFrontSymbol = (String) tempCellMeta.get("pattern_front_symbol");
										String patternRearSymbol = (String) tempCellMeta.get("pattern_rear_symbol");

										// An empty pattern becomes the plain format "0".
										if (pattern.length() > 0) {
											// Stored by patternInit as the number of '.'
											// characters in the pattern.
											int decimalCount = (int) tempCellMeta.get("decimal_count");

											// When the pattern has exactly one '.' and its
											// fraction starts with '#', the fraction part is cut
											// to the value's own fraction length. For pattern
											// "#,##0.###": value "1234.5" gives ".5", so ".###" is
											// cut to ".#" and the format becomes "#,##0.#"; value
											// "1234" has no separator, so the format becomes
											// "#,##0".
											if (decimalCount == 1 && tempCellMeta.get("dataPatternChk") != null && (int) tempCellMeta.get("dataPatternChk") == 1) // 패턴에서 소수점 0보다 클경우
											{
												// Position of the last separator in the value; 0 or
												// -1 both mean no fraction part is shown.
												int dataPointIdx = cellValue.lastIndexOf(decimalSeparator);
												String prePatternStr = (String) tempCellMeta.get("prePatternStr");
												String endPatternStr = (String) tempCellMeta.get("endPatternStr");

												// The cut happens only when the integer part has no
												// further separator, i.e. the value holds a single
												// separator.
												if (dataPointIdx > 0) {
													String preDataStr = cellValue.substring(0, dataPointIdx);
													String endDataStr = cellValue.substring(dataPointIdx, cellValue.length());

													if (preDataStr.indexOf(decimalSeparator) == -1) {
														if (endPatternStr.length() > endDataStr.length()) {
															endPatternStr = endPatternStr.substring(0, endDataStr.length());
														}
													}
												} else {
													// Without a separator in the value, no fraction part
													// of the pattern is kept.
													endPatternStr = "";
												}
												// prePatternStr is the integer part from
												// patternInit, ending in "0" so that zero shows a
												// digit.
												pattern = prePatternStr + endPatternStr;
											}
										} else {
											// Keeps the original and the adjusted pattern equal,
											// so no extra style is created for unpatterned cells.
											pattern = "0";
											patternOrigin = "0";
										}

										patternFrontSymbol = (String) tempCellMeta.get("pattern_front_symbol");
										patternRearSymbol = (String) tempCellMeta.get("pattern_rear_symbol");
                                        // Excel multiplies a value by 100 when its format contains
                                        // "%", so the value is divided first; "12.5" with "%" is
                                        // stored as 0.125 and shown as 12.5%.
                                        if(patternRearSymbol.equals("%")) {
                                            isPercent = true;
                                        }
										if (pattern.length() > 0) {
											// A pattern cut for this value gets its own clone of
											// the style, so other cells sharing the base style
											// keep the full format; each such cell costs one extra
											// style.
											if (!patternOrigin.equals(pattern)) {
												CellStyle patternBaseStyle = tempCellStyle;
												tempCellStyle = wb.createCellStyle();
                                                createStyleCnt++;
												tempCellStyle.cloneStyleFrom(patternBaseStyle);
											}
											// The format is built from front symbol, pattern and
											// rear symbol, e.g. "$" + "#,##0.#" + "" gives
											// "$#,##0.#", and set on the style the cell will use.
											patternFormat = wb.createDataFormat();
											pattern = patternFrontSymbol + pattern + patternRearSymbol;
											tempCellStyle.setDataFormat(patternFormat.getFormat(pattern));
											cell.setCellType(CellType.STRING);
										}
									}
									// A non-empty value must parse as a plain double here; text
									// such as "1,234" throws and drops to the fallback.
									if(!isNullValue) {
										double doubleValue = Double.parseDouble(cellValue);
                                        if(isPercent){
                                            doubleValue = doubleValue / 100;
                                        }
										// setCellValue with a double stores the cell as a number.
										cell.setCellValue(doubleValue);
									}
									else {
										// An empty or missing value is stored as text, so the cell
										// stays blank but keeps its style.
										cell.setCellValue(cellValue);
									}
								} catch (Exception ex1) {
									try {
										// Strips characters that are not digits and not '.' before
										// parsing again, so "1,234" becomes 1234.0; the format
										// already set on the style still applies.
										double doubleValue = Double.parseDouble(cellValue.replaceAll("[^\\d^-^.]", ""));
										cell.setCellType(CellType.NUMERIC);
										cell.setCellValue(doubleValue);
									} catch (Exception ex2) {
										// Anything that still will not parse is kept as the
										// original text.
										cell.setCellType(CellType.STRING);
										cell.setCellValue(cellValue);
									}
								}
							} else {
								// Non-numeric data types are always written as text, whatever the
								// value looks like.
								cell.setCellType(CellType.STRING);
								cell.setCellValue(cellValue);
							}

							// The style is applied last, after any pattern change to it.
							cell.setCellStyle(tempCellStyle);
						}
					}
				}
				// The total includes header, title, column default, item and cloned pattern
				// styles.
				logger.debug("TOTAL CREATE CELLSTYLE COUNT = [" + createStyleCnt + "]");
				///////////////////////////////////////////////////////////////////////////////
				// 4. Cell Merge
				///////////////////////////////////////////////////////////////////////////////
				setCellMerge(isXLSX, wb, sheet);

				// The saved file is what the encryption methods read back and what makeResponse
				// streams, so it must be complete before either runs.
				fileOut = new FileOutputStream(fileAbsolutePath);
				wb.write(fileOut);

				fileOut.close();
				// The workbook is closed only after its bytes are written; for SXSSF, dispose then
				// removes the temporary row files.
				wb.close();

				logger.debug("Success to close workbook");

				if (isXLSX) {
					((SXSSFWorkbook) wb).dispose();

					logger.debug("Success to dispose workbook");
				}

				// Encryption works on the saved file and rewrites it in place: agile encryption
				// for .xlsx, BIFF8 protection for .xls.
				if (isXLSX && excelPassword.length() != 0) {
					logger.debug("Excel Encryption");
					setXlsxEncryption(excelPassword);
				}
				if (isXLSX == false && excelPassword.length() != 0) {
					logger.debug("Excel Encryption");
					setXlsEncryption(excelPassword);
				}

				logger.debug("downloadExcelFileData END");
			} catch (Exception e) {
				// Logged and rethrown so doPost returns 500; the finally block still closes the
				// stream and disposes of SXSSF temporary files.
				logger.error(e.getMessage());
				e.printStackTrace();
				throw e;
			} finally {
				// Safe to repeat after the success path, where the stream is already closed.
				if (fileOut != null) fileOut.close();
				if (wb instanceof SXSSFWorkbook) ((SXSSFWorkbook) wb).dispose();
			}
		} catch (Exception e) {
			// Outer handler for failures in parameter parsing, which happen before the workbook
			// exists; it logs and rethrows.
			logger.debug("Exception Msg = " + e.getMessage());
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Produces an item style: the new style first copies every attribute of the column default,
	 * including its border and data format, then the override's metadata replaces alignment,
	 * background and font according to the include flags. The row type is always treated as data.
	 */
	public CellStyle setCustomCellStyle(Workbook wb, Cell cell, CellStyle columnCellDefaultStyle, JSONObject metaObj, CellStyle cellStyle) {
        cellStyle.cloneStyleFrom(columnCellDefaultStyle);

		// Alignment codes come from the merged metadata, so an override without horz_align keeps
		// the column's value.
		if (isIncludeAlign) {
			// 정렬
			setAlignStyle(isXLSX, XFD_GRID_ROW_DATA, XExcelUtil.intValue(metaObj, "_column_type", XFD_GRID_COLUMN_DATA), cellStyle, metaObj);
		}

		if (isIncludeBackColor) {
			// 배경색상
			setColorStyle(isXLSX, wb, XFD_GRID_ROW_DATA, XExcelUtil.intValue(metaObj, "_column_type", XFD_GRID_COLUMN_DATA), cellStyle, metaObj);
		}
		// With fonts on, the font also takes the font colour when that flag is on; with only the
		// colour flag, setFontColor creates a font that carries nothing but the colour.
		if (isIncludeFont) {
			// 글꼴
			setFontStyle(isXLSX, wb, XFD_GRID_ROW_DATA, XExcelUtil.intValue(metaObj, "_column_type", XFD_GRID_COLUMN_DATA), cellStyle, metaObj, isIncludeForeColor);
		} else if (isIncludeForeColor) {
			// 글자색상
			setFontColor(isXLSX, wb, XFD_GRID_ROW_DATA, XExcelUtil.intValue(metaObj, "_column_type", XFD_GRID_COLUMN_DATA), cellStyle, metaObj, isIncludeForeColor);
		}

		return cellStyle;
	}

	// xlsx 암호화
	public void setXlsxEncryption(String excelPassword) throws Exception {
		// Encrypts a saved .xlsx in place: the package is read from fileAbsolutePath, written
		// through an agile encryptor into an in-memory POIFS container, and that container then
		// overwrites the same path.
		FileOutputStream fileOut = null;
		OPCPackage opc = null;
		POIFSFileSystem fileSystem = null;
		EncryptionInfo encryptionInfo = null;
		Encryptor encryptor = null;

		try {
			fileSystem = new POIFSFileSystem();
			// Agile mode is the encryption scheme that current Excel versions use for .xlsx files.
			encryptionInfo = new EncryptionInfo(EncryptionMode.agile);
			encryptor = encryptionInfo.getEncryptor();

			// The password has to be set on the encryptor before its data stream is requested.
			encryptor.confirmPassword(excelPassword);
			// READ_WRITE access lets the package be saved into the encryptor's stream; it is
			// closed before the same path is opened again for output.
			opc = OPCPackage.open(new File(fileAbsolutePath), PackageAccess.READ_WRITE);

			// 데이타 스트림을 닫아야 암호화된 패키지가 fileSystem 에 쓰인다
			OutputStream dataStream = encryptor.getDataStream(fileSystem);
			opc.save(dataStream);
			dataStream.close();
			opc.close();

			// Opening the FileOutputStream truncates the original file, which is safe at this
			// point because the encrypted copy is already held in fileSystem.
			fileOut = new FileOutputStream(fileAbsolutePath);
			fileSystem.writeFilesystem(fileOut);

		} catch (Exception e) {
			logger.error("setXlsxEncryption = " + e);
			throw e;
		} finally {
			if (fileOut != null) {
				try {
					fileOut.close();
				} catch (IOException ignore) {
					logger.error("setXlsxEncryption - fileOut = " + ignore);
				}
			}
			if (fileSystem != null) {
				try {
					fileSystem.close();
				} catch (Exception ignore) {
					logger.error("setXlsxEncryption - fileSystem = " + ignore);
				}
			}
		}
	}

	// xls 암호화
	public void setXlsEncryption(String excelPassword) throws Exception {
		// Protects a saved .xls with BIFF8 encryption: the file is loaded, reopened as an
		// HSSFWorkbook with the password set, and written back over the same path.
		FileInputStream fileInput = null;
		BufferedInputStream bufferInput = null;
		POIFSFileSystem fileSystem = null;
		FileOutputStream fileOut = null;

		try {
			fileInput = new FileInputStream(fileAbsolutePath);
			bufferInput = new BufferedInputStream(fileInput);
			// POIFSFileSystem reads the whole stream into memory, so the file can be truncated for
			// output right after.
			fileSystem = new POIFSFileSystem(bufferInput);
			// Truncates the original file; from here only the in-memory copy exists until the
			// write below finishes.
			fileOut = new FileOutputStream(fileAbsolutePath);

			// Biff8EncryptionKey keeps the password per thread, and HSSFWorkbook.write encrypts
			// while one is set.
			Biff8EncryptionKey.setCurrentUserPassword(excelPassword);
			// The true argument keeps the file's other entries, such as macros, when the workbook
			// is reloaded.
			HSSFWorkbook workbook = new HSSFWorkbook(fileSystem, true);
			// Also protects the workbook structure using the same password.
			workbook.writeProtectWorkbook(Biff8EncryptionKey.getCurrentUserPassword(), "");

			workbook.write(fileOut);

			fileOut.close();
			workbook.close();

			fileInput.close();
			bufferInput.close();

		} catch (Exception e) {
			logger.error("setXlsxEncryption = " + e);
			throw e;
		} finally {
			// 비밀번호는 스레드에 남으므로 지운다(다음 파일이 암호화되지 않도록)
			Biff8EncryptionKey.setCurrentUserPassword(null);
			if (fileOut != null) {
				try {
					fileOut.close();
				} catch (IOException ignore) {
					logger.error("setXlsEncryption - fileOut = " + ignore);
				}
			}
			if (fileSystem != null) {
				try {
					fileSystem.close();
				} catch (Exception ignore) {
					logger.error("setXlsEncryption - fileSystem = " + ignore);
				}
			}
		}
	}

	// 셀병합
	public void setCellMerge(boolean isXLSX, Workbook wb, Sheet sheet) {
		// Adds three kinds of merged regions to the sheet passed in, which for a split .xls is the
		// last sheet created: header merges from the client, vertical merges for STAT columns in
		// multi-row headers, and data merges.
		int i, startRowIndex, endRowIndex, startColumnIndex, endColumnIndex;
		JSONObject cellMerge;

		// Runs exactly headMergeInfoCount times, so the count must not exceed the array length.
		for (i = 0; i < headMergeInfoCount; i++) {
			cellMerge = (JSONObject) headMergeInfoArr.get(i);

			startRowIndex = XExcelUtil.intValue(cellMerge, "start_row_index", 0);
			endRowIndex = XExcelUtil.intValue(cellMerge, "end_row_index", 0);
			startColumnIndex = XExcelUtil.intValue(cellMerge, "start_column_index", 0);
			endColumnIndex = XExcelUtil.intValue(cellMerge, "end_column_index", 0);
			// Header rows are shifted by the title rows; with one title, a merge of header rows 0
			// to 1 covers sheet rows 1 to 2.
			sheet.addMergedRegion(new CellRangeAddress(startRowIndex + excelTitleRowNum, endRowIndex + excelTitleRowNum, startColumnIndex, endColumnIndex));
		}

		// With two or more header rows, each STAT column is merged top to bottom across the whole
		// header.
		if (excelHeadRowCount >= 2) {
			JSONArray tempArr;
			JSONObject metaObj;
			// 2행이상 헤더인 경우
			for (int columnIndex = 0; columnIndex < excelColumnCount; columnIndex++) {
				// Only the first header row's metadata decides whether a column is STAT.
				tempArr = (JSONArray) columnHeadMetaArrArr.get(0);
				metaObj = (JSONObject) JSONValue.parse((String) tempArr.get(columnIndex));
				int columnType = XExcelUtil.intValue(metaObj, "_column_type", XFD_GRID_COLUMN_DATA);

				// e.g. one title row and two header rows merge sheet rows 1 to 2 in that column.
				if (columnType == XFD_GRID_COLUMN_STAT) {
					sheet.addMergedRegion(new CellRangeAddress(excelTitleRowNum, excelTitleRowNum + excelHeadRowCount - 1, columnIndex, columnIndex));
				}
			}
		}

		// Data merge rows count from the first data row, so both header and title rows are added;
		// with one title and two header rows, data row 0 is sheet row 3.
		if (dataMergeInfoArr != null) {
			for (i = 0; i < dataMergeInfoArr.size(); i++) {
				cellMerge = (JSONObject) dataMergeInfoArr.get(i);

				startRowIndex = XExcelUtil.intValue(cellMerge, "start_row_index", 0);
				endRowIndex = XExcelUtil.intValue(cellMerge, "end_row_index", 0);
				startColumnIndex = XExcelUtil.intValue(cellMerge, "start_column_index", 0);
				endColumnIndex = XExcelUtil.intValue(cellMerge, "end_column_index", 0);
				
				// A failure on one entry, such as an invalid or clashing region, is ignored and
				// the loop goes on to the next entry.
				try {
				    sheet.addMergedRegion(new CellRangeAddress(startRowIndex + excelHeadRowCount + excelTitleRowNum, endRowIndex + excelHeadRowCount + excelTitleRowNum, startColumnIndex, endColumnIndex));
				}catch(Exception e) {
				}
			}
		}
	}

	// 컬럼 기본 스타일 셋팅
	public CellStyle setColumnDefaultStyle(boolean isXLSX, Workbook wb, Sheet sheet, int columnIndex, JSONObject cellMeta, boolean isApply, int dataType, int inputType, int columnType) {
		// Creates a data column's default style with every include flag and sets the column width.
		// The only call here passes isApply false, so no default column style is set on the sheet.
		CellStyle cellStyle = null;

		// The row type comes from the metadata, while the column type is passed in by the caller.
		int rowType = XExcelUtil.intValue(cellMeta, "_row_type", XFD_GRID_ROW_DATA);

		cellStyle = createCellStyle(isXLSX, rowType, columnType, wb, cellMeta, isIncludeBorder, isIncludeAlign, isIncludeBackColor, isIncludeFont, isIncludeForeColor);

		// Width comes from "width", then "column_width", then 100 pixels, converted by
		// XExcelUtil.pixel2WidthUnits.
		int columnWidth = XExcelUtil.intValue(cellMeta, "width", -1);
		if (columnWidth == -1) {
			columnWidth = XExcelUtil.intValue(cellMeta, "column_width", 100);
		}
		sheet.setColumnWidth(columnIndex, XExcelUtil.pixel2WidthUnits(columnWidth));

		// Only when isApply is true does the style also become the sheet's default for that
		// column.
		if (isApply) sheet.setDefaultColumnStyle(columnIndex, cellStyle);

		return cellStyle;
	}

	// 스타일 생성
	public CellStyle createCellStyle(boolean isXLSX, int rowType, int columnType, Workbook wb, JSONObject cellMeta, boolean isBorder, boolean isAlign, boolean isColor, boolean isFont, boolean isForeColor) {
		// Every style starts fresh, is counted in createStyleCnt, and is filled in part by part
		// according to the boolean arguments.
		CellStyle cellStyle = wb.createCellStyle();
        createStyleCnt++;

		// Either multiline or word break in the metadata turns on text wrapping.
		if (XExcelUtil.boolValue(cellMeta, "editbox_multiline", false)) {
			cellStyle.setWrapText(true);
		} else if (XExcelUtil.boolValue(cellMeta, "text_wordbreak", false)) {
			cellStyle.setWrapText(true);
		}

		// The steps write separate attributes (border, alignment, fill, font), so their order does
		// not change the result.
		if (isBorder) setBorderStyle(isXLSX, rowType, columnType, cellStyle);
		if (isAlign) setAlignStyle(isXLSX, rowType, columnType, cellStyle, cellMeta);
		if (isColor) setColorStyle(isXLSX, wb, rowType, columnType, cellStyle, cellMeta);

		// The full font wins when both font flags are set; only when fonts are off does the
		// colour-only font apply.
		if (isFont) {
			setFontStyle(isXLSX, wb, rowType, columnType, cellStyle, cellMeta, isForeColor);
		} else if (isForeColor) {
			setFontColor(isXLSX, wb, rowType, columnType, cellStyle, cellMeta, isForeColor);
		}
		return cellStyle;
	}

	// 글꼴 스타일 설정
	public void setFontStyle(boolean isXLSX, Workbook wb, int rowType, int columnType, CellStyle cellStyle, JSONObject cellMeta, boolean isForeColor) {
		// Chooses a font description and builds a new workbook font from it: HEAD rows always use
		// headFont; other rows use their own "font" array when it is one (item styles), otherwise
		// dataFont. The font colour comes from "forecolor" only when isForeColor is set.
		Object tempObject = null;
		XExcelFont xExcelFont = null;
		JSONArray jsonArray = null;

		// Header rows ignore any per-cell font.
		if (rowType == XFD_GRID_ROW_HEAD) {
			xExcelFont = headFont;
		} else {
			// A non-array value such as a number falls back to dataFont, the same as a missing
			// value.
			tempObject = cellMeta.get("font");
			if (tempObject == null) {
				xExcelFont = dataFont;
			} else if (tempObject instanceof JSONArray) { // itemStyle 글꼴일때
				// Builds a font from the item's own array, leaving dataFont unchanged.
				xExcelFont = new XExcelFont((JSONArray) tempObject);
			} else { // idx
				xExcelFont = dataFont;
			}
		}

		// Each call creates a new Font in the workbook, even when its attributes match an existing
		// one.
		if (isXLSX) {
			XSSFFont font = (XSSFFont) wb.createFont();

			font.setFontName(xExcelFont.fontName);
			font.setBold(xExcelFont.isBold);
			font.setItalic(xExcelFont.isItalic);

			if (xExcelFont.isUnderline) {
				font.setUnderline(FontUnderline.SINGLE);
			}
			
			font.setStrikeout(xExcelFont.isStrikeout);
			// The size is cast to short points, e.g. 10 becomes 10 pt.
			font.setFontHeightInPoints((short) xExcelFont.fontSize);

			// For .xlsx the RGB array is turned into an exact colour through XExcelUtil.arr2Color.
			if (isForeColor) {
				jsonArray = (JSONArray) cellMeta.get("forecolor");
				if (jsonArray != null) {
					font.setColor(new XSSFColor(XExcelUtil.arr2Color(jsonArray)));
				}
			}
			cellStyle.setFont(font);
		} else {
			// The .xls path sets the same attributes through HSSFFont.
			HSSFFont font = (HSSFFont) wb.createFont();

			font.setFontName(xExcelFont.fontName);
			font.setBold(xExcelFont.isBold);
			font.setItalic(xExcelFont.isItalic);
			if (xExcelFont.isUnderline) {
				font.setUnderline(HSSFFont.U_SINGLE);
			}
			font.setStrikeout(xExcelFont.isStrikeout);
			font.setFontHeightInPoints((short) xExcelFont.fontSize);

			if (isForeColor) {
				jsonArray = (JSONArray) cellMeta.get("forecolor");
				if (jsonArray != null) {
					HSSFPalette palette = ((HSSFWorkbook) wb).getCustomPalette();
					// .xls fonts can only use palette colours, so the nearest palette entry to the
					// RGB values is chosen; missing components default to 0.
					HSSFColor customColor = palette.findSimilarColor(XExcelUtil.intArrValue(jsonArray, 0, 0), XExcelUtil.intArrValue(jsonArray, 1, 0), XExcelUtil.intArrValue(jsonArray, 2, 0));
					font.setColor(customColor.getIndex());
				}
			}
			cellStyle.setFont(font);
		}
	}

	// 글꼴 색상 설정
	public void setFontColor(boolean isXLSX, Workbook wb, int rowType, int columnType, CellStyle cellStyle, JSONObject cellMeta, boolean isForeColor) {
		// Sets only the font colour: the new font has the library's default name and size and
		// takes the "forecolor" RGB when it is present.
		JSONArray jsonArray = null;

		// For .xlsx the colour is an exact RGB value.
		if (isXLSX) {
			XSSFFont font = (XSSFFont) wb.createFont();

			if (isForeColor) {
				jsonArray = (JSONArray) cellMeta.get("forecolor");
				if (jsonArray != null) {
					font.setColor(new XSSFColor(XExcelUtil.arr2Color(jsonArray)));
				}
			}
			cellStyle.setFont(font);
		} else {
			// For .xls the nearest palette colour is used, as in setFontStyle.
			HSSFFont font = (HSSFFont) wb.createFont();

			if (isForeColor) {
				jsonArray = (JSONArray) cellMeta.get("forecolor");
				if (jsonArray != null) {
					HSSFPalette palette = ((HSSFWorkbook) wb).getCustomPalette();
					HSSFColor customColor = palette.findSimilarColor(XExcelUtil.intArrValue(jsonArray, 0, 0), XExcelUtil.intArrValue(jsonArray, 1, 0), XExcelUtil.intArrValue(jsonArray, 2, 0));
					font.setColor(customColor.getIndex());
				}
			}
			cellStyle.setFont(font);
		}
	}

	// 테두리 설정
	public void setBorderStyle(boolean isXLSX, int rowType, int columnType, CellStyle cellStyle) {
		// Every border is thin on all four sides; the row and column types are not used.
		cellStyle.setBorderBottom(BorderStyle.THIN);
		cellStyle.setBorderLeft(BorderStyle.THIN);
		cellStyle.setBorderRight(BorderStyle.THIN);
		cellStyle.setBorderTop(BorderStyle.THIN);
	}

	// 색상 설정
	public void setColorStyle(boolean isXLSX, Workbook wb, int rowType, int columnType, CellStyle cellStyle, JSONObject cellMeta) {
		// Applies the "backcolor" array as a solid fill. For .xlsx the solid pattern is set even
		// without a colour; for .xls both pattern and colour are set only when a colour is given.
		XSSFCellStyle xssfCellStyle = null;
		JSONArray jsonArray = null;

		// XSSF styles accept an exact RGB fill colour.
		if (isXLSX) {
			xssfCellStyle = (XSSFCellStyle) cellStyle;
			// The fill pattern is set before the colour check, so it applies even when there is no
			// backcolor.
			xssfCellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);

			jsonArray = (JSONArray) cellMeta.get("backcolor");
			if (jsonArray != null) {
				xssfCellStyle.setFillForegroundColor(new XSSFColor(XExcelUtil.arr2Color(jsonArray)));
			}
		} else {
			// HSSF needs a palette index, so the nearest palette colour is chosen.
			jsonArray = (JSONArray) cellMeta.get("backcolor");

			if (jsonArray != null) {
				// findSimilarColor returns the palette entry closest to the given red, green and
				// blue values.
				HSSFPalette palette = ((HSSFWorkbook) wb).getCustomPalette();
				HSSFColor customColor = palette.findSimilarColor(XExcelUtil.intArrValue(jsonArray, 0, 0), XExcelUtil.intArrValue(jsonArray, 1, 0), XExcelUtil.intArrValue(jsonArray, 2, 0));
				cellStyle.setFillForegroundColor(customColor.getIndex());

				cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
			}

		}
	}

	/**
	 * Despite its name, sets a fill, and only for HEAD rows: for .xlsx, DATA columns use
	 * "backcolor" and STAT columns "header_backcolor"; for .xls a fixed 25 percent grey is used.
	 */
	public void setFontColorStyle(boolean isXLSX, int rowType, int columnType, CellStyle cellStyle, JSONObject cellMeta) {
		XSSFCellStyle xssfCellStyle = null;
		JSONArray jsonArray = null;

		// Rows of any other type leave the style unchanged.
		if (rowType == XFD_GRID_ROW_HEAD) {
			if (isXLSX) {
				xssfCellStyle = (XSSFCellStyle) cellStyle;
				xssfCellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);

				// Other column types leave jsonArray null, so only the solid pattern is set.
				if (columnType == XFD_GRID_COLUMN_DATA) {
					jsonArray = (JSONArray) cellMeta.get("backcolor");
				} else if (columnType == XFD_GRID_COLUMN_STAT) {
					jsonArray = (JSONArray) cellMeta.get("header_backcolor");
				}
				if (jsonArray != null) {
					xssfCellStyle.setFillForegroundColor(new XSSFColor(XExcelUtil.arr2Color(jsonArray)));
				}
			} else {
				// The .xls branch ignores the metadata and always uses grey.
				cellStyle.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
				cellStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
			}
		}
	}

	// 정렬 설정
	public void setAlignStyle(boolean isXLSX, int rowType, int columnType, CellStyle cellStyle, JSONObject cellMeta) {
		// Maps codes 0, 1 and 2 to left, centre and right, or top, centre and bottom; a missing
		// key (-1) or any other value leaves that alignment as it was.
		int horzAlign = 1;
		int vertAlign = 1;

		// The initial values of 1 are always replaced here, so the default is really -1.
		horzAlign = XExcelUtil.intValue(cellMeta, "horz_align", -1);
		vertAlign = XExcelUtil.intValue(cellMeta, "vert_align", -1);

		// Only horz_align and vert_align are read; styleMetaSetting copies the type-specific keys
		// into them.
		switch (horzAlign) {
			case 0:
				cellStyle.setAlignment(HorizontalAlignment.LEFT);
				break;
			case 1:
				cellStyle.setAlignment(HorizontalAlignment.CENTER);
				break;
			case 2:
				cellStyle.setAlignment(HorizontalAlignment.RIGHT);
				break;
		}
		// Vertical alignment is decided independently of horizontal.
		switch (vertAlign) {
			case 0:
				cellStyle.setVerticalAlignment(VerticalAlignment.TOP);
				break;
			case 1:
				cellStyle.setVerticalAlignment(VerticalAlignment.CENTER);
				break;
			case 2:
				cellStyle.setVerticalAlignment(VerticalAlignment.BOTTOM);
				break;
		}
	}

	// 브라우저 체크
	public String getBrowserType(HttpServletRequest request) {
		// Labels the browser from the User-Agent header for makeResponse's filename encoding,
		// returning an empty string for anything not matched.
		String browser = "";

		// The header must be present, since indexOf is called on it directly.
		String userAgent = request.getHeader("User-Agent");
		// IE is tested first through either token; indexOf > 0 means a token at position 0 would
		// not count.
		if (userAgent.indexOf("Trident") > 0 || userAgent.indexOf("MSIE") > 0) {
			browser = "IE";
		} else if (userAgent.indexOf("Opera") > 0) {
			browser = "OPERA";
		} else if (userAgent.indexOf("Firefox") > 0) {
			browser = "FIREFOX";
		} else if (userAgent.indexOf("Safari") > 0) {
			// Chrome user agents also contain "Safari", so the Chrome token is checked inside the
			// Safari branch.
			if (userAgent.indexOf("Chrome") > 0) {
				browser = "CHROME";
			} else {
				browser = "SAFARI";
			}
		}
		// An empty result makes makeResponse send no Content-Disposition header.
		return browser;
	}

	// itemStyle 패턴
	public JSONObject patternInit(JSONObject metaObj) {
		// Converts a grid number pattern into Excel format parts on metaObj: "Z" becomes "#", "9"
		// becomes "0", a leading "-" is dropped, and for a single-decimal pattern it stores the
		// integer part, the fraction part and whether the fraction starts with '#'. A null pattern
		// leaves metaObj unchanged.
		int decimalCnt = 0;
		int pointIdx, fromIndex;
		String patternStr, endPatternStr;
		String decimalSeparator;
		// The same metaObj is updated in place and returned, so callers see the new keys on their
		// own object.
		patternStr = (String) metaObj.get("pattern");
		// With no pattern key nothing is stored, and the data loop later treats the pattern as
		// missing.
		if (patternStr == null) return metaObj;

		// An empty pattern stores nothing else; the data loop then uses "0".
		if (patternStr.length() > 0) {
			if (patternStr.charAt(0) == '-') // 패턴 - 인경우 처리
			{
				patternStr = patternStr.substring(1);
			}
			// e.g. "-ZZ,ZZ9.99" loses its minus sign and becomes "##,##0.00".
			patternStr = patternStr.replaceAll("Z", "#");
			patternStr = patternStr.replaceAll("9", "0");

			metaObj.put("pattern", patternStr);

			// A missing or empty separator defaults to ".".
			decimalSeparator = (String) metaObj.get("decimal_separator");
			if (decimalSeparator == null || decimalSeparator.equals("")) decimalSeparator = ".";

			metaObj.put("decimal_separator", decimalSeparator);

			// Counts literal '.' characters; "#,##0.###" gives 1, and "#,##0" gives 0.
			fromIndex = -1;
			while ((fromIndex = patternStr.indexOf(".", fromIndex + 1)) >= 0) {
				decimalCnt++;
			}
			metaObj.put("decimal_count", decimalCnt);

			// Only patterns with exactly one '.' are split; any other count stores empty pieces.
			if (decimalCnt == 1) {
				pointIdx = patternStr.lastIndexOf(decimalSeparator);
				endPatternStr = patternStr.substring(pointIdx, patternStr.length());
				// The character just before the separator becomes "0", so "#,##0.###" gives
				// prePatternStr "#,##0" and endPatternStr ".###".
				metaObj.put("prePatternStr", patternStr.substring(0, pointIdx - 1) + "0");
				metaObj.put("endPatternStr", endPatternStr);

				// dataPatternChk marks a fraction starting with '#', which lets the data loop cut
				// the fraction to the value's own digits; ".00" is not marked and always shows two
				// decimals.
				if (endPatternStr.substring(1, 2).equals("#")) {
					metaObj.put("dataPatternChk", 1);
				}
			} else {
				// Patterns without exactly one '.' get empty pieces, and the data loop keeps them
				// whole.
				metaObj.put("prePatternStr", "");
				metaObj.put("endPatternStr", "");
			}
		}
		return metaObj;
	}

	/**
	 * 행, 열 스타일 메타 셋팅
	 */
	public JSONObject styleMetaSetting(JSONObject metaObj, int rowType, int columnType) {
		// Returns a new metadata object with a fixed set of keys and with alignment and background
		// read from the keys that belong to this row and column type; it also writes those choices
		// back into the input object. Keys not in the list are dropped.
		Object horzAlign = -1;
		Object vertAlign = -1;
		Object backColor = "";
		Object foreColor = "";
		// Keys absent from the input are stored with null values, which the value helpers see as
		// missing.
		JSONObject newMetaObject = new JSONObject();

		// The copied keys are the ones the style, pattern and width code reads later.
		newMetaObject.put("row_index", metaObj.get("row_index"));
		newMetaObject.put("sub_row_index", metaObj.get("sub_row_index"));
		newMetaObject.put("column_index", metaObj.get("column_index"));
		newMetaObject.put("font", metaObj.get("font"));
		newMetaObject.put("forecolor", metaObj.get("forecolor"));
		newMetaObject.put("pattern", metaObj.get("pattern"));
		newMetaObject.put("decimal_separator", metaObj.get("decimal_separator"));
		newMetaObject.put("backcolor", metaObj.get("backcolor"));
		newMetaObject.put("header_backcolor", metaObj.get("header_backcolor"));
		newMetaObject.put("editbox_multiline", metaObj.get("editbox_multiline"));
		newMetaObject.put("text_wordbreak", metaObj.get("text_wordbreak"));
		newMetaObject.put("_row_type", metaObj.get("_row_type"));
		newMetaObject.put("_column_type", metaObj.get("_column_type"));
		newMetaObject.put("data_type", metaObj.get("data_type"));
		newMetaObject.put("input_type", metaObj.get("input_type"));
		newMetaObject.put("width", metaObj.get("width"));
		newMetaObject.put("column_width", metaObj.get("column_width"));
		newMetaObject.put("pattern_front_symbol", metaObj.get("pattern_front_symbol"));
		newMetaObject.put("pattern_rear_symbol", metaObj.get("pattern_rear_symbol"));

		// Header DATA columns use horz_align, vert_align and backcolor as they are; header STAT
		// columns use the header_* keys, including a header font colour.
		if (rowType == XFD_GRID_ROW_HEAD) {
			if (columnType == XFD_GRID_COLUMN_DATA) {
				horzAlign = metaObj.get("horz_align");
				vertAlign = metaObj.get("vert_align");
				backColor = metaObj.get("backcolor");

				metaObj.put("horz_align", horzAlign);
				metaObj.put("vert_align", vertAlign);
				metaObj.put("backcolor", backColor);

				newMetaObject.put("horz_align", horzAlign);
				newMetaObject.put("vert_align", vertAlign);
				newMetaObject.put("backcolor", backColor);
			} else if (columnType == XFD_GRID_COLUMN_STAT) {
				// STAT header cells take their alignment and colours from the header_* keys, and
				// these replace the normal ones.
				horzAlign = metaObj.get("header_horzalign");
				vertAlign = metaObj.get("header_vertalign");
				backColor = metaObj.get("header_backcolor");
				foreColor = metaObj.get("header_forecolor");

				metaObj.put("horz_align", horzAlign);
				metaObj.put("vert_align", vertAlign);
				metaObj.put("backcolor", backColor);
				metaObj.put("forecolor", foreColor);

				newMetaObject.put("horz_align", horzAlign);
				newMetaObject.put("vert_align", vertAlign);
				newMetaObject.put("backcolor", backColor);
				newMetaObject.put("forecolor", foreColor);
			}
		} else {
			// Data cells of DATA columns use text_horzalign and text_vertalign.
			if (columnType == XFD_GRID_COLUMN_DATA) {
				horzAlign = metaObj.get("text_horzalign");
				vertAlign = metaObj.get("text_vertalign");
				backColor = metaObj.get("backcolor");

				metaObj.put("horz_align", horzAlign);
				metaObj.put("vert_align", vertAlign);
				metaObj.put("backcolor", backColor);

				newMetaObject.put("horz_align", horzAlign);
				newMetaObject.put("vert_align", vertAlign);
				newMetaObject.put("backcolor", backColor);
			} else if (columnType == XFD_GRID_COLUMN_STAT) {
				// Data cells of STAT columns read their background from "back_color".
				horzAlign = metaObj.get("horz_align");
				vertAlign = metaObj.get("vert_align");
				backColor = metaObj.get("back_color");

				metaObj.put("horz_align", horzAlign);
				metaObj.put("vert_align", vertAlign);
				metaObj.put("backcolor", backColor);

				newMetaObject.put("horz_align", horzAlign);
				newMetaObject.put("vert_align", vertAlign);
				newMetaObject.put("backcolor", backColor);
			}
		}
		// Column types other than DATA and STAT get no horz_align or vert_align, so setAlignStyle
		// leaves their alignment unchanged.
		return newMetaObject;
	}

	// 엑셀 시트 컬럼 셋팅
	public int sheetColumnSetting(Workbook wb, Sheet sheet, boolean createCellStyleFlag, int excelRowNum) {
		// Writes excelHeadRowCount header rows starting at excelRowNum and returns the next free
		// row. With createCellStyleFlag true it builds and caches one style per header cell; with
		// false it reuses the cache, so the first call for a workbook must pass true.
		Row row;
		Cell cell;
		JSONArray tempArr;
		JSONArray valueArr;
		JSONObject metaObj;
		String cellValue;

		// A new cache is started only for the first sheet; later .xls sheets read the existing
		// one.
		if (createCellStyleFlag) {
			columnHeadDefaultStyleListList = new ArrayList();
		}

		// e.g. one title row and two header rows write sheet rows 1 and 2 and return 3.
		for (int rowIndex = 0; rowIndex < excelHeadRowCount; rowIndex++) {
			row = sheet.createRow(excelRowNum);
			excelRowNum++;
			// Header rows get a fixed height from the EXCEL_HEAD_HEIGHT pixels.
			row.setHeight(XExcelUtil.pixel2HeightUnits(excelHeadHeight));
			CellStyle columnHeadDefaultStyle;

			if (createCellStyleFlag) {
				columnHeadDefaultStyleList = new ArrayList();
			}
			// Values are indexed [header row][column], so each header row array must hold
			// excelColumnCount texts.
			for (int columnIndex = 0; columnIndex < excelColumnCount; columnIndex++) {
				valueArr = (JSONArray) columnHeadValueArrArr.get(rowIndex);
				cell = row.createCell(columnIndex);

				cellValue = (String) valueArr.get(columnIndex);
				cell.setCellValue(cellValue);

				// Styles are built only on the first sheet, from the parsed header metadata.
				if (createCellStyleFlag) {
					tempArr = (JSONArray) columnHeadMetaArrArr.get(rowIndex);
					metaObj = (JSONObject) JSONValue.parse((String) tempArr.get(columnIndex));
					// Header text always wraps, whatever the metadata says.
					metaObj.put("editbox_multiline", true);			//기본적 줄바꿈

					int headerRowType = XExcelUtil.intValue(metaObj, "_row_type", XFD_GRID_ROW_DATA);
					int headerColumnType = XExcelUtil.intValue(metaObj, "_column_type", XFD_GRID_COLUMN_DATA);

					// The normalised copy supplies the alignment and colour keys for this header
					// cell's type.
					metaObj = styleMetaSetting(metaObj, headerRowType, headerColumnType);
					CellStyle cellStyle = createCellStyle(isXLSX, headerRowType, headerColumnType, wb, metaObj, isIncludeBorder, isIncludeAlign, isIncludeBackColor, isIncludeFont, isIncludeForeColor);
					cell.setCellStyle(cellStyle);
					columnHeadDefaultStyleList.add(cellStyle);
				} else {
					// Repeated headers reuse the cached styles, so extra sheets add no new styles.
					columnHeadDefaultStyle = (CellStyle) ((ArrayList) columnHeadDefaultStyleListList.get(rowIndex)).get(columnIndex);
					cell.setCellStyle(columnHeadDefaultStyle);
				}
			}
			// Each header row's list is added only after all of its columns are done, keeping the
			// cache indexed [header row][column].
			if (createCellStyleFlag) columnHeadDefaultStyleListList.add(columnHeadDefaultStyleList);
		}
		// The returned index is where data rows begin on this sheet.
		return excelRowNum;
	}

	// 컬럼넓이 설정
	public void setColumnWidth(Sheet sheet, ArrayList columnCellDefaultMetaListList) {
		// Applies the data column widths to a newly added .xls sheet, using the same "width", then
		// "column_width", then 100 pixel fallback as setColumnDefaultStyle.
		for(int rowIndex = 0; rowIndex < this.excelDataSubRowCount; rowIndex++) {
			for(int columnIndex = 0; columnIndex < this.excelColumnCount; columnIndex++) {
				ArrayList tempColumnCellDefaultMetaList = (ArrayList) columnCellDefaultMetaListList.get(rowIndex);
				JSONObject metaObj = (JSONObject)tempColumnCellDefaultMetaList.get(columnIndex);

				// Every sub-row is visited, so for each column the last sub-row's width is the one
				// that stays.
				int columnWidth = XExcelUtil.intValue(metaObj, "width", -1);

				if (columnWidth == -1) columnWidth = XExcelUtil.intValue(metaObj, "column_width", 100);

				// Widths are converted from pixels by XExcelUtil.pixel2WidthUnits before being
				// set.
				sheet.setColumnWidth(columnIndex, XExcelUtil.pixel2WidthUnits(columnWidth));
			}
		}
	}
}
