/*
 * Saves one uploaded spreadsheet from a multipart request to disk and turns its cells into an
 * XDataSet5 dataset that is written back as the HTTP response. A saveFile overload must run first:
 * it resolves the temp and upload directories, creates the shared xDataSet5, collects form fields
 * into paramMap, and records the saved path and the file extension. processFileDrm may then swap
 * in another file's path. processFile reads the paramMap options, picks the XLS or XLSX converter
 * by extension, deletes the converted file and returns the data. Each instance holds one request,
 * its response and the state gathered from it.
 */
package jalrovex.servlet;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import xdataset5.XDataSet5;

import jalrovex.excel.XLS2XDATASET;
import jalrovex.excel.XLSX2XDATASET;
import jalrovex.util.XExcelDrmInterface;

public class XExcelUploadCore 
{
	private static final long serialVersionUID = 5865251205232755256L;
	
	// Used to Save File
	int maxMemoryFileSize = 10;
	/**
	 * Upload size cap in bytes for the whole request: 1024*1024*1000 = 1,048,576,000; with the
	 * 10-byte memory threshold above, nearly every part is spooled to the temp directory.
	 */
	int maxFileSize = 1024*1024*1000;
	String contextRootDir = "";
	String tempDirAbsolutePath = "";
	String saveBaseDirAbsolutePath = "";
	/**
	 * Starts empty, so a save that ends before any file is written returns "", which the servlet
	 * treats as nothing to process; it becomes the stored file's path, or null if writing failed.
	 */
	String saveFileAbsolutePath = "";
	/**
	 * Extension of the client's file name, set in handleUploadFile and compared without regard to
	 * case in loadExcelFileData to choose the converter.
	 */
	String fileNameExt = "";
	String errorMsg = "";
	HttpServletRequest request = null;
	HttpServletResponse response = null;
	HashMap<String, String> paramMap = null;
	protected Log logger = null;
	XDataSet5 xDataSet5 = null;
	
	public XExcelUploadCore(HttpServletRequest request, HttpServletResponse response)
	{
		this.request = request;
		this.response = response;
		paramMap = new HashMap<String, String>();
		logger = LogFactory.getLog(this.getClass());
	}
	
	public XExcelUploadCore(HttpServletRequest request, HttpServletResponse response, String logLevel){
		this.request = request;
		this.response = response;
		paramMap = new HashMap<String, String>();
		
		logger = LogFactory.getLog(this.getClass());
	}
	
	public String saveFile(ServletContext context, String dirPath)
	{
		String resPath = "";
		
		// An explicit directory wins; otherwise the web application's real root path is used, and
		// when the container gives none the root is rebuilt from where the XExcelDownload class
		// was loaded.
		if(dirPath != null){
			this.contextRootDir = dirPath;
		}
		else{
			contextRootDir = context.getRealPath("/");
			if(contextRootDir == null){
				// Example: a location path of /C:/app/x.war/WEB-INF/lib/a.jar loses everything up
				// to two characters past the first colon (app/x.war/WEB-INF/lib/a.jar), then three
				// trailing segments (app/x.war), then the text from the last dot, giving app/x/.
				// With no colon, indexOf gives -1 and only the first character is dropped.
				dirPath = XExcelDownload.class.getProtectionDomain().getCodeSource().getLocation().getPath();
				resPath = dirPath.substring(dirPath.indexOf(":")+2);
				resPath = resPath.substring(0, resPath.lastIndexOf("/"));
				resPath = resPath.substring(0, resPath.lastIndexOf("/"));
				resPath = resPath.substring(0, resPath.lastIndexOf("/"));
				resPath = resPath.substring(0, resPath.lastIndexOf("."));
				resPath = resPath+"/";
				contextRootDir = resPath;
			}
		}
		
		if(contextRootDir.endsWith(File.separator) == false){
			contextRootDir = contextRootDir + File.separator;
		}
		
		// Filled only while still empty, so directories already set on this instance are kept;
		// otherwise they become temp and upload under the root, which now ends with a separator.
		if(tempDirAbsolutePath.length() == 0) {
			tempDirAbsolutePath = contextRootDir + "temp";
		}
		
		if(saveBaseDirAbsolutePath.length() == 0) {
			saveBaseDirAbsolutePath = contextRootDir + "upload";
		}
		
		return saveFile();
	}
	
	public String saveFile(String tempDirAbsolutePath, String saveBaseDirAbsolutePath)
	{
		this.tempDirAbsolutePath = tempDirAbsolutePath;
		this.saveBaseDirAbsolutePath = saveBaseDirAbsolutePath;
		
		return saveFile();
	}
	/**
	 * Returns from finally, so the result is the saveFileAbsolutePath field in every case, even
	 * after an exception: "" when no file was written, null when writing failed.
	 */
	@SuppressWarnings("finally")
	private String saveFile()
	{
		ServletFileUpload uploadHandler = null;
		List<?> fileItemList = null;
		FileItem fileItem = null;
		String origin = "";
		
		try 
		{
			logger.info("saveFile start");
			logger.info("tempDirAbsolutePath = " + tempDirAbsolutePath);
			logger.info("saveBaseDirAbsolutePath = " + saveBaseDirAbsolutePath);
			
			makeDirUsingDirPath(tempDirAbsolutePath);
			makeDirUsingDirPath(saveBaseDirAbsolutePath);
			
			xDataSet5 = new XDataSet5();
			xDataSet5.setHttpResponse(response);
			origin = request.getHeader("Origin");
			
			logger.info("origin = " + origin);
			
			// Echoes the caller's Origin so cross-origin browser clients can read the response;
			// requests without that header get the wildcard.
			if(origin == null){
				response.setHeader("Access-Control-Allow-Origin", "*");
			}
			else{
				response.setHeader("Access-Control-Allow-Origin", origin);
			}
				
			boolean isMultipart = ServletFileUpload.isMultipartContent(request);
			
			if(isMultipart == false)
			{
				logger.error("There is no multipart data in request");
				xDataSet5.setErrorMessage("ERROR", "There is no multipart data in request");
				xDataSet5.returnData();
				return this.saveFileAbsolutePath;
			}
			
			uploadHandler = getFileUploadProcessor();
			logger.info("Success to create a file upload handler");
			
			fileItemList = uploadHandler.parseRequest(request);
			
			// First pass gathers every form field before any file is handled, so options sent
			// after the file part still reach paramMap for loadExcelFileData.
			Iterator<?> iter = fileItemList.iterator();
			
			while(iter.hasNext()) 
			{
				fileItem = (FileItem)iter.next();
				
				if(fileItem.isFormField())
				{
					String fieldName = fileItem.getFieldName();
					String fieldValue = fileItem.getString();
					
					// keep the workbook password out of the log
					logger.info("fieldName = " + fieldName + ", fieldValue = " + ("EXCEL_PASSWORD".equals(fieldName) ? "****" : fieldValue));
					paramMap.put(fieldName, fieldValue);
				}
			}
			
			// Second pass saves only the first file part; the break skips any further files.
			iter = fileItemList.iterator();
			
			while(iter.hasNext()) 
			{
				fileItem = (FileItem)iter.next();
				
				if(fileItem.isFormField()) continue;
				
				this.saveFileAbsolutePath = handleUploadFile(fileItem, paramMap);
				
				if(this.saveFileAbsolutePath == null) 
				{
					logger.error("saveFileAbsolutePath is null, errorMsg = " + errorMsg);
					xDataSet5.setErrorMessage("ERROR", errorMsg);
					xDataSet5.returnData();
					return this.saveFileAbsolutePath;
				}
				
				break;
			}
		} 
		catch (Exception e) 
		{
			logger.error("Exceptino Msg = " + e.getMessage());
			e.printStackTrace();
			
			try
			{
				if(xDataSet5 != null){
					xDataSet5.setErrorMessage("XDATA_ERROR",e.getMessage());
					xDataSet5.returnData();
				}
			}
			catch(Exception ex)
			{
				logger.error("Exceptino Msg = " + e.getMessage());
			}
			
		} 
		finally {
			return this.saveFileAbsolutePath;
		}
	}
	
	//DRM 처리용
	public String processFileDrm(String tempDrmFileAbsolutePath, String drmClassName)
	{
		// The class named by drmClassName needs a no-argument constructor and must implement
		// XExcelDrmInterface; its execute result replaces the uploaded path, and null is returned
		// when loading, creating or executing it fails.
		Class xDrmClass = null;
		XExcelDrmInterface xObject = null;
		String tempDrmFileDecAbsolutePath = null;
		
		try
		{
			logger.info("DRM_CLASS_PATH = [" + drmClassName + "]");
			logger.info("tempDrmFileAbsolutePath = [" + tempDrmFileAbsolutePath + "]");
			
			try 
			{
				xDrmClass = Class.forName(drmClassName);
			} 
			catch(ClassNotFoundException e)
			{
				logger.error("Fail to load a class, className = [" + drmClassName + "]", e);
				xDataSet5.setErrorMessage("JALROVEX", " DRM 클래스 파일("+ drmClassName + ")을 로드할 수 없습니다.");
				xDataSet5.returnData();
				return null;
			}
			
			try 
			{
				xObject = (XExcelDrmInterface)xDrmClass.newInstance();
				tempDrmFileDecAbsolutePath = xObject.execute(tempDrmFileAbsolutePath);
				
				System.out.println("tempDrmFileDecAbsolutePath = [" + tempDrmFileDecAbsolutePath + "]");
				logger.info("tempDrmFileDecAbsolutePath = [" + tempDrmFileDecAbsolutePath + "]");
			}
			catch (Exception e)
			{
				if(xDataSet5 != null){
					logger.error("Fail to create a class object, className = [" + drmClassName + "]", e);
					xDataSet5.setErrorMessage("JALROVEX", "클래스 오브젝트("+ drmClassName + ")를 생성할 수 없습니다.");
					xDataSet5.returnData();
				}
			}
		}
		catch(Exception ex)
		{
			logger.error("Exceptino Msg = " + ex.getMessage());
		}
		
		return tempDrmFileDecAbsolutePath;
	}
	
	public void processFile(String saveFileAbsolutePath)
	{
		this.saveFileAbsolutePath = saveFileAbsolutePath;
		processFile();
	}
	
	public void processFile()
	{
		try 
		{			
			logger.info("processFile start");
			
			// The converted file is deleted after a successful load and again in the catch block,
			// so both outcomes remove it.
			loadExcelFileData(paramMap, saveFileAbsolutePath);
			deleteUploadFile(saveFileAbsolutePath);
			xDataSet5.returnData();
			
			logger.info("processFile end");
		}
		catch(Exception e)
		{
			logger.error("Exception Msg = " + e.getMessage());
			e.printStackTrace();
			deleteUploadFile(saveFileAbsolutePath);
			
			try
			{
				if(xDataSet5 != null){
					xDataSet5.setErrorMessage("XDATA_ERROR",e.getMessage());
					xDataSet5.returnData();
				}
			}
			catch(Exception ex)
			{
				logger.error("Exceptino Msg = " + e.getMessage());
			}
		}
	}
	
	public void loadExcelFileData(HashMap<String, String> paramMap, String fileAbsolutePath) throws RuntimeException 
	{
		String dataSetName = "DS_EXCEL";
		String[] dataSetColumnNames = null;
		String excelPassword = "";
		
		try 
		{
			// Options arrive as form-field strings. A missing key falls back to a default: sheet,
			// row and column indexes 0, column count 1. A non-numeric value makes Integer.valueOf
			// throw, which is rethrown as a RuntimeException carrying only its message, for
			// processFile to report as XDATA_ERROR.
			int startSheetIndex = paramMap.get("START_SHEET_INDEX")==null?0:Integer.valueOf(paramMap.get("START_SHEET_INDEX")).intValue();
			int endSheetIndex = paramMap.get("END_SHEET_INDEX")==null?0:Integer.valueOf(paramMap.get("END_SHEET_INDEX")).intValue();
			int startRowIndex = paramMap.get("START_ROW_INDEX")==null?0:Integer.valueOf(paramMap.get("START_ROW_INDEX")).intValue();
			int startColumnIndex = paramMap.get("START_COLUMN_INDEX")==null?0:Integer.valueOf(paramMap.get("START_COLUMN_INDEX")).intValue();
			int dataSetColumnCount = paramMap.get("DATASET_COLUMN_COUNT")==null?1:Integer.valueOf(paramMap.get("DATASET_COLUMN_COUNT")).intValue();
			int gridSubRowCount = paramMap.get("GRID_SUB_ROW_COUNT")==null?1:Integer.valueOf(paramMap.get("GRID_SUB_ROW_COUNT")).intValue();
			// Defaults to the GRID_SUB_ROW_COUNT value, which is itself 1 when absent.
			int excelRowCountPerGridRow = paramMap.get("EXCEL_ROW_COUNT_PER_GRID_ROW")==null?gridSubRowCount:Integer.valueOf(paramMap.get("EXCEL_ROW_COUNT_PER_GRID_ROW")).intValue();
			excelPassword = paramMap.get("EXCEL_PASSWORD")==null?"":paramMap.get("EXCEL_PASSWORD");
			
			logger.info("startSheetIndex = " + startSheetIndex);
			logger.info("endSheetIndex = " + endSheetIndex);
			logger.info("startRowIndex = " + startRowIndex);
			logger.info("startColumnIndex = " + startColumnIndex);
			logger.info("gridSubRowCount = " + gridSubRowCount);
			logger.info("excelRowCountPerGridRow = " + excelRowCountPerGridRow);
			logger.info("dataSetName = " + dataSetName);
			
			xDataSet5.setDataSetName(dataSetName);
			dataSetColumnNames = new String[dataSetColumnCount];

			// Columns are named by position: a DATASET_COLUMN_COUNT of 3 gives COL0, COL1, COL2.
			for(int i=0; i < dataSetColumnCount; i++){
				dataSetColumnNames[i] = "COL" + String.valueOf(i); 
			}

			xDataSet5.setColumnNames(dataSetName, dataSetColumnNames);					
			//데이타 구하기(완성형)
			if(fileNameExt.compareToIgnoreCase("XLSX") == 0)
			{
				// Both converters take the same arguments. Since case is ignored, .XLSX and .xlsx
				// both land here, and an extension matching neither branch runs no converter.
				XLSX2XDATASET converter = new XLSX2XDATASET(xDataSet5, dataSetName, dataSetColumnCount, fileAbsolutePath, startSheetIndex, endSheetIndex, startRowIndex, startColumnIndex);
				converter.process(excelPassword);
			}
			else if(fileNameExt.compareToIgnoreCase("XLS") == 0)
			{
				XLS2XDATASET converter = new XLS2XDATASET(xDataSet5, dataSetName, dataSetColumnCount, fileAbsolutePath, startSheetIndex, endSheetIndex, startRowIndex, startColumnIndex);
				converter.process(excelPassword);
			}
			
		} 
		catch (Exception e) 
		{
			logger.error("loadExcelFileData = " + e.getMessage());
			e.printStackTrace();
			throw new RuntimeException(e.getMessage());
		}
	}
	
	public void deleteUploadFile(String fileAbsolutePath) 
	{
		// Paths that do not exist are skipped, so calling this twice for the same path does
		// nothing the second time.
		File file = new File(fileAbsolutePath);
		
		if(file.exists() == true) 
		{
			file.delete();
		}
	}
	
	public String handleUploadFile(FileItem fileItem, HashMap<String, String> paramMap) throws Exception 
	{
		String saveFileAbsolutePath = "";
		String saveFileName = "";
		// Only the extension of the client-supplied name is used; the stored name is a random UUID
		// with its hyphens removed (32 hex characters), so uploads with the same original name get
		// separate paths.
		String filePath = fileItem.getName();
        String fileName = FilenameUtils.getName(filePath);
        this.fileNameExt = FilenameUtils.getExtension(fileName);
		
		logger.info("filePath = " + filePath);
		logger.info("fileName = " + fileName);
		logger.info("fileNameExt = " + fileNameExt);
		logger.info("getContentType = " + fileItem.getContentType());
		logger.info("getSize = " + fileItem.getSize());
		
		saveFileAbsolutePath = saveBaseDirAbsolutePath;
		
		saveFileName = getRandomFileName();
		saveFileAbsolutePath = saveFileAbsolutePath + File.separator + saveFileName;
		logger.info("saveFileAbsolutePath = " + saveFileAbsolutePath);
		
		makeDirUsingFilePath(saveFileAbsolutePath);
		
		// A failed write is retried once per second: failures at retryCount 0 through 4 sleep and
		// try again, and a failure at retryCount 5 (the sixth attempt) deletes any partial file
		// and returns null with errorMsg set.
		for(int retryCount = 0;;retryCount++)
		{
			try 
			{
				fileItem.write(new File(saveFileAbsolutePath));
			} 
			catch (Exception e) 
			{
				logger.error("Exception Msg = " + e.getMessage());
				
				if(retryCount >= 5) 
				{
					logger.error("Fail to wirte a file");
					errorMsg = "Fail to wirte a file";
					deleteUploadFile(saveFileAbsolutePath);
					return null;
				}
				
				try 
				{
					Thread.sleep(1000);
				} 
				catch (InterruptedException e1) {}
				
				continue;
			}
			
			break;
		}
		
		logger.info("Success To Wirte File");
		// Frees the item's temporary storage only after the copy in the upload directory has been
		// written.
		fileItem.delete();
		
		return saveFileAbsolutePath;
	}
	
	public String msgCharacterSetConvert(String message) throws UnsupportedEncodingException 
	{
		// A null message becomes the empty string; any other text is returned unchanged.
		if(message == null) return "";
		
		logger.info("don't change character set");
		return message;
	}
	
	public String getSuccessMsg(String saveFileName) throws UnsupportedEncodingException 
	{
		StringBuffer returnMsg = new StringBuffer();
		// The reply is the fixed text SUCCESS; the saveFileName argument is not included.
		returnMsg.append("SUCCESS");
		return msgCharacterSetConvert(returnMsg.toString());
	}
	
	public String getErrorMsg(String errorMsg) throws UnsupportedEncodingException 
	{
		StringBuffer returnMsg = new StringBuffer();
		returnMsg.append(errorMsg);
		return msgCharacterSetConvert(returnMsg.toString());
	}
	
	private String getRandomFileName() 
	{
		return UUID.randomUUID().toString().replace("-", "");
	}
	
	private ServletFileUpload getFileUploadProcessor() 
	{
		// Parts larger than maxMemoryFileSize (10 bytes) are buffered in the temp directory rather
		// than in memory; a request over maxFileSize makes parseRequest throw, which saveFile
		// reports as XDATA_ERROR.
		DiskFileItemFactory factory = new DiskFileItemFactory();
		File tempDir = new File(tempDirAbsolutePath);
		
		if(!tempDir.exists()) tempDir.mkdirs();
		
		factory.setRepository(tempDir);
		factory.setSizeThreshold(maxMemoryFileSize);
		ServletFileUpload upload = new ServletFileUpload(factory);
		upload.setSizeMax(maxFileSize);
		// Part headers, including the file name, are decoded as UTF-8.
		upload.setHeaderEncoding("UTF-8");
		
		return upload;
	}
	
	public void makeDirUsingFilePath(String fileAbsolutePath) 
	{
		File oFile = new File(fileAbsolutePath);
		// Creates the folder that will contain the file, along with any missing parent folders.
		File oDir = oFile.getParentFile();
		
		if( oDir.exists() == false) 
		{
			oDir.mkdirs();
		}
	}
	
	public void makeDirUsingDirPath(String dirAbsolutePath) 
	{
		File oDir = new File(dirAbsolutePath);
		
		if(oDir.exists() == false) 
		{
			oDir.mkdirs();
		}
	}
}
